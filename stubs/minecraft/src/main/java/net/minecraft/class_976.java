// Stand-in for Minecraft 1.21.4's HeadFeatureRenderer (intermediary class_976): its head transform.
package net.minecraft;

public class class_976 {
    /** translate: from the head pivot to where a worn head item sits. */
    public static void method_32798(class_4587 matrices, class_9994 transformation) {
        matrices.method_46416(0.0F, -0.25F + transformation.yOffset, 0.0F);
        matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0F));
        matrices.method_22905(0.625F, -0.625F, -0.625F);
    }

    /** HeadFeatureRenderer.HeadTransformation */
    public static final class class_9994 {
        /** DEFAULT */
        public static final class_9994 field_53212 = new class_9994(0.0F, 0.0F, 1.0F);

        final float yOffset, skullYOffset, horizontalScale;

        public class_9994(float yOffset, float skullYOffset, float horizontalScale) {
            this.yOffset = yOffset; this.skullYOffset = skullYOffset; this.horizontalScale = horizontalScale;
        }
    }
}
