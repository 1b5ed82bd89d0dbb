// Stand-in for Minecraft 1.21.4's EntityModel (intermediary class_583).
package net.minecraft;

public abstract class class_583<T extends class_10017> extends class_3879 {
    protected class_583(class_630 root) { super(root); }
}
