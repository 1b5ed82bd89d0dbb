// Stand-in for Minecraft 1.21.4's EntityRenderer (intermediary class_897).
package net.minecraft;

public abstract class class_897<T extends class_1297, S extends class_10017> {
    protected class_897(class_5617.class_5618 context) {}
}
