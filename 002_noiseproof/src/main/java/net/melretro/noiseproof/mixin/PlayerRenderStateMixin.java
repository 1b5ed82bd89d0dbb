package net.melretro.noiseproof.mixin;

import net.minecraft.class_10055;
import net.melretro.noiseproof.cosmetic.NoiseProofRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Adds the player's name to the player render state, for the cosmetic layer. */
@Mixin(class_10055.class)
public class PlayerRenderStateMixin implements NoiseProofRenderState {
    @Unique private String noiseproof$username;

    @Override
    public String noiseproof$getUsername() {
        return noiseproof$username;
    }

    @Override
    public void noiseproof$setUsername(String username) {
        noiseproof$username = username;
    }
}
