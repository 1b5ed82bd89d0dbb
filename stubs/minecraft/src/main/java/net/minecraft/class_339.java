// Stand-in for Minecraft 1.21.4's ClickableWidget (intermediary class_339): a box that can be visible, active,
// hovered, focused and clicked.
package net.minecraft;

public abstract class class_339 implements class_4068, class_364 {
    private int x, y;
    protected int field_22758, field_22759; // width, height
    private class_2561 message;
    public boolean field_22763 = true;      // active
    public boolean field_22764 = true;      // visible
    protected boolean field_22762;          // hovered
    private boolean focused;

    public class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x; this.y = y; this.field_22758 = width; this.field_22759 = height; this.message = message;
    }

    /** render: draws the widget when visible. */
    @Override public final void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (!field_22764) return;
        // Hover here ignores the scissor, which the game's ClickableWidget also checks before
        // marking a widget hovered.
        field_22762 = inside(mouseX, mouseY);
        method_48579(context, mouseX, mouseY, delta);
    }

    /** renderWidget */
    protected abstract void method_48579(class_332 context, int mouseX, int mouseY, float delta);

    /** onClick */
    public void method_25348(double mouseX, double mouseY) {}

    @Override public boolean method_25402(double mouseX, double mouseY, int button) {
        if (field_22763 && field_22764 && button == 0 && inside(mouseX, mouseY)) {
            // The game also plays the button click sound before onClick; this stub plays none.
            method_25348(mouseX, mouseY);
            return true;
        }
        return false;
    }
    @Override public boolean method_25405(double mouseX, double mouseY) { return field_22763 && field_22764 && inside(mouseX, mouseY); }
    @Override public void method_25365(boolean focused) { this.focused = focused; }
    @Override public boolean method_25370() { return focused; }

    private boolean inside(double mx, double my) { return mx >= x && my >= y && mx < x + field_22758 && my < y + field_22759; }

    public int method_46426() { return x; }               // getX
    public int method_46427() { return y; }               // getY
    public void method_46421(int x) { this.x = x; }       // setX
    public void method_46419(int y) { this.y = y; }       // setY
    public int method_25368() { return field_22758; }     // getWidth
    public int method_25364() { return field_22759; }     // getHeight
    public class_2561 method_25369() { return message; }  // getMessage
    public void method_25355(class_2561 message) { this.message = message; } // setMessage
}
