// Stand-in for Minecraft 1.21.4's Screen (intermediary class_437): children and drawables, focus and dragging,
// input routed to the children as the game's ParentElement does, the background, and the modifier-key state.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.glfw.GLFW;

public abstract class class_437 implements class_364, class_4068 {
    private static final class_2960 MENU_BACKGROUND = class_2960.method_60655("minecraft", "textures/gui/menu_background.png");
    private static final class_2960 INWORLD_MENU_BACKGROUND = class_2960.method_60655("minecraft", "textures/gui/inworld_menu_background.png");
    private static final class_2960 PANORAMA = class_2960.method_60655("minecraft", "textures/gui/title/background/panorama");

    protected final class_2561 field_22785;               // title
    private final List<class_364> field_22786 = new ArrayList<>();  // children
    private final List<class_4068> field_33816 = new ArrayList<>(); // drawables
    protected class_310 field_22787;                       // client
    public int field_22789, field_22790;                   // width, height
    protected class_327 field_22793;                       // textRenderer
    private class_364 focused;
    private boolean dragging;
    private boolean initialized;

    protected class_437(class_2561 title) { this.field_22785 = title; }

    /** getTitle */
    public class_2561 method_25440() { return field_22785; }

    /** init(client, width, height): init() the first time only. */
    public final void method_25423(class_310 client, int width, int height) {
        field_22787 = client;
        field_22793 = client.field_1772;
        field_22789 = width;
        field_22790 = height;
        if (!initialized) method_25426();
        initialized = true;
    }

    /** init */
    protected void method_25426() {}
    /** tick */
    public void method_25393() {}
    /** removed */
    public void method_25432() {}
    /** shouldCloseOnEsc */
    public boolean method_25422() { return true; }
    /** close */
    public void method_25419() { field_22787.method_1507(null); }

    /** render: the background, then the drawables. */
    @Override public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_25420(context, mouseX, mouseY, delta);
        for (class_4068 d : field_33816) d.method_25394(context, mouseX, mouseY, delta);
    }

    /** renderBackground: panorama outside a world, blur, then the darkening texture. */
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // The game draws a rotating cube-map panorama here, while this stub draws one flat texture
        // stretched over the screen.
        if (field_22787.field_1687 == null)
            context.method_25290(class_1921::method_62277, PANORAMA, 0, 0, 0, 0, field_22789, field_22790, field_22789, field_22790);
        method_57734();
        context.method_25290(class_1921::method_62277, field_22787.field_1687 == null ? MENU_BACKGROUND : INWORLD_MENU_BACKGROUND,
                0, 0, 0, 0, field_22789, field_22790, 32, 32);
    }

    /** applyBlur */
    protected void method_57734() { field_22787.field_1773.method_57796(); }

    /** addDrawableChild */
    protected <T extends class_364 & class_4068> T method_37063(T child) {
        field_33816.add(child);
        field_22786.add(child);
        return child;
    }
    /** addDrawable */
    protected <T extends class_4068> T method_37060(T drawable) { field_33816.add(drawable); return drawable; }
    /** remove */
    protected void method_37066(class_364 child) {
        if (child instanceof class_4068 d) field_33816.remove(d);
        field_22786.remove(child);
    }
    /** children */
    public List<? extends class_364> method_25396() { return field_22786; }

    /** getFocused */
    public class_364 method_25399() { return focused; }
    /** setFocused(Element) */
    public void method_25395(class_364 element) {
        if (focused == element) return;
        if (focused != null) focused.method_25365(false);
        if (element != null) element.method_25365(true);
        focused = element;
    }
    @Override public void method_25365(boolean focused) {}
    @Override public boolean method_25370() { return true; }
    /** isDragging */
    public boolean method_25397() { return dragging; }
    /** setDragging */
    public void method_25398(boolean dragging) { this.dragging = dragging; }

    @Override public boolean method_25402(double mouseX, double mouseY, int button) {
        for (class_364 child : new ArrayList<>(field_22786)) {
            if (child.method_25402(mouseX, mouseY, button)) {
                method_25395(child);
                if (button == 0) method_25398(true);
                return true;
            }
        }
        return false;
    }
    @Override public boolean method_25406(double mouseX, double mouseY, int button) {
        if (button == 0 && dragging) {
            dragging = false;
            if (focused != null) return focused.method_25406(mouseX, mouseY, button);
        }
        return false;
    }
    @Override public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return focused != null && dragging && button == 0 && focused.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }
    @Override public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        for (class_364 child : field_22786)
            if (child.method_25405(mouseX, mouseY)) return child.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
        return false;
    }
    @Override public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && method_25422()) {
            method_25419();
            return true;
        }
        // Unlike the game's screen, Tab and the arrow keys do not move focus between children
        // here, so a key the focused child does not take is refused.
        return focused != null && focused.method_25404(keyCode, scanCode, modifiers);
    }
    @Override public boolean method_16803(int keyCode, int scanCode, int modifiers) {
        return focused != null && focused.method_16803(keyCode, scanCode, modifiers);
    }
    @Override public boolean method_25400(char chr, int modifiers) {
        return focused != null && focused.method_25400(chr, modifiers);
    }

    /** hasControlDown: the real key state of the game window. */
    public static boolean method_25441() { return down(GLFW.GLFW_KEY_LEFT_CONTROL) || down(GLFW.GLFW_KEY_RIGHT_CONTROL); }
    /** hasShiftDown */
    public static boolean method_25442() { return down(GLFW.GLFW_KEY_LEFT_SHIFT) || down(GLFW.GLFW_KEY_RIGHT_SHIFT); }

    /**
     * Control is read on every platform here, while on macOS the game's hasControlDown reads the
     * Command keys instead.
     */
    private static boolean down(int key) {
        return class_3675.method_15987(class_310.method_1551().method_22683().method_4490(), key);
    }
}
