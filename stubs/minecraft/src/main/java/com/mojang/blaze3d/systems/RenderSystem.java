// Stand-in for Minecraft 1.21.4's RenderSystem (com.mojang.blaze3d.systems): keeps the state the calls set; no GL.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private static float lineWidth = 1.0F;
    private static boolean depthTest, depthMask = true;
    private static double clearDepth = 1.0D;

    private RenderSystem() {}

    public static void lineWidth(float width) { lineWidth = width; }
    public static float getShaderLineWidth() { return lineWidth; }
    public static void enableDepthTest() { depthTest = true; }
    public static void disableDepthTest() { depthTest = false; }
    public static void depthMask(boolean mask) { depthMask = mask; }
    public static void clearDepth(double depth) { clearDepth = depth; }
    /**
     * The mask is ignored: nothing is cleared, whereas the game's call clears those buffers.
     */
    public static void clear(int mask) {}
}
