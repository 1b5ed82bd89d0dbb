/*
 * Two hooks on the tab-list HUD. A redirect replaces one boolean call on the connection with a
 * constant true. A return hook passes each entry's display name, together with its profile name,
 * through LauncherPresence.
 */
package net.melretro.noiseproof.mixin;

import net.minecraft.class_2535;
import net.minecraft.class_2561;
import net.minecraft.class_355;
import net.minecraft.class_640;
import net.melretro.noiseproof.badge.LauncherPresence;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_355.class)
public abstract class PlayerListHudMixin {
    // Always show player heads in the tab list.
    @Redirect(method = "method_1919", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_2535;method_10771()Z"))
    private boolean noiseproof$showTabHeads(class_2535 connection) {
        // The connection argument is ignored, so the result no longer depends on it.
        return true;
    }

    /**
     * RETURN lets vanilla compute the name first. That value is passed to decorateNameplate
     * without a null check here.
     */
    @Inject(method = "method_1918", at = @At("RETURN"), cancellable = true)
    private void noiseproof$launcherBadge(
            class_640 entry,
            CallbackInfoReturnable<class_2561> cb) {
        cb.setReturnValue(LauncherPresence.decorateNameplate(
                cb.getReturnValue(), entry.method_2966().getName()));
    }
}
