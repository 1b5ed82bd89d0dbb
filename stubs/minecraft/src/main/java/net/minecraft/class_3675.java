// Stand-in for Minecraft 1.21.4's InputUtil (intermediary class_3675): keys by type and code, their names, key state.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

import org.lwjgl.glfw.GLFW;

public class class_3675 {
    /** UNKNOWN_KEY */
    public static final class_306 field_16237 = class_307.field_1668.method_1447(-1);

    private static final Map<Integer, String> NAMES = new HashMap<>();
    static {
        for (int c = 'A'; c <= 'Z'; c++) NAMES.put(c, String.valueOf((char) Character.toLowerCase(c)));
        for (int c = '0'; c <= '9'; c++) NAMES.put(c, String.valueOf((char) c));
        for (int f = 1; f <= 12; f++) NAMES.put(GLFW.GLFW_KEY_F1 + f - 1, "f" + f);
        String[][] named = {{"32", "space"}, {"47", "slash"}, {"256", "escape"}, {"257", "enter"}, {"258", "tab"},
                {"259", "backspace"}, {"340", "left.shift"}, {"341", "left.control"}, {"342", "left.alt"},
                {"344", "right.shift"}, {"345", "right.control"}, {"346", "right.alt"}};
        for (String[] n : named) NAMES.put(Integer.parseInt(n[0]), n[1]);
    }

    /** fromKeyCode */
    public static class_306 method_15985(int keyCode, int scanCode) {
        return keyCode == -1 ? class_307.field_1671.method_1447(scanCode) : class_307.field_1668.method_1447(keyCode);
    }

    /** fromTranslationKey */
    public static class_306 method_15981(String translationKey) {
        // This stub finds a key only by scanning codes from -1 to the last GLFW key, where the
        // game looks up its key table and parses the code after the type prefix.
        for (class_307 type : class_307.values())
            for (int code = -1; code <= GLFW.GLFW_KEY_LAST; code++)
                if (type.method_1447(code).method_1441().equals(translationKey)) return type.method_1447(code);
        return field_16237;
    }

    /** isKeyPressed: the real GLFW key state of the window. */
    public static boolean method_15987(long window, int code) { return GLFW.glfwGetKey(window, code) == GLFW.GLFW_PRESS; }

    /** InputUtil.Type */
    public enum class_307 {
        field_1668("key.keyboard"), // KEYSYM
        field_1671("scancode"),     // SCANCODE
        field_1672("key.mouse");    // MOUSE

        private final String prefix;
        private final Map<Integer, class_306> keys = new HashMap<>();

        class_307(String prefix) { this.prefix = prefix; }

        /** createFromCode */
        public class_306 method_1447(int code) {
            class_306 key = keys.get(code);
            if (key != null) return key;
            String name = name(code); // may first set up class_3675, which makes UNKNOWN_KEY
            return keys.computeIfAbsent(code, c -> new class_306(this, c, name));
        }

        private String name(int code) {
            if (this == field_1672) {
                return prefix + "." + switch (code) { case 0 -> "left"; case 1 -> "right"; case 2 -> "middle"; default -> String.valueOf(code + 1); };
            }
            if (code == -1) return "key.keyboard.unknown";
            // Names cover fewer keys than the game, so a key such as an arrow gets its number
            // here; scancode keys also take these names, where the game names them by number.
            return prefix + "." + NAMES.getOrDefault(code, String.valueOf(code));
        }
    }

    /** InputUtil.Key */
    public static final class class_306 {
        private final class_307 type;
        private final int code;
        private final String translationKey;

        class_306(class_307 type, int code, String translationKey) { this.type = type; this.code = code; this.translationKey = translationKey; }

        /** getCategory */
        public class_307 method_1442() { return type; }
        /** getCode */
        public int method_1444() { return code; }
        /** getTranslationKey */
        public String method_1441() { return translationKey; }

        @Override public String toString() { return translationKey; }
    }
}
