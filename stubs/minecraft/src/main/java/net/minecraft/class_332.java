// Stand-in for Minecraft 1.21.4's DrawContext (intermediary class_332): records every draw, mapped through the
// matrix stack and cut to the scissor, so that a test or the stand-in main can read what was drawn.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Function;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class class_332 {
    /** One recorded draw: kind fill, gradient, text, texture, item or entity; screen rectangle; colour; text or id. */
    public record Drawn(String kind, int x1, int y1, int x2, int y2, int color, String what) {
        @Override public String toString() {
            return kind + "(" + x1 + "," + y1 + ")-(" + x2 + "," + y2 + ") #" + Integer.toHexString(color)
                    + (what == null ? "" : " " + what);
        }
    }

    private static final class_2960 ITEM_BAR = class_2960.method_60655("minecraft", "item_bar");

    private final class_310 client;
    private final class_4587 matrices = new class_4587();
    private final Deque<int[]> scissors = new ArrayDeque<>();
    /** What this frame drew, in order. */
    public final List<Drawn> drawn = new ArrayList<>();

    public class_332(class_310 client) { this.client = client; }

    /** getMatrices */
    public class_4587 method_51448() { return matrices; }
    /** getScaledWindowWidth */
    public int method_51421() { return client.method_22683().method_4486(); }
    /** getScaledWindowHeight */
    public int method_51443() { return client.method_22683().method_4502(); }

    /** fill */
    public void method_25294(int x1, int y1, int x2, int y2, int color) { record("fill", x1, y1, x2, y2, color, null); }
    /** fillGradient */
    public void method_25296(int x1, int y1, int x2, int y2, int colorStart, int colorEnd) {
        record("gradient", x1, y1, x2, y2, colorStart, "to #" + Integer.toHexString(colorEnd));
    }

    /** drawText(String) */
    public int method_51433(class_327 tr, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return 0;
        int w = tr.method_1727(text);
        // Text whose alpha bits are all but clear is drawn opaque, as the game's text renderer does.
        record("text", x, y, x + w, y + tr.field_2000, (color & 0xFC000000) == 0 ? color | 0xFF000000 : color, text);
        return x + w + (shadow ? 1 : 0);
    }
    /** drawText(Text) */
    public int method_51439(class_327 tr, class_2561 text, int x, int y, int color, boolean shadow) {
        return method_51433(tr, text == null ? null : text.getString(), x, y, color, shadow);
    }
    /** drawTextWithShadow(String) */
    public int method_25303(class_327 tr, String text, int x, int y, int color) { return method_51433(tr, text, x, y, color, true); }
    /** drawTextWithShadow(Text) */
    public int method_27535(class_327 tr, class_2561 text, int x, int y, int color) { return method_51439(tr, text, x, y, color, true); }
    /** drawCenteredTextWithShadow(String) */
    public void method_25300(class_327 tr, String text, int centerX, int y, int color) {
        method_25303(tr, text, centerX - tr.method_1727(text) / 2, y, color);
    }
    /** drawCenteredTextWithShadow(Text) */
    public void method_27534(class_327 tr, class_2561 text, int centerX, int y, int color) {
        method_27535(tr, text, centerX - tr.method_27525(text) / 2, y, color);
    }

    /** drawTexture(layers, id, x, y, u, v, w, h, texW, texH) */
    public void method_25290(Function<class_2960, class_1921> layers, class_2960 id, int x, int y, float u, float v,
                             int w, int h, int texW, int texH) {
        method_25291(layers, id, x, y, u, v, w, h, texW, texH, -1);
    }
    /** drawTexture(layers, id, x, y, u, v, w, h, texW, texH, color) */
    public void method_25291(Function<class_2960, class_1921> layers, class_2960 id, int x, int y, float u, float v,
                             int w, int h, int texW, int texH, int color) {
        layers.apply(id);
        record("texture", x, y, x + w, y + h, color, id.toString());
    }
    /** drawTexture(layers, id, x, y, u, v, w, h, regionW, regionH, texW, texH) */
    public void method_25302(Function<class_2960, class_1921> layers, class_2960 id, int x, int y, float u, float v,
                             int w, int h, int regionW, int regionH, int texW, int texH) {
        method_25291(layers, id, x, y, u, v, w, h, texW, texH, -1);
    }
    /** drawGuiTexture(layers, sprite, x, y, w, h) */
    public void method_52706(Function<class_2960, class_1921> layers, class_2960 sprite, int x, int y, int w, int h) {
        method_25291(layers, sprite, x, y, 0, 0, w, h, w, h, -1);
    }

    /** drawItem */
    public void method_51427(class_1799 stack, int x, int y) {
        if (stack.method_7960()) return;
        class_2960 model = stack.method_57824(class_9334.field_54199);
        record("item", x, y, x + 16, y + 16, -1, model != null ? model.toString() : stack.method_7909().toString());
    }
    /** drawStackOverlay: the count and the durability bar, as the game draws them. */
    public void method_51431(class_327 tr, class_1799 stack, int x, int y) {
        if (stack.method_7960()) return;
        if (stack.method_7947() != 1) {
            String count = String.valueOf(stack.method_7947());
            method_51433(tr, count, x + 19 - 2 - tr.method_1727(count), y + 6 + 3, 0xFFFFFF, true);
        }
        if (stack.method_7963() && stack.method_7919() > 0) {
            float left = Math.max(0.0F, (stack.method_7936() - stack.method_7919()) / (float) stack.method_7936());
            int step = Math.min(13, Math.round(13.0F - stack.method_7919() * 13.0F / stack.method_7936()));
            record("fill", x + 2, y + 13, x + 15, y + 15, 0xFF000000, ITEM_BAR.toString());
            record("fill", x + 2, y + 13, x + 2 + step, y + 14,
                    class_3532.method_15369(left / 3.0F, 1.0F, 1.0F) | 0xFF000000, ITEM_BAR.toString());
        }
    }

    /** enableScissor: the rectangle through the matrix, cut to the enclosing scissor. */
    public void method_44379(int x1, int y1, int x2, int y2) {
        int[] r = box(x1, y1, x2, y2);
        int[] top = scissors.peek();
        if (top != null) r = new int[]{Math.max(r[0], top[0]), Math.max(r[1], top[1]), Math.min(r[2], top[2]), Math.min(r[3], top[3])};
        scissors.push(r);
    }
    /** disableScissor */
    public void method_44380() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.pop();
    }
    /** draw: flushes the batched draws (nothing to flush here). */
    public void method_51452() {}

    void record(String kind, float x1, float y1, float x2, float y2, int color, String what) {
        int[] r = box(x1, y1, x2, y2);
        int[] s = scissors.peek();
        if (s != null) r = new int[]{Math.max(r[0], s[0]), Math.max(r[1], s[1]), Math.min(r[2], s[2]), Math.min(r[3], s[3])};
        if (r[0] >= r[2] || r[1] >= r[3]) return;
        drawn.add(new Drawn(kind, r[0], r[1], r[2], r[3], color, what));
    }

    private int[] box(float x1, float y1, float x2, float y2) {
        Matrix4f m = matrices.method_23760().method_23761();
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (float[] c : new float[][]{{x1, y1}, {x2, y1}, {x1, y2}, {x2, y2}}) {
            Vector3f p = m.transformPosition(new Vector3f(c[0], c[1], 0));
            minX = Math.min(minX, p.x); minY = Math.min(minY, p.y);
            maxX = Math.max(maxX, p.x); maxY = Math.max(maxY, p.y);
        }
        return new int[]{Math.round(minX), Math.round(minY), Math.round(maxX), Math.round(maxY)};
    }
}
