// Stand-in for Minecraft 1.21.4's DataComponentTypes (intermediary class_9334).
package net.minecraft;

public final class class_9334 {
    private class_9334() {}

    /** ITEM_MODEL */
    public static final class_9331<class_2960> field_54199 = new class_9331<>() {
        @Override public String toString() { return "minecraft:item_model"; }
    };
}
