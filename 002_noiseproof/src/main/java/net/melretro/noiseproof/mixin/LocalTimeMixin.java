package net.melretro.noiseproof.mixin;

import net.minecraft.class_638;
import net.melretro.noiseproof.hud.NoiseHud;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Local-time half of the weather/time module: while enabled, the client
 * world properties report the module's local time.
 */
@Mixin(class_638.class_5271.class)
public class LocalTimeMixin {
    @Inject(method = "method_217", at = @At("HEAD"), cancellable = true,
            require = 0)
    private void melretro$localDay(CallbackInfoReturnable<Long> cb) {
        if (NoiseHud.WEATHER_TIME.enabled) {
            // Cancels the vanilla lookup, so the server's value is ignored while enabled.
            // Disabling restores it on the next call.
            cb.setReturnValue((long) NoiseHud.WEATHER_TIME.localTime);
        }
    }
}
