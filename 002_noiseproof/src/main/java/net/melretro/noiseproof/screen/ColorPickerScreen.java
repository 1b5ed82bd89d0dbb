/*
 * Shows a modal editor for a 24-bit RGB colour held in an integer setting. The colour can be
 * changed by dragging one of three channel bars or by typing six hex digits. The setting is the
 * source of truth and `hex` mirrors it as uppercase digits, except while typing, when `hex` holds
 * the partial input. A press on a bar starts a drag, each drag event rewrites one channel, and
 * release saves once through `NoiseHud.save`. Typed text reaches the setting only on Enter or in
 * `method_25419`, and only when exactly six digits were entered.
 */
package net.melretro.noiseproof.screen;

import java.util.Locale;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.melretro.noiseproof.hud.NoiseHud;
import net.melretro.noiseproof.settings.Setting;

import org.lwjgl.glfw.GLFW;

public final class ColorPickerScreen extends class_437 {
    private final class_437 parent;
    private final Setting<Integer> setting;
    /**
     * `dragging` holds the channel index (0 red, 1 green, 2 blue) being dragged, or -1 when no
     * drag is active.
     */
    private int x, y, w = 300, h = 178, dragging = -1;
    private boolean editingHex;
    private String hex;

    public ColorPickerScreen(class_437 parent, Setting<Integer> setting) {
        super(class_2561.method_43470(setting.displayName));
        this.parent = parent;
        this.setting = setting;
        // Masking drops the alpha byte, so 0xFF4FC3F7 shows as "4FC3F7".
        hex = String.format(Locale.ROOT, "%06X", setting.get() & 0xFFFFFF);
    }

    @Override protected void method_57734() {}
    @Override protected void method_25426() {
        // The box shrinks to keep an 8 px margin on each side and is then centred; for example, a
        // width of 250 gives w = 234 and x = 8.
        w = Math.min(300, field_22789 - 16);
        h = Math.min(178, field_22790 - 16);
        x = (field_22789 - w) / 2;
        y = (field_22790 - h) / 2;
    }

    @Override public void method_25394(class_332 g, int mx, int my, float delta) {
        method_25420(g, mx, my, delta);
        g.method_25294(0, 0, field_22789, field_22790, 0xA0000000);
        Draw.dropShadow(g, x, y, w, h, 8, 7, 130);
        Draw.roundedRect(g, x, y, w, h, 8, 0xFF141C27);
        g.method_25294(x + 12, y, x + w - 12, y + 2, 0xFF4FC3F7);
        g.method_27535(field_22793, field_22785, x + 14, y + 14, 0xFFEAF5FA);
        int color = setting.get();
        // Alpha is forced to 0xFF so the swatch is opaque whatever the stored alpha.
        Draw.roundedRect(g, x + w - 50, y + 12, 34, 22, 4, 0xFF000000 | color);
        String[] channels = {"K\u0131rm\u0131z\u0131", "Ye\u015fil", "Mavi"};
        for (int idx = 0; idx < 3; idx++) {
            int value = channelValue(color, idx);
            int rowY = y + 47 + idx * 30;
            g.method_27535(field_22793, class_2561.method_43470(channels[idx] + "  " + value), x + 14, rowY - 2, 0xFFBACBD6);
            int barX = x + 100;
            int barW = w - 120;
            g.method_25294(barX, rowY + 2, barX + barW, rowY + 7, 0xFF263744);
            // Fill width is proportional to the channel value; with barW 180 and value 128 it is
            // round(180 * 128 / 255) = 90 px.
            g.method_25294(barX, rowY + 2, barX + Math.round(barW * value / 255f), rowY + 7, 0xFF4FC3F7);
            // The knob is a 4 px wide marker centred on the end of the fill.
            g.method_25294(barX + Math.round(barW * value / 255f) - 2, rowY, barX + Math.round(barW * value / 255f) + 2, rowY + 9, 0xFFF4F7F9);
        }
        int fieldY = y + h - 39;
        Draw.roundedRect(g, x + 14, fieldY, w - 100, 22, 4, 0xFF263744);
        g.method_27535(field_22793, class_2561.method_43470("#" + hex + (editingHex ? "_" : "")), x + 22, fieldY + 7, 0xFFE5EFF4);
        Draw.roundedRect(g, x + w - 77, fieldY, 61, 22, 4, 0xFF285C70);
        g.method_27534(field_22793, class_2561.method_43470("Tamam"), x + w - 47, fieldY + 7, 0xFFFFFFFF);
    }

