// Stand-in for Minecraft 1.21.4's PlayerEntityModel (intermediary class_591).
package net.minecraft;

public class class_591 extends class_572<class_10055> {
    public class_591(class_630 root, boolean thinArms) { super(root); }
}
