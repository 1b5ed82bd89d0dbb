// Stand-in for Minecraft 1.21.4's Framebuffer (intermediary class_276).
package net.minecraft;

public class class_276 {
    /** beginWrite */
    public void method_1235(boolean setViewport) {}
}
