/*
 * Hooks the end of the method that fills a player render state. It stores the profile name on the
 * state through the NoiseProofRenderState interface, swaps in a cape texture from CapeManager when
 * one exists, and passes any nameplate text through LauncherPresence. Because it runs at TAIL, it
 * overwrites values the vanilla method has just set.
 */
package net.melretro.noiseproof.mixin;

import net.minecraft.class_10055;
import net.minecraft.class_1007;
import net.minecraft.class_2960;
import net.minecraft.class_742;
import net.minecraft.class_8685;
import net.melretro.noiseproof.badge.LauncherPresence;
import net.melretro.noiseproof.cape.CapeManager;
import net.melretro.noiseproof.cosmetic.NoiseProofRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Runs after the player render state has been filled: stores the username,
 * applies the cosmetic cape and decorates the nameplate.
 */
@Mixin(class_1007.class)
public class PlayerEntityRendererMixin {
    @Inject(method = "method_62604", at = @At("TAIL"))
    private void noiseproof$captureName(class_742 player,
            class_10055 renderState, float tickDelta, CallbackInfo info) {
        // The cast below throws ClassCastException if the render state does not implement
        // NoiseProofRenderState.
        String username = player.method_7334().getName();
        ((NoiseProofRenderState) renderState).noiseproof$setUsername(username);

        // A null texture, or a null skin field, leaves the vanilla skin data untouched.
        class_2960 cape = CapeManager.textureFor(username);
        if (cape != null && renderState.field_53520 != null) {
            // Rebuild the skin textures with only the cape texture replaced.
            class_8685 skin = renderState.field_53520;
            // The skin record is rebuilt rather than edited. Every component except the third is
            // copied from the old one, and the third becomes the cape texture.
            renderState.field_53520 = new class_8685(
                    skin.comp_1626(),
                    skin.comp_1911(),
                    cape,
                    skin.comp_1628(),
                    skin.comp_1629(),
                    skin.comp_1630());
            renderState.field_53532 = true;
        }
        // A null nameplate is left null; decoration only runs when text exists.
        if (renderState.field_53337 != null) {
            renderState.field_53337 = LauncherPresence.decorateNameplate(
                    renderState.field_53337, username);
        }
    }

}
