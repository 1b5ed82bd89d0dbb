// Stand-in for Minecraft 1.21.4's MutableText (intermediary class_5250): literal content, style and siblings.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_5250 implements class_2561 {
    private final String content;
    private class_2583 style = class_2583.field_24360;
    private final List<class_2561> siblings = new ArrayList<>();

    class_5250(String content) { this.content = content; }

    /** setStyle */
    public class_5250 method_10862(class_2583 style) { this.style = style; return this; }
    /** append */
    public class_5250 method_10852(class_2561 text) { siblings.add(text); return this; }

    @Override public class_2583 method_10866() { return style; }
    @Override public List<class_2561> method_10855() { return siblings; }
    @Override public class_5250 method_27661() {
        class_5250 copy = new class_5250(content).method_10862(style);
        copy.siblings.addAll(siblings);
        return copy;
    }
    @Override public String getString() {
        StringBuilder sb = new StringBuilder(content);
        for (class_2561 s : siblings) sb.append(s.getString());
        return sb.toString();
    }
    /**
     * The game's MutableText prints a debug form with its content and style, while this stub
     * prints the plain string.
     */
    @Override public String toString() { return getString(); }
}
