// Stand-in for Minecraft 1.21.4's EntityType (intermediary class_1299): id and dimensions.
package net.minecraft;

public final class class_1299<T extends class_1297> {
    /** PLAYER */
    public static final class_1299<class_1657> field_6097 = new class_1299<>("minecraft:player", 0.6F, 1.8F, 1.62F);

    final String id;
    final float width, height, eyeHeight;

    private class_1299(String id, float width, float height, float eyeHeight) {
        this.id = id; this.width = width; this.height = height; this.eyeHeight = eyeHeight;
    }

    @Override public String toString() { return id; }
}
