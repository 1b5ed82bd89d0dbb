// Stand-in for Minecraft 1.21.4's ItemRenderer (intermediary class_918): records each item it is asked to render.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;

public class class_918 {
    /** One rendered item: the stack, the mode and the position matrix it was drawn with. */
    public record Rendered(class_1799 stack, class_811 mode, Matrix4f matrix) {}

    public final List<Rendered> rendered = new ArrayList<>();

    /** renderItem */
    public void method_23178(class_1799 stack, class_811 mode, int light, int overlay, class_4587 matrices,
                             class_4597 vertexConsumers, class_1937 world, int seed) {
        if (!stack.method_7960()) rendered.add(new Rendered(stack, mode, new Matrix4f(matrices.method_23760().method_23761())));
    }
}
