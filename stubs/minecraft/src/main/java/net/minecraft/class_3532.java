// Stand-in for Minecraft 1.21.4's MathHelper (intermediary class_3532).
package net.minecraft;

/**
 * Holds only two of the many functions in the game's MathHelper.
 */
public final class class_3532 {
    private class_3532() {}

    /** wrapDegrees(float) into [-180, 180) */
    public static float method_15393(float degrees) {
        float f = degrees % 360.0F;
        if (f >= 180.0F) f -= 360.0F;
        if (f < -180.0F) f += 360.0F;
        return f;
    }

    /** hsvToRgb: 0xRRGGBB with a clear alpha byte. */
    public static int method_15369(float hue, float saturation, float value) {
        int i = (int) (hue * 6.0F) % 6;
        float f = hue * 6.0F - (float) i;
        float p = value * (1.0F - saturation);
        float q = value * (1.0F - f * saturation);
        float t = value * (1.0F - (1.0F - f) * saturation);
        float r, g, b;
        switch (i) {
            case 0 -> { r = value; g = t; b = p; }
            case 1 -> { r = q; g = value; b = p; }
            case 2 -> { r = p; g = value; b = t; }
            case 3 -> { r = p; g = q; b = value; }
            case 4 -> { r = t; g = p; b = value; }
            case 5 -> { r = value; g = p; b = q; }
            default -> throw new RuntimeException("Something went wrong when converting from HSV to RGB. Input was " + hue + ", " + saturation + ", " + value);
        }
        return clamp((int) (r * 255.0F)) << 16 | clamp((int) (g * 255.0F)) << 8 | clamp((int) (b * 255.0F));
    }

    private static int clamp(int v) { return Math.max(0, Math.min(255, v)); }
}
