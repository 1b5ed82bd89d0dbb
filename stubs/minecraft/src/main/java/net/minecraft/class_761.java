// Stand-in for Minecraft 1.21.4's WorldRenderer (intermediary class_761): no world drawing; the target block's
// outline and a list of what the world pass drew (outlines, entities, time), for the stand-in main and tests.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.systems.RenderSystem;

public class class_761 {
    private final class_310 client;
    /** What the world pass drew this frame, one line each. */
    public final List<String> drawn = new ArrayList<>();

    public class_761(class_310 client) { this.client = client; }

    /** renderTargetBlockOutline: the block the player looks at (the ground under their feet in the stand-in's flat
     * world), outlined twice: the dark high-contrast under-line, then the outline colour. */
    public void method_62210(class_4184 camera, class_4597.class_4598 vertexConsumers, class_4587 matrices, boolean translucent) {
        class_1297 player = client.field_1724;
        if (player == null || translucent) return;
        class_2338 pos = new class_2338((int) Math.floor(player.method_23317()), (int) Math.floor(player.method_23318()) - 1,
                (int) Math.floor(player.method_23321()));
        double x = player.method_23317(), y = player.method_33571().field_1351, z = player.method_23321(); // the camera at the eyes
        method_22712(matrices, null, player, x, y, z, pos, null, 0xFF000000);
        method_22712(matrices, null, player, x, y, z, pos, null, 0x66000000);
    }

    /** drawBlockOutline */
    private void method_22712(class_4587 matrices, class_4588 vertexConsumer, class_1297 entity, double cameraX,
                              double cameraY, double cameraZ, class_2338 pos, class_2680 state, int color) {
        drawn.add("block outline " + pos + " width " + RenderSystem.getShaderLineWidth() + " colour #" + Integer.toHexString(color));
    }
}
