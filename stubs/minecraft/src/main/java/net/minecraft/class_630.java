// Stand-in for Minecraft 1.21.4's ModelPart (intermediary class_630): pivot and rotation.
package net.minecraft;

import org.joml.Quaternionf;

public final class class_630 {
    public float field_3657, field_3656, field_3655; // pivotX, pivotY, pivotZ
    public float field_3654, field_3675, field_3674; // pitch, yaw, roll

    public class_630(float pivotX, float pivotY, float pivotZ) { field_3657 = pivotX; field_3656 = pivotY; field_3655 = pivotZ; }

    /** rotate: to this part's pivot and rotation. */
    public void method_22703(class_4587 matrices) {
        matrices.method_46416(field_3657 / 16.0F, field_3656 / 16.0F, field_3655 / 16.0F);
        if (field_3654 != 0.0F || field_3675 != 0.0F || field_3674 != 0.0F)
            matrices.method_22907(new Quaternionf().rotationZYX(field_3674, field_3675, field_3654));
    }
}
