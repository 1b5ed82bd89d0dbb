// Stand-in for Minecraft 1.21.4's VertexConsumerProvider (intermediary class_4597).
package net.minecraft;

public interface class_4597 {
    class_4588 getBuffer(class_1921 layer);

    /** VertexConsumerProvider.Immediate */
    class class_4598 implements class_4597 {
        @Override public class_4588 getBuffer(class_1921 layer) { return new class_4588() {}; }
        /** draw */
        public void method_22993() {}
    }
}
