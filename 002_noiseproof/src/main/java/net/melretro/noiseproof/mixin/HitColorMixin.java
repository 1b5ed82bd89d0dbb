/*
 * Cancels an overlay-colour method at its head when the hit-colour module is on and the state's
 * field_53460 flag is set. It returns an ARGB built from the module colour and the scaled opacity;
 * in every other case the vanilla method runs unchanged.
 */
package net.melretro.noiseproof.mixin;

import net.minecraft.class_10042;
import net.minecraft.class_922;
import net.melretro.noiseproof.hud.NoiseHud;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces the hurt tint with the hit-colour module's colour, using the
 * module opacity for alpha.
 */
@Mixin(class_922.class)
public abstract class HitColorMixin {
    @Inject(method = "method_62484", at = @At("HEAD"), cancellable = true,
            require = 0)
    private void melretro$hitColor(class_10042 state,
                                     CallbackInfoReturnable<Integer> cb) {
        if (!NoiseHud.HIT_COLOR.enabled || !state.field_53460) return;
        int rgb = NoiseHud.moduleColor(NoiseHud.HIT_COLOR);
        // Alpha is 0xA0 (160) times the opacity, clamped to 0–255. An opacity of 0.5 gives 80; an
        // opacity of 2 gives 320, clamped to 255.
        int alpha = Math.max(0, Math.min(255,
                Math.round(0xA0 * NoiseHud.HIT_COLOR.opacity)));
        // Only the low 24 bits of the module colour are kept, so its own alpha byte is replaced.
        cb.setReturnValue((alpha << 24) | (rgb & 0x00FFFFFF));
    }
}
