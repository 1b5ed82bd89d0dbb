package net.melretro.noiseproof.screen;

import net.minecraft.class_332;

/** Ekranların ortak çizim yardımcıları; hepsi düz dolgulardan çizilir. */
public final class Draw {
    private static long lastFrame;

    private Draw() {}

    /** Köşeleri r yarıçapında yuvarlatılmış dolu dikdörtgen. */
    public static void roundedRect(class_332 g, int x, int y, int w, int h, int r, int color) {
        if (w <= 0 || h <= 0) return;
        r = Math.max(0, Math.min(r, Math.min(w, h) / 2));
        g.method_25294(x, y + r, x + w, y + h - r, color);
        for (int i = 0; i < r; i++) {
            // Row i of the corner is inset by the part of the r×r square outside the circle.
            double dy = r - i - 0.5;
            int inset = (int) Math.round(r - Math.sqrt(r * r - dy * dy));
            g.method_25294(x + inset, y + i, x + w - inset, y + i + 1, color);
            g.method_25294(x + inset, y + h - i - 1, x + w - inset, y + h - i, color);
        }
    }

    /** Kalınlığı t olan renkli kenar, içi fill rengiyle. */
    public static void roundedRectBorder(class_332 g, int x, int y, int w, int h, int r, int t,
                                         int borderColor, int fillColor) {
        roundedRect(g, x, y, w, h, r, borderColor);
        roundedRect(g, x + t, y + t, w - 2 * t, h - 2 * t, Math.max(0, r - t), fillColor);
    }

    /** Kutunun altına size piksel yayılan, en koyu yerinde alpha saydamlığında gölge. */
    public static void dropShadow(class_332 g, int x, int y, int w, int h, int r, int size, int alpha) {
        // Layers overlap, so each one adds an equal share and the centre reaches about alpha.
        int step = Math.max(1, alpha / Math.max(1, size));
        for (int i = size; i >= 1; i--) {
            roundedRect(g, x - i, y - i + size / 3, w + 2 * i, h + 2 * i, r + i, step << 24);
        }
    }

    /** Bir önceki çağrıdan bu yana geçen saniye (en fazla 0,25). */
    public static float frameDelta() {
        long now = System.nanoTime();
        float dt = lastFrame == 0 ? 0f : Math.min(0.25f, (now - lastFrame) / 1_000_000_000f);
        lastFrame = now;
        return dt;
    }

    /** current değerini hedefe, time saniyelik zaman sabitiyle yaklaştırır. */
    public static float approach(float current, float target, float dt, float time) {
        if (Math.abs(target - current) < 0.01f) return target;
        return current + (target - current) * (1f - (float) Math.exp(-dt / Math.max(0.001f, time)));
    }
}
