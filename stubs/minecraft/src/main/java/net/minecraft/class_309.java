// Stand-in for Minecraft 1.21.4's Keyboard (intermediary class_309): key and character events as the game routes
// them (to the open screen, else to the key bindings) and the clipboard.
package net.minecraft;

import org.lwjgl.glfw.GLFW;

/**
 * Of the game's keyboard shortcuts, only the narrator hotkey and Escape are handled here; the F3
 * debug keys, the screenshot key and the fullscreen key do nothing.
 */
public class class_309 {
    private final class_310 client;

    public class_309(class_310 client) { this.client = client; }

    /** setup: the window's key and character callbacks. */
    public void method_1472(long window) {
        GLFW.glfwSetKeyCallback(window, (w, key, scancode, action, mods) -> method_1466(w, key, scancode, action, mods));
        GLFW.glfwSetCharModsCallback(window, (w, codePoint, mods) -> method_1457(w, codePoint, mods));
    }

    /** onKey */
    public void method_1466(long window, int key, int scancode, int action, int modifiers) {
        if (window != client.method_22683().method_4490()) return;
        class_3675.class_306 k = class_3675.method_15985(key, scancode);
        if (action == GLFW.GLFW_PRESS && key == GLFW.GLFW_KEY_B && class_437.method_25441()
                && client.field_1690.method_53530().method_41753()) {
            System.out.println("[game] narrator toggled (Ctrl+B)");
        }
        class_437 screen = client.field_1755;
        if (screen != null) {
            boolean handled = action == GLFW.GLFW_RELEASE ? screen.method_16803(key, scancode, modifiers)
                    : screen.method_25404(key, scancode, modifiers);
            if (handled && action != GLFW.GLFW_RELEASE) return;
        }
        if (action == GLFW.GLFW_RELEASE) {
            class_304.method_1416(k, false);
        } else if (client.field_1755 == null && action == GLFW.GLFW_PRESS) {
            if (key == GLFW.GLFW_KEY_ESCAPE) {
                // Always opens the full menu, while the game opens the pause-only menu when F3 is
                // held with Escape.
                client.method_1507(new class_433(true));
                return;
            }
            class_304.method_1416(k, true);
            class_304.method_1420(k);
        }
    }

    /** onChar */
    public void method_1457(long window, int codePoint, int modifiers) {
        if (window != client.method_22683().method_4490() || client.field_1755 == null) return;
        for (char c : Character.toChars(codePoint)) client.field_1755.method_25400(c, modifiers);
    }

    /** getClipboard */
    public String method_1460() {
        String s = GLFW.glfwGetClipboardString(client.method_22683().method_4490());
        return s == null ? "" : s;
    }
    /** setClipboard */
    public void method_1455(String text) { GLFW.glfwSetClipboardString(client.method_22683().method_4490(), text); }
}
