// Stand-in for Minecraft 1.21.4's ItemEntityRenderer (intermediary class_916): a dropped item is not drawn; the
// direction its matrix turns the item's up axis to is recorded.
package net.minecraft;

import org.joml.Vector3f;

public class class_916 {
    /** render */
    public void method_3996(class_10039 state, class_4587 matrices, class_4597 vertexConsumers, int light) {
        Vector3f up = matrices.method_23760().method_23761().transformDirection(new Vector3f(0.0F, 1.0F, 0.0F));
        class_310.method_1551().field_1769.drawn.add(String.format(java.util.Locale.ROOT, "dropped item up (%.1f, %.1f, %.1f)",
                up.x + 0.0F, up.y + 0.0F, up.z + 0.0F));
    }
}
