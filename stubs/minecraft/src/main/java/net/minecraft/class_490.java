// Stand-in for Minecraft 1.21.4's InventoryScreen (intermediary class_490): its entity drawing, recorded as the
// box the model takes on screen.
package net.minecraft;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class class_490 {
    /** drawEntity(context, x1, y1, x2, y2, size, scale, mouseX, mouseY, entity) */
    public static void method_2486(class_332 context, int x1, int y1, int x2, int y2, int size, float scale,
                                   float mouseX, float mouseY, class_1309 entity) {
        float cx = (x1 + x2) / 2.0F, cy = (y1 + y2) / 2.0F;
        context.method_44379(x1, y1, x2, y2);
        method_48472(context, cx, cy, size, new Vector3f(0.0F, entity.method_17682() / 2.0F + scale, 0.0F),
                new Quaternionf().rotateZ((float) Math.PI), null, entity);
        context.method_44380();
    }

    /** drawEntity(context, x, y, size, translation, rotation, cameraOverride, entity) */
    public static void method_48472(class_332 context, float x, float y, float size, Vector3f translation,
                                    Quaternionf rotation, Quaternionf overrideCameraAngle, class_1309 entity) {
        float h = entity.method_17682() * size, w = 0.6F * size;
        context.record("entity", x - w / 2, y - h / 2, x + w / 2, y + h / 2, -1, entity.method_5476().getString());
    }
}
