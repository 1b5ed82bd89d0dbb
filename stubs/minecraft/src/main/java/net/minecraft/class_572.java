// Stand-in for Minecraft 1.21.4's BipedEntityModel (intermediary class_572): head and right arm at the game's pivots.
package net.minecraft;

public class class_572<T extends class_10042> extends class_583<T> {
    public final class_630 field_3398 = new class_630(0.0F, 0.0F, 0.0F);  // head
    public final class_630 field_3401 = new class_630(-5.0F, 2.0F, 0.0F); // rightArm

    public class_572(class_630 root) { super(root); }
}
