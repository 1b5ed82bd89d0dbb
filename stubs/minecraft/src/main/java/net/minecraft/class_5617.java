// Stand-in for Minecraft 1.21.4's EntityRendererFactory (intermediary class_5617).
package net.minecraft;

public interface class_5617<T extends class_1297> {
    /** EntityRendererFactory.Context */
    final class class_5618 {
    }
}
