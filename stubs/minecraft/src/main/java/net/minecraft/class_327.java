// Stand-in for Minecraft 1.21.4's TextRenderer (intermediary class_327): 6 px a character, § codes take no room.
package net.minecraft;

public class class_327 {
    /** fontHeight */
    public final int field_2000 = 9;

    /** getWidth(String) */
    public int method_1727(String text) {
        if (text == null) return 0;
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '§' && i + 1 < text.length()) i++;
            else w += 6;
        }
        return w;
    }

    /** getWidth(StringVisitable) */
    public int method_27525(class_5348 text) { return method_1727(text.getString()); }

    /** trimToWidth: the longest start of the text that fits. */
    public String method_27523(String text, int maxWidth) {
        int w = 0, i = 0;
        while (i < text.length()) {
            if (text.charAt(i) == '§' && i + 1 < text.length()) { i += 2; continue; }
            if (w + 6 > maxWidth) break;
            w += 6;
            i++;
        }
        return text.substring(0, i);
    }
}
