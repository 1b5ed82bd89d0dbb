/*
 * Receives a skill list from a network payload and draws it every frame as a vertically centred
 * column of icons at the left edge, with cooldown shading, remaining seconds and key letters.
 * Packets are handled on the client thread by handle(), which parses them into a fresh immutable
 * list and publishes it through a volatile field; the HUD callback reads one snapshot of that list
 * per frame. The public static layout fields are shared by render() and the editor helpers, so
 * moving the column in the editor directly changes where the HUD draws. register() must run for
 * either packets or drawing to happen.
 */
package net.melretro.noiseproof.skill;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

public final class SkillHud {
    /**
     * These static settings are read on every frame and by the editor helpers, so changes take
     * effect on the next frame.
     */
    public static boolean enabled = true;
    public static int marginX = 8;
    public static int offsetY = 0;
    public static float scale = 1.0f;
    public static boolean showCooldown = true;

    private static final int IKON = 22;
    private static final int ARA = 4;
    /**
     * There are seven key labels, so only the first seven skills get a letter.
     */
    public static final String[] TUS = {"Z", "X", "C", "V", "B", "N", "M"};

    /**
     * The list is only ever replaced as a whole by an immutable list and never mutated, so
     * render() can safely read its local snapshot.
     */
    private static volatile List<Skill> skiller = List.of();

    private SkillHud() { }

    /**
     * The editor shows TUS.length - 2 = 5 placeholder slots until skills arrive, then the skills'
     * column as render() draws it.
     */
    private static int editorCount() { return skiller.isEmpty() ? TUS.length - 2 : skiller.size(); }
    /**
     * Width never drops below 12; at scale 0.25, round(5.5)=6 is raised to 12.
     */
    public static int editorWidth() { return Math.max(IKON - 10, Math.round(IKON * scale)); }
    /**
     * With 5 placeholder slots at scale 1 the height is 5*22 + 4*4 = 126.
     */
    public static int editorHeight() { int count = editorCount(); return Math.round((count * IKON + (count - 1) * ARA) * scale); }
    public static int editorY(int height) { return (height - editorHeight()) / 2 + offsetY; }
    /**
     * This inverts editorY(), setting offsetY so that the column's top lands at mouseY for the
     * same screen height.
     */
    public static void setEditorY(int mouseY, int height) { offsetY = mouseY - (height - editorHeight()) / 2; }
    public static void renderEditor(class_332 graphics, class_310 minecraft) {
        // Real skills are drawn as in play; otherwise the placeholder slots show only their key
        // letters.
        if (!skiller.isEmpty()) { render(graphics, minecraft); return; }
        graphics.method_51448().method_22903();
        graphics.method_51448().method_46416(marginX, editorY(graphics.method_51443()), 0.0f);
        graphics.method_51448().method_22905(scale, scale, 1.0f);
        for (int i = 0; i < editorCount(); i++) {
            int y = i * (IKON + ARA);
            graphics.method_25294(0, y, IKON, y + IKON, 0xB0182731);
            graphics.method_25300(minecraft.field_1772, TUS[i], 11, y + 7, 0xFFF0CF70);
        }
        graphics.method_51448().method_22909();
    }

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(SkillPayload.ID,
                (payload, context) -> context.client().execute(() -> handle(payload.data())));
        HudRenderCallback.EVENT.register((graphics, delta) -> {
            class_310 minecraft = class_310.method_1551();
            // Drawing is skipped when disabled, when there is no player, or when the client flag
            // field_1842 is set.
            if (!enabled || minecraft == null || minecraft.field_1724 == null || minecraft.field_1690.field_1842) return;
            try {
                render(graphics, minecraft);
            } catch (Throwable error) {
                System.out.println("[NoiseProof] skill hud hatasi: " + error);
            }
        });
    }

    // Paket: skill sayısı (byte), ardından her skill için ikon, ad, kalan ms ve toplam ms.
    private static void handle(byte[] bytes) {
        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes))) {
            // readByte is signed, so a count above 127 reads as negative and clears the list.
            int count = input.readByte();
            if (count <= 0) { skiller = List.of(); return; }
            List<Skill> next = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                String icon = input.readUTF();
                String name = input.readUTF();
                int remaining = input.readInt();
                int total = input.readInt();
                class_2960 id = class_2960.method_12829(icon);
                // The total is raised to at least 1 to keep the cooldown ratio in render() from
                // dividing by zero; a skill with a null identifier is skipped, but its fields have
                // already been read, so the stream stays aligned.
                if (id != null) next.add(new Skill(id, name, remaining, Math.max(1, total)));
            }
            skiller = List.copyOf(next);
        } catch (Exception error) { skiller = List.of(); }
    }

    private static void render(class_332 graphics, class_310 minecraft) {
        List<Skill> list = skiller;
        if (list.isEmpty()) return;
        class_327 font = minecraft.field_1772;
        int total = list.size() * IKON + (list.size() - 1) * ARA;
        // With a screen height of 240, three skills (3*22 + 2*4 = 74) and scale 1, startY is
        // round(83) = 83 plus offsetY.
        int startY = Math.round((graphics.method_51443() - total * scale) / 2f) + offsetY;
        graphics.method_51448().method_22903();
        graphics.method_51448().method_46416(marginX, startY, 0.0f);
        graphics.method_51448().method_22905(scale, scale, 1.0f);
        for (int i = 0; i < list.size(); i++) {
            Skill skill = list.get(i);
            int y = i * (IKON + ARA);
            int x = 0;
            boolean cooling = skill.kalanMs() > 0;
            graphics.method_25294(x - 1, y - 1, x + IKON + 1, y + IKON + 1, 0xC0000000);
            int color = cooling ? 0x80FFFFFF : 0xFFFFFFFF;
            graphics.method_25291(class_1921::method_62277, skill.ikon(), x, y, 0.0f, 0.0f, IKON, IKON, IKON, IKON, color);
            if (cooling) {
                // With 1500 ms left out of 3000, the ratio is 0.5 and the dark overlay covers 11
                // px from the bottom; it is never less than 1 px.
                float ratio = Math.min(1f, skill.kalanMs() / (float) skill.toplamMs());
                int hidden = Math.max(1, (int) (IKON * ratio));
                graphics.method_25294(x, y + (IKON - hidden), x + IKON, y + IKON, 0x99000000);
                if (showCooldown) {
                    // Seconds are rounded up, so 1500 ms shows as "2" and 1 ms as "1".
                    String time = String.valueOf((int) Math.ceil(skill.kalanMs() / 1000.0));
                    graphics.method_25303(font, time, x + (IKON - font.method_1727(time)) / 2, y + 7, 0xFFFFFFFF);
                }
            }
            if (i < TUS.length) {
                String key = TUS[i];
                graphics.method_25303(font, key, x + IKON - font.method_1727(key) - 1, y + IKON - 8,
                        cooling ? 0xFFA0A0A0 : 0xFFFFE066);
            }
        }
        graphics.method_51448().method_22909();
    }

    private record Skill(class_2960 ikon, String ad, int kalanMs, int toplamMs) { }
}