    /**
     * idx 0 reads bits 16 to 23, idx 1 bits 8 to 15 and idx 2 bits 0 to 7; for example, 0x4FC3F7
     * with idx 1 gives 0xC3 = 195.
     */
    private static int channelValue(int color, int idx) { return (color >> (16 - idx * 8)) & 0xFF; }

    private void setChannel(int idx, double mx) {
        // Inverts the bar mapping in the draw method and clamps to 0 to 255, so dragging past
        // either end pins the value. With w = 300, mx = x + 190 gives round(90 * 255 / 180) = 128.
        int value = Math.max(0, Math.min(255, (int) Math.round((mx - (x + 100)) * 255.0 / (w - 120))));
        int shift = 16 - idx * 8;
        int color = setting.get();
        // Clears only the target byte, keeps the other two channels and forces alpha to 0xFF.
        setting.set(0xFF000000 | (color & 0xFFFFFF & ~(0xFF << shift)) | (value << shift));
        // Resyncs the hex text so the field follows the bars during a drag.
        hex = String.format(Locale.ROOT, "%06X", setting.get() & 0xFFFFFF);
    }

    @Override public boolean method_25402(double mx, double my, int button) {
        if (button != 0) return super.method_25402(mx, my, button);
        for (int idx = 0; idx < 3; idx++) {
            int rowY = y + 47 + idx * 30;
            // The hit box reaches 3 px left of the bar and a few pixels above and below it, so the
            // knob edge is easy to grab.
            if (mx >= x + 97 && mx < x + w - 16 && my >= rowY - 3 && my < rowY + 12) {
                dragging = idx;
                // Grabbing a bar drops any half-typed hex text without committing it.
                editingHex = false;
                setChannel(idx, mx);
                return true;
            }
        }
        int fieldY = y + h - 39;
        if (mx >= x + 14 && mx < x + w - 86 && my >= fieldY && my < fieldY + 22) {
            editingHex = true;
            // The field starts empty; if fewer than six digits are typed, the commit leaves the
            // colour unchanged.
            hex = "";
            return true;
        }
        if (mx >= x + w - 77 && mx < x + w - 16 && my >= fieldY && my < fieldY + 22) {
            method_25419();
            return true;
        }
        return super.method_25402(mx, my, button);
    }

    @Override public boolean method_25403(double mx, double my, int button, double movedX, double movedY) {
        if (dragging >= 0) {
            setChannel(dragging, mx);
            return true;
        }
        return super.method_25403(mx, my, button, movedX, movedY);
    }

    @Override public boolean method_25406(double mx, double my, int button) {
        // Saving happens once, when a drag ends, rather than on every movement.
        if (dragging >= 0) NoiseHud.save();
        dragging = -1;
        return super.method_25406(mx, my, button);
    }

    @Override public boolean method_25400(char chr, int modifiers) {
        // Only hex digits are accepted, up to six; other characters fall through to the parent
        // handler.
        if (editingHex && Character.digit(chr, 16) >= 0 && hex.length() < 6) {
            hex += Character.toUpperCase(chr);
            return true;
        }
        return super.method_25400(chr, modifiers);
    }

    @Override public boolean method_25404(int key, int scan, int modifiers) {
        if (editingHex) {
            if (key == GLFW.GLFW_KEY_BACKSPACE && !hex.isEmpty()) {
                hex = hex.substring(0, hex.length() - 1);
                return true;
            }
            // Both Enter keys commit, save and leave editing mode. Backspace on empty text falls
            // through.
            if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
                commitHex();
                NoiseHud.save();
                editingHex = false;
                return true;
            }
        }
        return super.method_25404(key, scan, modifiers);
    }

    private void commitHex() {
        try {
            // Text shorter than six characters leaves the setting untouched; the alpha byte is
            // forced opaque again.
            if (hex.length() == 6) setting.set(0xFF000000 | Integer.parseInt(hex, 16));
        } catch (NumberFormatException ignored) {}
    }

    /**
     * Also reached from the button next to the field. Any pending hex text is committed and saved
     * before control returns to the parent screen.
     */
    @Override public void method_25419() {
        commitHex();
        NoiseHud.save();
        field_22787.method_1507(parent);
    }
}
