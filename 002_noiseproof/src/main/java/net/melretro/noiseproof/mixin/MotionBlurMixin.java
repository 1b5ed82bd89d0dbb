/*
 * Runs just before the first call to a target method inside the frame render method. It measures
 * how far the player's yaw moved since the previous hooked frame and calls the renderer's blur
 * method when that turn falls inside the module's range. The previous yaw is kept in an instance
 * field on the renderer.
 */
package net.melretro.noiseproof.mixin;

import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_757;
import net.minecraft.class_9779;
import net.melretro.noiseproof.hud.NoiseHud;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Motion blur: runs the renderer's blur pass when the player's yaw change
 * since the last frame lies between the configured threshold and maximum.
 */
@Mixin(class_757.class)
public abstract class MotionBlurMixin {
    /**
     * Yaw seen on the previous hooked frame. It starts at 0, so the first frame compares against
     * 0.
     */
    @Unique private float melretro$lastYaw;

    @Inject(method = "method_3192",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/class_276;method_1235(Z)V",
                     ordinal = 0,
                     shift = At.Shift.BEFORE),
            require = 0)
    private void melretro$motionBlur(class_9779 delta, boolean tick,
                                       CallbackInfo cb) {
        class_310 client = class_310.method_1551();
        // Without a player the method returns before the stored yaw is updated.
        if (client.field_1724 == null) return;
        float yaw = client.field_1724.method_36454();
        // The difference goes through a helper before the absolute value is taken, so turn is
        // never negative.
        float turn = Math.abs(class_3532.method_15393(
                yaw - melretro$lastYaw));
        // Stored before the module check, so the baseline stays current while the module is
        // disabled and enabling it does not produce one large jump.
        melretro$lastYaw = yaw;
        // Both bounds are inclusive. With a threshold of 2 and a maximum of 40, turns of 2 or 40
        // blur, while 1.9 or 40.1 do not.
        if (!NoiseHud.MOTION_BLUR.enabled
                || turn < NoiseHud.MOTION_BLUR.blurThreshold
                || turn > NoiseHud.MOTION_BLUR.blurMaximum) return;

        ((class_757) (Object) this).method_57796();
    }
}
