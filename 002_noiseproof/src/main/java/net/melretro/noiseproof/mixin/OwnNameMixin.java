/*
 * Forces the nameplate check to return true for the local player when the module is on and the
 * perspective check returns false. Every other entity, and the disabled case, falls through to the
 * vanilla decision.
 */
package net.melretro.noiseproof.mixin;

import net.minecraft.class_1309;
import net.minecraft.class_310;
import net.minecraft.class_922;
import net.melretro.noiseproof.hud.NoiseHud;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Shows the local player's own nameplate outside first-person view. */
@Mixin(class_922.class)
public abstract class OwnNameMixin {
    @Inject(method = "method_4055", at = @At("HEAD"), cancellable = true,
            require = 0)
    private void melretro$showOwnName(class_1309 living, double distance,
                                        CallbackInfoReturnable<Boolean> cb) {
        class_310 client = class_310.method_1551();
        // Reference comparison: only the exact client player instance matches.
        if (NoiseHud.OWN_NAME.enabled
                && living == client.field_1724
                && !client.field_1690.method_31044().method_31034()) {
            cb.setReturnValue(true);
        }
    }
}
