// Stand-in for Minecraft 1.21.4's WorldRenderer (intermediary class_761): the outline methods only (no world drawing).
package net.minecraft;

public class class_761 {
    private final class_310 client;

    public class_761(class_310 client) { this.client = client; }

    /** renderTargetBlockOutline */
    public void method_62210(class_4184 camera, class_4597.class_4598 vertexConsumers, class_4587 matrices, boolean translucent) {}

    /** drawBlockOutline */
    private void method_22712(class_4587 matrices, class_4588 vertexConsumer, class_1297 entity, double cameraX,
                              double cameraY, double cameraZ, class_2338 pos, class_2680 state, int color) {}
}
