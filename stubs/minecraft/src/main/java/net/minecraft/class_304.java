// Stand-in for Minecraft 1.21.4's KeyBinding (intermediary class_304): one binding per key, press counts, states.
package net.minecraft;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class class_304 {
    /** KEYS_BY_ID */
    private static final Map<String, class_304> field_1657 = new LinkedHashMap<>();
    /** KEY_TO_BINDINGS: the game keeps one binding for each key. */
    private static final Map<class_3675.class_306, class_304> field_1658 = new HashMap<>();

    private final String translationKey;
    private final String category;
    private final class_3675.class_306 defaultKey;
    /** boundKey */
    private class_3675.class_306 field_1655;
    private boolean pressed;
    private int timesPressed;

    public class_304(String translationKey, int code, String category) {
        this(translationKey, class_3675.class_307.field_1668, code, category);
    }

    public class_304(String translationKey, class_3675.class_307 type, int code, String category) {
        this.translationKey = translationKey;
        this.category = category;
        this.field_1655 = this.defaultKey = type.method_1447(code);
        field_1657.put(translationKey, this);
        field_1658.put(field_1655, this);
    }

    /** onKeyPressed */
    public static void method_1420(class_3675.class_306 key) {
        class_304 b = field_1658.get(key);
        if (b != null) b.timesPressed++;
    }
    /** setKeyPressed */
    public static void method_1416(class_3675.class_306 key, boolean pressed) {
        class_304 b = field_1658.get(key);
        if (b != null) b.method_23481(pressed);
    }
    /** updateKeysByCode */
    public static void method_1426() {
        field_1658.clear();
        for (class_304 b : field_1657.values()) field_1658.put(b.field_1655, b);
    }
    /** unpressAll */
    public static void method_1437() {
        for (class_304 b : field_1657.values()) { b.pressed = false; b.timesPressed = 0; }
    }

    /** isPressed */
    public boolean method_1434() { return pressed; }
    /** wasPressed: takes one press. */
    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }
    /** setPressed */
    public void method_23481(boolean pressed) { this.pressed = pressed; }
    /** getTranslationKey */
    public String method_1431() { return translationKey; }
    /** getCategory */
    public String method_1423() { return category; }
    /** getDefaultKey */
    public class_3675.class_306 method_1429() { return defaultKey; }
    /** getBoundKeyTranslationKey */
    public String method_1428() { return field_1655.method_1441(); }
    /** getBoundKeyLocalizedText: the key's English name ("W", "Left Shift", "Left Button"). */
    public class_2561 method_16007() {
        // Builds English names from the translation key alone: for "key.keyboard.left.shift", the
        // words split on dots give "Left Shift". The game instead translates through the active
        // language, and for printable keys it shows the character GLFW reports for the keyboard
        // layout.
        String key = field_1655.method_1441();
        if (field_1655 == class_3675.field_16237) return class_2561.method_43470("Not Bound");
        if (key.startsWith("key.mouse.")) {
            String b = key.substring(10);
            return class_2561.method_43470(Character.isDigit(b.charAt(0)) ? "Button " + b
                    : Character.toUpperCase(b.charAt(0)) + b.substring(1) + " Button");
        }
        if (!key.startsWith("key.keyboard.")) return class_2561.method_43470(key);
        String name = key.substring(13);
        if (name.equals("slash")) return class_2561.method_43470("/");
        if (name.length() == 1 || name.matches("f\\d+")) return class_2561.method_43470(name.toUpperCase());
        StringBuilder sb = new StringBuilder();
        for (String w : name.split("\\.")) sb.append(sb.isEmpty() ? "" : " ").append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        return class_2561.method_43470(sb.toString());
    }
    /** setBoundKey */
    public void method_1422(class_3675.class_306 key) { field_1655 = key; }
    /** isUnbound */
    public boolean method_1415() { return field_1655 == class_3675.field_16237; }
    /** matchesKey */
    public boolean method_1417(int keyCode, int scanCode) {
        return keyCode == class_3675.field_16237.method_1444()
                ? field_1655.method_1442() == class_3675.class_307.field_1671 && field_1655.method_1444() == scanCode
                : field_1655.method_1442() == class_3675.class_307.field_1668 && field_1655.method_1444() == keyCode;
    }

    @Override public String toString() { return translationKey + "=" + field_1655; }
}
