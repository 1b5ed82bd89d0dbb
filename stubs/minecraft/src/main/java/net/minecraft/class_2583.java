// Stand-in for Minecraft 1.21.4's Style (intermediary class_2583): colour, italic and font of a text.
package net.minecraft;

public final class class_2583 {
    /** EMPTY */
    public static final class_2583 field_24360 = new class_2583(null, null, null);

    private final Integer color;
    private final Boolean italic;
    private final class_2960 font;

    private class_2583(Integer color, Boolean italic, class_2960 font) { this.color = color; this.italic = italic; this.font = font; }

    /** withFont */
    public class_2583 method_27704(class_2960 font) { return new class_2583(color, italic, font); }
    /** withColor(rgb) */
    public class_2583 method_36139(int rgb) { return new class_2583(rgb & 0xFFFFFF, italic, font); }
    /** withItalic */
    public class_2583 method_10978(Boolean italic) { return new class_2583(color, italic, font); }

    @Override public String toString() { return "Style{color=" + color + ", italic=" + italic + ", font=" + font + "}"; }
}
