// Stand-in for Minecraft 1.21.4's RenderTickCounter (intermediary class_9779).
package net.minecraft;

public interface class_9779 {
    /** getLastFrameDuration */
    float method_60636();
    /** getTickDelta */
    float method_60637(boolean ignoreFreeze);
}
