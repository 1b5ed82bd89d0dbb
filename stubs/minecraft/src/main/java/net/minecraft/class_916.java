// Stand-in for Minecraft 1.21.4's ItemEntityRenderer (intermediary class_916): dropped items are not drawn here.
package net.minecraft;

public class class_916 {
    /** render */
    public void method_3996(class_10039 state, class_4587 matrices, class_4597 vertexConsumers, int light) {}
}
