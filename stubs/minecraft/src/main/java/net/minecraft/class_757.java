// Stand-in for Minecraft 1.21.4's GameRenderer (intermediary class_757).
package net.minecraft;

public class class_757 {
    private final class_310 client;

    public class_757(class_310 client) { this.client = client; }

    /** render: binds the main framebuffer; the world, HUD and screen are drawn by the game loop. */
    public void method_3192(class_9779 tickCounter, boolean tick) {
        client.method_1522().method_1235(true);
    }

    /** renderBlur: the stand-in has no post effects; the blur pass is recorded. */
    public void method_57796() { client.field_1769.drawn.add("blur"); }
}
