// Stand-in for Minecraft 1.21.4's PlayerEntityRenderState (intermediary class_10055).
package net.minecraft;

public class class_10055 extends class_10042 {
    public class_8685 field_53520; // skinTextures
    public boolean field_53532;    // capeVisible
}
