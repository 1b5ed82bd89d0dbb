/*
 * Head and return hooks on one item render method bracket it with a matrix push plus rotation and
 * a matching pop. An instance flag records whether the push happened, so the pop follows only a
 * push even if the module is toggled between the two hooks.
 */
package net.melretro.noiseproof.mixin;

import net.minecraft.class_10039;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_7833;
import net.minecraft.class_916;
import net.melretro.noiseproof.hud.NoiseHud;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Tilts dropped items by the configured angle while item physics is enabled. */
@Mixin(class_916.class)
public class ItemPhysicsMixin {
    /**
     * Set at head, read and cleared at return, which pairs one push with one pop per call.
     */
    @Unique private boolean melretro$physicsApplied;

    @Inject(method = "method_3996", at = @At("HEAD"), require = 0)
    private void melretro$layItemFlat(class_10039 state, class_4587 matrices,
                                        class_4597 buffers, int light,
                                        CallbackInfo cb) {
        melretro$physicsApplied = NoiseHud.ITEM_PHYSICS.enabled;
        if (!melretro$physicsApplied) return;
        // Pushing first confines the rotation to this call; the pop at return removes it before
        // the next item is drawn.
        matrices.method_22903();
        // Rotates by the module's itemTilt, in degrees, around the fixed axis constant.
        matrices.method_22907(class_7833.field_40714.rotationDegrees(
                NoiseHud.ITEM_PHYSICS.itemTilt));
    }

    @Inject(method = "method_3996", at = @At("RETURN"), require = 0)
    private void melretro$restoreItemMatrix(
            class_10039 state, class_4587 matrices, class_4597 buffers,
            int light, CallbackInfo cb) {
        // Pops only if the head hook pushed; popping unconditionally would unbalance the matrix
        // stack.
        if (melretro$physicsApplied) matrices.method_22909();
        melretro$physicsApplied = false;
    }
}
