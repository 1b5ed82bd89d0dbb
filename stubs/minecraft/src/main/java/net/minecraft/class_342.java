// Stand-in for Minecraft 1.21.4's TextFieldWidget (intermediary class_342): typed text with a length limit, a change
// listener and a placeholder; backspace and Ctrl+V (the cursor stays at the end).
package net.minecraft;

import java.util.function.Consumer;

import org.lwjgl.glfw.GLFW;

public class class_342 extends class_339 {
    private static final class_2960 FIELD = class_2960.method_60655("minecraft", "widget/text_field");
    private static final class_2960 FIELD_HIGHLIGHTED = class_2960.method_60655("minecraft", "widget/text_field_highlighted");

    private final class_327 textRenderer;
    private String text = "";
    private int maxLength = 32;
    private Consumer<String> changedListener;
    private class_2561 placeholder;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 text) {
        super(x, y, width, height, text);
        this.textRenderer = textRenderer;
    }

    /** setText */
    public void method_1852(String text) {
        // The game also runs the text predicate here and leaves the text unchanged when it fails;
        // this stub has no predicate.
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        changed();
    }
    /** getText */
    public String method_1882() { return text; }
    /** setMaxLength */
    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) { text = text.substring(0, maxLength); changed(); }
    }
    /** setChangedListener */
    public void method_1863(Consumer<String> listener) { this.changedListener = listener; }
    /** setPlaceholder */
    public void method_47404(class_2561 placeholder) { this.placeholder = placeholder; }
    /** write: inserts at the cursor (the end), within the length limit. */
    public void method_1867(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) if (valid(c)) sb.append(c);
        String added = sb.substring(0, Math.min(sb.length(), maxLength - text.length()));
        if (added.isEmpty()) return;
        text += added;
        changed();
    }

    @Override public boolean method_25400(char chr, int modifiers) {
        if (!active()) return false;
        if (!valid(chr)) return false;
        method_1867(String.valueOf(chr));
        return true;
    }

    @Override public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!active()) return false;
        // Only paste and backspace are handled; the game's field also moves a cursor and
        // selection, deletes forward, and copies, cuts and selects all.
        if (keyCode == GLFW.GLFW_KEY_V && class_437.method_25441()) {
            method_1867(class_310.method_1551().field_1774.method_1460());
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
            if (!text.isEmpty()) { text = text.substring(0, text.length() - 1); changed(); }
            return true;
        }
        return false;
    }

    @Override protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_52706(class_1921::method_62277, method_25370() ? FIELD_HIGHLIGHTED : FIELD,
                method_46426(), method_46427(), field_22758, field_22759);
        // No cursor is drawn here, unlike the game's field.
        int x = method_46426() + 4, y = method_46427() + (field_22759 - 8) / 2;
        if (text.isEmpty() && placeholder != null && !method_25370())
            context.method_27535(textRenderer, placeholder, x, y, 0xFF707070);
        else
            context.method_25303(textRenderer, textRenderer.method_27523(text, field_22758 - 8), x, y, 0xFFE0E0E0);
    }

    private boolean active() { return field_22764 && field_22763 && method_25370(); }
    private static boolean valid(char c) { return c != '§' && c >= ' ' && c != 127; }
    private void changed() { if (changedListener != null) changedListener.accept(text); }
}
