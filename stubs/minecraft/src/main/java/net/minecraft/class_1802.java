// Stand-in for Minecraft 1.21.4's Items (intermediary class_1802): the items the mod uses, with the game's durability.
package net.minecraft;

/**
 * Holds only seven items, built directly rather than registered as in the game.
 */
public final class class_1802 {
    private class_1802() {}

    public static final class_1792 field_8162 = new class_1792("minecraft:air", "Air", 0);
    public static final class_1792 field_8407 = new class_1792("minecraft:paper", "Paper", 0);
    public static final class_1792 field_8805 = new class_1792("minecraft:diamond_helmet", "Diamond Helmet", 363);
    public static final class_1792 field_8058 = new class_1792("minecraft:diamond_chestplate", "Diamond Chestplate", 528);
    public static final class_1792 field_8348 = new class_1792("minecraft:diamond_leggings", "Diamond Leggings", 495);
    public static final class_1792 field_8285 = new class_1792("minecraft:diamond_boots", "Diamond Boots", 429);
    public static final class_1792 field_8802 = new class_1792("minecraft:diamond_sword", "Diamond Sword", 1561);
}
