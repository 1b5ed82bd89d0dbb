/*
 * Render layer that draws each worn 3D cosmetic as an item model attached to the player model. For
 * each cosmetic that CosmeticManager.forPlayer returns for the state's username, it builds a stack
 * carrying the cosmetic id. It then moves the matrices to the slot's anchor and applies the
 * CosmeticAlignment offsets in applySlotTransform, and draws the stack through the client's item
 * renderer. Each cosmetic's method_22903 is matched by method_22909 in a finally block, so one
 * cosmetic's transforms never reach the next or later layers.
 */
package net.melretro.noiseproof.cosmetic;

import java.util.List;

import net.minecraft.class_10055;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_591;
import net.minecraft.class_7833;
import net.minecraft.class_811;
import net.minecraft.class_9334;
import net.minecraft.class_976;

/**
 * Oyuncunun taktığı 3D kozmetikleri model parçalarına bağlı yuvalarda çizen katman.
 */
public class CosmeticFeatureRenderer extends class_3887<class_10055, class_591> {

    public CosmeticFeatureRenderer(class_3883<class_10055, class_591> context) {
        super(context);
    }

    @Override
    public void method_4199(class_4587 matrices, class_4597 vertexConsumers, int light,
                       class_10055 state, float limbAngle, float limbDistance) {
        List<CosmeticManager.CosmeticInfo> worn =
            CosmeticManager.forPlayer(((NoiseProofRenderState) state).noiseproof$getUsername());
        if (worn.isEmpty()) return;

        class_591 model = method_17165();
        class_310 minecraft = class_310.method_1551();
        for (CosmeticManager.CosmeticInfo cosmetic : worn) {
            CosmeticManager.Slot slot = cosmetic.slot();
            // Efekt ve yuvasız kozmetikler bu katmanda çizilmez.
            if (slot == CosmeticManager.Slot.EFFECT || slot == CosmeticManager.Slot.NONE) continue;
            try {
                // An id that does not parse gives an empty stack, and that cosmetic is skipped.
                class_1799 stack = buildStack(cosmetic);
                if (stack.method_7960()) continue;
                // Only the HAND slot uses field_4319; every other drawn slot uses field_4316.
                class_811 displayContext = slot == CosmeticManager.Slot.HAND
                    ? class_811.field_4319
                    : class_811.field_4316;

                matrices.method_22903();
                try {
                    // The alignment is looked up for every cosmetic on every frame, taking
                    // CosmeticAlignment's lock each time.
                    applySlotTransform(matrices, model, slot, CosmeticAlignment.get(cosmetic.id()));
                    minecraft.method_1480().method_23178(
                        stack, displayContext, light, class_4608.field_21444,
                        matrices, vertexConsumers, minecraft.field_1687, 0);
                } finally {
                    // Çizim hata fırlatsa bile dönüşüm yığını geri alınır.
                    matrices.method_22909();
                }
            } catch (Throwable ignored) {
                // Hatalı kozmetik yalnız kendisini atlar.
            }
        }
    }

    /**
     * Kozmetik kimliğini öğe modeli olarak taşıyan bir yığın üretir;
     * kimlik geçersizse boş yığın döner.
     */
    public static class_1799 buildStack(CosmeticManager.CosmeticInfo cosmetic) {
        // When method_12829 returns null for the id, the shared empty stack field_8037 is
        // returned.
        class_2960 itemModel = class_2960.method_12829(cosmetic.id());
        if (itemModel == null) return class_1799.field_8037;
        class_1799 stack = new class_1799(class_1802.field_8407);
        // The item itself is fixed; only the field_54199 component set to the cosmetic id differs
        // between cosmetics.
        stack.method_57379(class_9334.field_54199, itemModel);
        return stack;
    }

    /**
     * Yuvaya göre model parçalarının dönüşümünü uygular, ardından hizalama ayarını ekler.
     */
    private static void applySlotTransform(class_4587 matrices, class_591 model,
                                           CosmeticManager.Slot slot,
                                           CosmeticAlignment.Adjustment adjustment) {
        // The hand path follows the root, then field_3401, then applies a fixed offset and a scale
        // that flips Y and Z. It skips the class_976 call that other slots use.
        if (slot == CosmeticManager.Slot.HAND) {
            // El yuvası: kök ve kol dönüşümünü izler.
            model.method_63512().method_22703(matrices);
            model.field_3401.method_22703(matrices);
            matrices.method_22904(-0.05, 0.62, -0.05);
            matrices.method_22905(0.7F, -0.7F, -0.7F);
            applyPosition(matrices, adjustment);
            applyShape(matrices, adjustment);
            return;
        }
        // Other slots start from the root transform. BALLOON moves down by 0.5 on Y, while HEAD
        // and HALO also follow field_3398.
        model.method_63512().method_22703(matrices);
        if (slot == CosmeticManager.Slot.BALLOON) {
            matrices.method_22904(0.0, -0.5, 0.0);
        } else if (slot == CosmeticManager.Slot.HEAD || slot == CosmeticManager.Slot.HALO) {
            model.field_3398.method_22703(matrices); // başlık/halo kafanın dönüşümünü izler
        }
        // Position goes before method_32798 and shape after it, so rotation and scale act from the
        // shifted point.
        applyPosition(matrices, adjustment);
        class_976.method_32798(matrices, class_976.class_9994.field_53212);
        applyShape(matrices, adjustment);
    }

    private static void applyPosition(class_4587 matrices, CosmeticAlignment.Adjustment adjustment) {
        // Units are sixteenths, e.g. x = 8 moves 0.5; y is negated, so y = 4 translates by -0.25.
        matrices.method_22904(
                adjustment.x() / 16.0d,
                -adjustment.y() / 16.0d,
                adjustment.z() / 16.0d
        );
    }

    private static void applyShape(class_4587 matrices, CosmeticAlignment.Adjustment adjustment) {
        // Pitch, yaw and roll are composed in that order about field_40714, field_40716 and
        // field_40718, then a uniform scale is applied; reordering them changes the result when
        // several angles are set.
        matrices.method_22907(class_7833.field_40714.rotationDegrees(adjustment.pitch()));
        matrices.method_22907(class_7833.field_40716.rotationDegrees(adjustment.yaw()));
        matrices.method_22907(class_7833.field_40718.rotationDegrees(adjustment.roll()));
        matrices.method_22905(adjustment.scale(), adjustment.scale(), adjustment.scale());
    }
}
