/*
 * Three optional injections into one world-renderer method change the block outline. The head hook
 * widens the line width, the return hook sets it back to 1, and the argument hook swaps the colour
 * passed to the second matching draw call. All three read only the block-outline module's enabled
 * flag. With require = 0, a target that is not found leaves that injection out instead of failing
 * the load.
 */
package net.melretro.noiseproof.mixin;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_761;
import net.melretro.noiseproof.hud.NoiseHud;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Widens and recolours the block outline while the block-outline module is
 * enabled; the line width is reset after the outline pass.
 */
@Mixin(class_761.class)
public class BlockOutlineMixin {

    @Inject(method = "method_62210", at = @At("HEAD"), require = 0)
    private void melretro$outlineWidth(
            class_4184 camera, class_4597.class_4598 buffers,
            class_4587 matrices, boolean translucent, CallbackInfo cb) {
        if (NoiseHud.BLOCK_OUTLINE.enabled) {
            // Width is twice the module scale, floored at 1. A scale of 0.3 gives 0.6, which is
            // raised to 1; a scale of 2 gives 4.
            RenderSystem.lineWidth(Math.max(1.0F, NoiseHud.BLOCK_OUTLINE.scale * 2.0F));
        }
    }

    @Inject(method = "method_62210", at = @At("RETURN"), require = 0)
    private void melretro$resetOutlineWidth(
            class_4184 camera, class_4597.class_4598 buffers,
            class_4587 matrices, boolean translucent, CallbackInfo cb) {
        // Resets only when the module is enabled, the same condition the head hook used to change
        // the width.
        if (NoiseHud.BLOCK_OUTLINE.enabled) RenderSystem.lineWidth(1.0F);
    }

    /** Recolour the colour argument of the second outline draw call. */
    @ModifyArg(
            method = "method_62210",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/class_761;method_22712(Lnet/minecraft/class_4587;Lnet/minecraft/class_4588;Lnet/minecraft/class_1297;DDDLnet/minecraft/class_2338;Lnet/minecraft/class_2680;I)V",
                     ordinal = 1),
            index = 8,
            require = 0)
    private int melretro$outlineColor(int rgb) {
        // Index 8 is the trailing int argument of the target signature. Ordinal 1 selects the
        // second matching call, so the first call keeps its colour.
        return NoiseHud.BLOCK_OUTLINE.enabled
                ? NoiseHud.moduleColor(NoiseHud.BLOCK_OUTLINE) : rgb;
    }
}
