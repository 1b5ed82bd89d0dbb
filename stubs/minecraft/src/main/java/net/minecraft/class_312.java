// Stand-in for Minecraft 1.21.4's Mouse (intermediary class_312): buttons, movement and wheel as the game routes
// them (to the open screen, else to the mouse key bindings).
package net.minecraft;

import org.lwjgl.glfw.GLFW;

public class class_312 {
    private final class_310 client;
    private double x, y;
    private int activeButton = -1;

    public class_312(class_310 client) { this.client = client; }

    /** setup: the window's mouse callbacks. */
    public void method_1607(long window) {
        GLFW.glfwSetCursorPosCallback(window, (w, x, y) -> method_1600(w, x, y));
        GLFW.glfwSetMouseButtonCallback(window, (w, button, action, mods) -> method_1601(w, button, action, mods));
        GLFW.glfwSetScrollCallback(window, (w, h, v) -> method_1598(w, h, v));
    }

    /** onMouseButton */
    public void method_1601(long window, int button, int action, int mods) {
        if (window != client.method_22683().method_4490()) return;
        boolean pressed = action == GLFW.GLFW_PRESS;
        if (pressed) activeButton = button;
        else if (activeButton == button) activeButton = -1;
        class_437 screen = client.field_1755;
        if (screen != null) {
            // Screens get the raw cursor position here, whereas the game's Mouse first scales it
            // to GUI coordinates.
            if (pressed) screen.method_25402(x, y, button);
            else screen.method_25406(x, y, button);
        }
        class_3675.class_306 key = class_3675.class_307.field_1672.method_1447(button);
        if (!pressed) {
            class_304.method_1416(key, false);
        } else if (screen == null) {
            class_304.method_1416(key, true);
            class_304.method_1420(key);
        }
    }

    /** onCursorPos */
    public void method_1600(long window, double x, double y) {
        if (window != client.method_22683().method_4490()) return;
        class_437 screen = client.field_1755;
        if (screen != null) {
            screen.method_16014(x, y);
            if (activeButton != -1) screen.method_25403(x, y, activeButton, x - this.x, y - this.y);
        }
        this.x = x;
        this.y = y;
    }

    /** onMouseScroll */
    public void method_1598(long window, double horizontal, double vertical) {
        // With no screen open this stub ignores the wheel, unlike the game, which scrolls the
        // hotbar; the amounts also skip the game's sensitivity scaling.
        if (window == client.method_22683().method_4490() && client.field_1755 != null)
            client.field_1755.method_25401(x, y, horizontal, vertical);
    }

    /** getX */
    public double method_1603() { return x; }
    /** getY */
    public double method_1604() { return y; }
}
