/*
 * A screen for browsing the cosmetic catalogue, previewing an item on the local player's model and
 * changing what the player wears. The init method works out every panel rectangle from the screen
 * size and loads the grouped catalogue. The render method draws both panels from those fields each
 * frame and retries the catalogue while it is still empty. The press, drag, release and wheel
 * handlers hit-test against the same rectangles, so any layout change in render has to be repeated
 * in the handlers. Equip, clear, profile and favourite actions run on daemon threads, and each one
 * writes its result into status, which render shows under the preview.
 */
package net.melretro.noiseproof.screen;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1309;
import net.minecraft.class_156;
import net.minecraft.class_1921;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_490;
import net.melretro.noiseproof.cosmetic.CosmeticFeatureRenderer;
import net.melretro.noiseproof.cosmetic.CosmeticManager;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Kozmetik ekranı — iki sütunlu tasarım: sol panelde canlı 3D önizleme
 * (sürükleyerek döndürülen, tekerlekle yakınlaştırılan), profiller, kuşan
 * düğmesi ve tümünü çıkar; sağ panelde slot süzmeleri ve favorilerle
 * gruplanmış envanter listesi. Sahip olunmayan öğeler tarayıcıda mağazada
 * açılır. Esc üst ekrana döndürür.
 */
public class CosmeticScreen extends class_437 {
    /**
     * Screen that is shown again when this one closes.
     */
    private final class_437 parent;

    // Envanter listesi geometrisi.
    private static final int ROW_H = 30;
    /**
     * Group header height. With ROW_H and the 6 px gap after each group, it sets the list layout
     * that recomputeContentH, render and cosmeticAt each repeat, so all three must change
     * together.
     */
    private static final int HEADER_H = 20;

    // Slot-bazlı süzme sekmeleri.
    private static final String[] FILTERS = {"Tümü", "Başlık", "Kanat", "Sırt", "Favoriler"};

    /**
     * Drawn at 20×20 beside the title in the left panel.
     */
    private static final class_2960 LOGO = class_2960.method_60655("noiseproof", "textures/gui/logo.png");

    /**
     * Catalogue groups in insertion order, keyed by heading. It stays empty until the manager's
     * catalogue is available, and then render fills it once.
     */
    private LinkedHashMap<String, List<CosmeticManager.CosmeticInfo>> byType = new LinkedHashMap<>();
    private int pvX, pvY, pvW, pvH;           // sol: önizleme paneli
    private int lsX, lsY, lsW, lsH;           // sağ: süzmeler + envanter
    private int gvX, gvY, gvW, gvH;           // envanter ızgara alanı
    private int unX, unY, unW, unH;           // "Tümünü Çıkar" (önizleme altında)
    /**
     * Top of the equip/store button. The profile row sits 56 px above it, and the preview box ends
     * 19 px above that row.
     */
    private int actionY;                      // kuşan/mağazada aç düğmesi
    /**
     * scroll is the offset that gets drawn, and scrollTarget is where wheel input wants it. Render
     * eases scroll toward the target, while a tab change sets both to 0 so the list jumps to the
     * top.
     */
    private float scroll = 0f, scrollTarget = 0f;
    /**
     * Pixel height of the filtered list. It is used to clamp scrolling and to size the scrollbar
     * thumb.
     */
    private int contentH = 0;

    /**
     * yawDrag has no bound. pitchDrag is clamped to ±65 by the drag handler.
     */
    private float yawDrag = 0f, pitchDrag = 0f; // kullanıcı sürüklemesi
    /**
     * Preview size multiplier, kept between 0.65 and 1.8 by the wheel handler.
     */
    private float previewZoom = 1.0f;
    /**
     * Set by a left press inside the left panel and cleared by the left release.
     */
    private boolean dragging = false;
    /**
     * Message shown under the preview. It is also written from the background action threads.
     */
    private String status = "";
    /**
     * Item that the preview, the action button and the row highlight all refer to; null when
     * nothing is picked.
     */
    private CosmeticManager.CosmeticInfo selectedCosmetic;
    private int activeFilter = 0;            // 0 Tümü, 1 Başlık, 2 Kanat, 3 Sırt, 4 Favoriler
    /**
     * Millisecond time of the last account refresh request. Render asks again once 10 000 ms have
     * passed.
     */
    private long lastAccountRefresh;

    public CosmeticScreen(class_437 parent) {
        super(class_2561.method_43470("Kozmetikler"));
        this.parent = parent;
    }

    @Override
    protected void method_57734() {
        // Bulanıklaştırma kapalı.
    }

    @Override
    protected void method_25426() {
        // The timestamp is reset here so render waits a full 10 s before it requests the next
        // refresh.
        CosmeticManager.refreshAccountAsync();
        lastAccountRefresh = System.currentTimeMillis();
        int pad = 16;
        // Sol panel: önizleme; sağ panel: süzmeler + envanter (~%40 / %60).
        pvX = pad; pvY = pad;
        // The left panel gets 40% of the width left after three 16 px gaps, with a minimum of 200
        // px. For example, an 854 px wide screen gives (854−48)×0.40 = 322.
        pvW = Math.max(200, (int) ((this.field_22789 - pad * 3) * 0.40));
        pvH = this.field_22790 - pad * 2;
        // The right panel starts one gap after the left one and takes the rest. At 854 wide this
        // gives lsX 354 and lsW 484.
        lsX = pvX + pvW + pad; lsY = pad;
        lsW = this.field_22789 - lsX - pad; lsH = this.field_22790 - pad * 2;
        // Önizleme altında "Tümünü Çıkar" düğmesi, üstünde kuşan düğmesi.
        unW = pvW - 48; unX = pvX + 24; unY = pvY + pvH - 44; unH = 24;
        // The action button sits 34 px above clear-all. For example, a 480 px tall screen gives
        // unY 420 and actionY 386.
        actionY = unY - 34;
        // Sağ paneldeki envanter ızgara alanı üstündeki süzme bandı yüzünden daha aşağıda.
        gvX = lsX + 14; gvY = lsY + 82; gvW = lsW - 28; gvH = lsH - 82 - 14;
        // The catalogue is read again on every init. If it is still empty, render keeps retrying.
        byType = CosmeticManager.catalogByType();
        // contentH depends on both byType and activeFilter, so it is recomputed after each reload.
        recomputeContentH();
        if (byType.isEmpty()) status = "Kozmetik katalogu yükleniyor…";
    }

    /**
     * Adds a header, one ROW_H per item and a 6 px gap for each visible group. Groups of 3 and 2
     * items give (20+90+6)+(20+60+6) = 202.
     */
    private void recomputeContentH() {
        int h = 0;
        for (var entry : visibleEntries())
            h += HEADER_H + entry.getValue().size() * ROW_H + 6;
        contentH = h;
    }

    /** Süzmeye uyan, listesi boş kalanlar düşürülmüş gruplar. */
    private List<Map.Entry<String, List<CosmeticManager.CosmeticInfo>>> visibleEntries() {
        // A new list is built on each call from byType and activeFilter, so callers see the
        // current favourites.
        var out = new ArrayList<Map.Entry<String, List<CosmeticManager.CosmeticInfo>>>();
        for (var entry : byType.entrySet()) {
            // Tab 0 keeps every item, tab 4 keeps favourites, and tabs 1–3 keep items whose slot
            // maps to that tab.
            var items = entry.getValue().stream()
                    .filter(info -> activeFilter == 0
                            || (activeFilter == 4 ? CosmeticManager.favorite(info.id())
                            : filterIndex(info.slot()) == activeFilter))
                    .toList();
            // Groups left empty are dropped, so they get no header and add no height.
            if (!items.isEmpty()) out.add(Map.entry(entry.getKey(), items));
        }
        return out;
    }

    /** Slotu sekme indeksine çevirir (Tümü=0 dokunulmaz). */
    private static int filterIndex(CosmeticManager.Slot slot) {
        // Any slot not listed maps to 0, so such items show only under the all tab, because no
        // other tab has index 0.
        return switch (slot) {
            case HEAD, HALO -> 1;
            case WINGS -> 2;
            case BACK -> 3;
            default -> 0;
        };
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Vanilla arka planı + koyu örtü.
        this.method_25420(context, mouseX, mouseY, delta);
        // Translucent black over the whole screen.
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0x66000000);

        // Hesap verisi periyodik yenilenir; kaydırma yumuşatılır.
        if (System.currentTimeMillis() - lastAccountRefresh >= 10_000L) {
            lastAccountRefresh = System.currentTimeMillis();
            CosmeticManager.refreshAccountAsync();
        }
        // Moves scroll toward scrollTarget using this frame's delta.
        float dt = Draw.frameDelta();
        scroll = Draw.approach(scroll, scrollTarget, dt, 0.06f);
        // While the catalogue is empty, the load is retried every frame once the manager reports
        // ready. The loading message is cleared only when groups actually arrive.
        if (byType.isEmpty() && CosmeticManager.ready()) {
            byType = CosmeticManager.catalogByType();
            recomputeContentH();
            if (!byType.isEmpty()) status = "";
        }
        var client = class_310.method_1551();
        // Slot-to-id map of worn items, read by the action label and by every row.
        var equipped = CosmeticManager.localEquipped();

        // ── Sol panel: canlı önizleme + profiller + kuşan + tümünü çıkar ──
        Draw.dropShadow(context, pvX, pvY, pvW, pvH, 10, 8, 0xB0);
        Draw.roundedRect(context, pvX, pvY, pvW, pvH, 10, 0xF0101319);
        Draw.roundedRect(context, pvX + 1, pvY + 1, pvW - 2, pvH - 2, 9, 0xFF14171F);
        context.method_25294(pvX + 10, pvY, pvX + pvW - 10, pvY + 2, 0xFF4FC3F7);
        // Logo + başlık.
        context.method_25290(class_1921::method_62277, LOGO, pvX + 16, pvY + 12, 0.0F, 0.0F, 20, 20, 20, 20);
        context.method_27535(field_22793, class_2561.method_43470("Kozmetikler"), pvX + 42, pvY + 18, 0xFFEEF3F8);

        // Canlı önizleme alanı; profil satırının üstünde biter.
        int profileY = actionY - 56;
        // The box runs from 50 px below the panel top to 19 px above the profile row, leaving room
        // for the drag hint. The wheel handler's actionY − 75 gives the same bottom edge.
        int pX = pvX + 24, pY = pvY + 50, pW = pvX + pvW - 24 - pX, pH = (profileY - 19) - pY;
        Draw.roundedRect(context, pX, pY, pW, pH, 8, 0xFF0C1018);
        // The model is drawn only when a local player exists.
        if (client.field_1724 != null) {
            // Seçili kozmetik yalnızca çizim süresince önizlemeye konur, sonra temizlenir.
            CosmeticManager.setPreview(selectedCosmetic == null ? null : selectedCosmetic.id());
            // try/finally clears the preview id even if drawing throws, so it never stays set
            // after this frame.
            try {
                drawPlayer(context, pX, pY, pX + pW, pY + pH, client.field_1724, yawDrag, pitchDrag, previewZoom);
            } finally {
                CosmeticManager.setPreview(null);
            }
        }
        context.method_27534(field_22793, class_2561.method_43470("Sürükle"), (pX + pX + pW) / 2, pY + pH + 5, 0xFF8B99A9);

        // Profil düğmeleri: sol yarı giyer, sağ yarı kaydeder.
        int profileW = (unW - 12) / 3;
        for (int index = 1; index <= 3; index++) {
            int profileX = unX + (index - 1) * (profileW + 6);
            // Saved profiles get a different fill and the load label; empty ones show a
            // placeholder.
            boolean exists = CosmeticManager.profileExists(index);
            Draw.roundedRect(context, profileX, profileY, profileW, 32, 5, exists ? 0xFF263E4B : 0xFF252A32);
            context.method_27534(field_22793, class_2561.method_43470("Profil " + index), profileX + profileW / 2,
                    profileY + 4, exists ? 0xFFE8D49B : 0xFF9BA5AF);
            context.method_27534(field_22793, class_2561.method_43470(exists ? "Giy" : "Boş"), profileX + profileW / 4,
                    profileY + 18, exists ? 0xFFB5E6E9 : 0xFF697781);
            context.method_27534(field_22793, class_2561.method_43470("Kaydet"), profileX + profileW * 3 / 4,
                    profileY + 18, 0xFFE9C980);
        }

        // Kuşan / mağazada aç — seçili öğeye göre.
        String prevName = selectedCosmetic == null ? "Önizlemek için bir kozmetik seç" : selectedCosmetic.name();
        context.method_27534(field_22793, class_2561.method_43470(field_22793.method_27523(prevName, pvW - 30)),
                pvX + pvW / 2, actionY - 16, 0xFFEFD69A);
        boolean actHover = inside(mouseX, mouseY, unX, actionY, unW, 28);
        Draw.roundedRect(context, unX, actionY, unW, 28, 6, actHover ? 0xFF438A9F : 0xFF245267);
        String actLabel;
        // The label follows the same order of checks as the press handler: account loaded,
        // selection, ownership, then whether the selected id is the one worn in its slot.
        if (!CosmeticManager.accountLoaded()) actLabel = "Hesap yükleniyor";
        else if (selectedCosmetic == null) actLabel = "Bir kozmetik seç";
        else if (!CosmeticManager.owns(selectedCosmetic.id())) actLabel = "Mağazada Gör";
        else if (selectedCosmetic.id().equals(equipped.get(selectedCosmetic.slot()))) actLabel = "Üzerinden Çıkar";
        else actLabel = "Kuşan";
        context.method_27534(field_22793, class_2561.method_43470(actLabel), unX + unW / 2, actionY + 10, 0xFFF6F5EE);
        // Tümünü çıkar düğmesi.
        boolean unHover = inside(mouseX, mouseY, unX, unY, unW, unH);
        Draw.roundedRect(context, unX, unY, unW, unH, 6, unHover ? 0xFFB0413E : 0x66502024);
        // The border colour stays fixed, while the fill brightens on hover.
        Draw.roundedRectBorder(context, unX, unY, unW, unH, 6, 1, 0xFFE08F8F, unHover ? 0xFFB0413E : 0x66502024);
        context.method_27534(field_22793, class_2561.method_43470("Tümünü Çıkar"), unX + unW / 2, unY + 10, 0xFFF0D0D0);

        // ── Sağ panel: slot süzmeleri + favorilerle gruplanmış envanter ──
        Draw.dropShadow(context, lsX, lsY, lsW, lsH, 10, 8, 0xB0);
        Draw.roundedRect(context, lsX, lsY, lsW, lsH, 10, 0xF0101319);
        Draw.roundedRect(context, lsX + 1, lsY + 1, lsW - 2, lsH - 2, 9, 0xFF14171F);
        context.method_25294(lsX + 10, lsY, lsX + lsW - 10, lsY + 2, 0xFF4FC3F7);
        String title = CosmeticManager.accountLoaded() ? "Kozmetik koleksiyonun" : "Hesap yükleniyor";
        context.method_27535(field_22793, class_2561.method_43470(title), lsX + 16, lsY + 18, 0xFFAAB9C5);
        // Slot süzme sekmeleri.
        int ftX = lsX + 12, ftY = lsY + 42, ftGap = 5;
        // Tabs split the width left after 12 px margins and four 5 px gaps, with a minimum of 38
        // px. lsW 484 gives (484−24−20)/5 = 88. The press handler repeats this formula.
        int ftW = Math.max(38, (lsW - 24 - ftGap * (FILTERS.length - 1)) / FILTERS.length);
        for (int i = 0; i < FILTERS.length; i++) {
            int fx = ftX + i * (ftW + ftGap);
            boolean sel = i == activeFilter;
            Draw.roundedRect(context, fx, ftY, ftW, 25, 5, sel ? 0xFF32687D : 0xFF242D38);
            context.method_27534(field_22793, class_2561.method_43470(FILTERS[i]), fx + ftW / 2, ftY + 8, sel ? 0xFFFFFFFF : 0xFF9EB0BE);
        }
        // Clips the list to the grid so rows partly outside it are cut. The matching call after
        // the loop releases the clip.
        context.method_44379(gvX, gvY, gvX + gvW, gvY + gvH);
        int y = 0;
        for (var entry : visibleEntries()) {
            // y is the offset within the content, and scroll shifts it into screen space.
            int hy = gvY + y - (int) scroll;
            // Only headers that overlap the visible area are drawn, but y still advances so later
            // rows keep their positions.
            if (hy + HEADER_H > gvY && hy < gvY + gvH)
                context.method_27535(field_22793, class_2561.method_43470(entry.getKey() + " §8(" + entry.getValue().size() + ")"), gvX + 2, hy + 6, 0xFF7FB4CC);
            y += HEADER_H;
            for (CosmeticManager.CosmeticInfo info : entry.getValue()) {
                int ry = gvY + y - (int) scroll;
                if (ry + ROW_H > gvY && ry < gvY + gvH) {
                    boolean worn = info.id().equals(equipped.get(info.slot()));
                    boolean picked = selectedCosmetic != null && info.id().equals(selectedCosmetic.id());
                    // Hover also needs the mouse inside the grid vertically, so rows that are
                    // clipped away never highlight.
                    boolean hover = inside(mouseX, mouseY, gvX, ry, gvW - 6, ROW_H - 4) && mouseY >= gvY && mouseY < gvY + gvH;
                    // Picked beats worn, which beats hover, which beats the idle fill.
                    int bg = picked ? 0x5532677E : worn ? 0x224FC3F7 : hover ? 0x24FFFFFF : 0x0AFFFFFF;
                    Draw.roundedRect(context, gvX, ry, gvW - 6, ROW_H - 4, 6, bg);
                    // Kuşanılanın solunda vurgu çubuğu.
                    if (worn || picked) context.method_25294(gvX, ry + 5, gvX + 2, ry + ROW_H - 9, 0xFFF2C14E);
                    // A failure while building or drawing an icon is swallowed, so one bad entry
                    // cannot stop the rest of the list from drawing.
                    try {
                        context.method_51427(CosmeticFeatureRenderer.buildStack(info), gvX + 6, ry + 5);
                    } catch (Throwable ignored) {}
                    // Satın alınmamış öğeler mağaza etiketiyle gösterilir.
                    boolean owned = CosmeticManager.owns(info.id());
                    // Owned items get a check mark when worn; unowned items get a store suffix
                    // instead.
                    String label = owned ? (worn ? "✓ " : "") + info.name() : info.name() + " · Mağaza";
                    context.method_27535(field_22793, class_2561.method_43470(field_22793.method_27523(label, gvW - 63)),
                            gvX + 28, ry + 9, worn ? 0xFFF2C14E : (owned ? 0xFFDCE6EE : 0xFFB6A17A));
                    // Favori yıldızı.
                    context.method_27534(field_22793,
                            class_2561.method_43470(CosmeticManager.favorite(info.id()) ? "★" : "☆"),
                            gvX + gvW - 20, ry + 8, CosmeticManager.favorite(info.id()) ? 0xFFF2C14E : 0xFF8795A2);
                }
                // y advances for every row, drawn or not, matching the walk in cosmeticAt.
                y += ROW_H;
            }
            y += 6;
        }
        context.method_44380();
        // For example, contentH 800 and gvH 352 give maxScroll 448.
        int maxScroll = Math.max(0, contentH - gvH);
        if (maxScroll > 0) {
            int scrollBarX = gvX + gvW - 3;
            context.method_25294(scrollBarX, gvY, scrollBarX + 3, gvY + gvH, 0x30000000);
            // The thumb matches the visible fraction, with a minimum of 20 px: 352×352/800 = 154.
            int thumb = Math.max(20, gvH * gvH / contentH);
            // The maxScroll > 0 guard rules out division by zero here.
            int thumbY = gvY + (int) ((gvH - thumb) * (scroll / maxScroll));
            Draw.roundedRect(context, scrollBarX, thumbY, 3, thumb, 1, 0xAA4FC3F7);
        }
        // Drawn 16 px above the bottom of the left panel.
        if (!status.isEmpty())
            context.method_27535(field_22793, class_2561.method_43470(status), pvX + 16, pvY + pvH - 16, 0xFF9FB8A6);
    }

    /**
     * Oyuncuyu verilen kutuya, sürükleme açıları ve yakınlaştırma ile çizer;
     * varlığın açıları çizimden sonra eski haline getirilir.
     */
    public static void drawPlayer(class_332 context, int left, int top, int right, int bottom,
                            class_1309 entity, float yaw, float pitch, float zoom) {
        float x = (left + right) / 2f;
        float y = (top + bottom) / 2f;
        // base is divided by this value later, so the drawn size follows the box rather than the
        // entity's scale.
        float scale = entity.method_55693();
        // Fits the model to the box's height/2.4 or width/2.8, whichever is smaller, times zoom. A
        // 274×200 box at zoom 1 gives min(83.3, 97.9) = 83.3.
        float base = Math.min((bottom - top) / 2.4f, (right - left) / 2.8f) * zoom;

        context.method_44379(left, top, right, bottom);
        // Six rotation values are saved here because the draw overwrites them; the finally block
        // puts every one back.
        float prevBody = entity.field_6283;
        float prevBodyPrev = entity.field_6220;
        float prevYaw = entity.method_36454();
        float prevPitch = entity.method_36455();
        float prevHeadLast = entity.field_6241;
        float prevHeadPrev = entity.field_6259;

        // All body and head yaw values get the same angle, 180 plus the drag, so body and head
        // turn together. Pitch is zeroed, and the drag pitch is applied through the quaternion
        // instead.
        float yawRot = 180f + yaw;
        entity.field_6283 = yawRot;
        entity.field_6220 = yawRot;
        entity.field_6241 = yawRot;
        entity.field_6259 = yawRot;
        entity.method_36456(yawRot);
        entity.method_36457(0f);

        Quaternionf rot = new Quaternionf().rotateX((float) Math.toRadians(pitch));
        // Rotation by π around Z, combined with the pitch rotation.
        Quaternionf flip = new Quaternionf().rotateZ((float) Math.PI).mul(rot);

        // Half the entity height is rotated by flip and negated, then raised by 0.0625 × scale.
        Vector3f translation = new Vector3f(0, entity.method_17682() / 2f, 0);
        flip.transform(translation);
        translation.negate();
        translation.y += 0.0625f * scale;

        try {
            // finally restores the entity even if drawing throws, and releases the clip set at the
            // start.
            class_490.method_48472(context, x, y, base / scale, translation, flip, rot, entity);
        } finally {
            entity.field_6283 = prevBody;
            entity.field_6220 = prevBodyPrev;
            entity.method_36456(prevYaw);
            entity.method_36457(prevPitch);
            entity.field_6241 = prevHeadLast;
            entity.field_6259 = prevHeadPrev;
            context.method_44380();
        }
    }

    /** Envanter listesinde fare altındaki kozmetik. */
    private CosmeticManager.CosmeticInfo cosmeticAt(double mouseX, double mouseY) {
        // Points outside the grid, including the band the list clip hides, never hit a row.
        if (mouseX < gvX || mouseX >= gvX + gvW || mouseY < gvY || mouseY >= gvY + gvH) return null;
        int y = 0;
        for (var entry : visibleEntries()) {
            // Walks the same layout as render, but only the top ROW_H−4 px of each row counts, so
            // headers and the 4 px gaps return null.
            y += HEADER_H;
            for (CosmeticManager.CosmeticInfo info : entry.getValue()) {
                int ry = gvY + y - (int) scroll;
                if (mouseY >= ry && mouseY < ry + ROW_H - 4) return info;
                y += ROW_H;
            }
            y += 6;
        }
        return null;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Sağ tık: kozmetiğin hizalama ekranını açar.
        if (button == 1 && cosmeticAt(mouseX, mouseY) != null) {
            field_22787.method_1507(new CosmeticAlignScreen(this, cosmeticAt(mouseX, mouseY).id()));
            return true;
        }
        // Any button other than left or right goes to the default handling.
        if (button != 0) return super.method_25402(mouseX, mouseY, button);
        int ftGap = 5, ftW = Math.max(38, (lsW - 24 - ftGap * (FILTERS.length - 1)) / FILTERS.length);
        for (int i = 0; i < FILTERS.length; i++) {
            if (inside(mouseX, mouseY, lsX + 12 + i * (ftW + ftGap), lsY + 42, ftW, 25)) {
                // Both scroll values are reset because the old offset may exceed the new contentH.
                activeFilter = i; scrollTarget = 0; scroll = 0;
                recomputeContentH();
                return true;
            }
        }
        // The clear-all, profile, action and tab rectangles do not overlap, so the order of these
        // checks only matters for the list and preview fallbacks below.
        if (inside(mouseX, mouseY, unX, unY, unW, unH)) {
            status = "Tümü çıkarılıyor…";
            clearAllAsync();
            return true;
        }
        // Profil düğmeleri: sol yarı giyer, sağ yarı kaydeder.
        int profileY = actionY - 56;
        int profileW = (unW - 12) / 3;
        for (int index = 1; index <= 3; index++) {
            int profileX = unX + (index - 1) * (profileW + 6);
            if (inside(mouseX, mouseY, profileX, profileY, profileW, 32)) {
                int profileIndex = index;
                // The right half saves and the left half loads; with 87 px buttons the split is at
                // 43 px.
                boolean save = mouseX >= profileX + profileW / 2;
                // Loading an empty profile uses up the press without doing anything.
                if (!save && !CosmeticManager.profileExists(profileIndex)) return true;
                status = save ? "Profil kaydediliyor…" : "Profil giyiliyor…";
                Thread profileThread = new Thread(() -> {
                    boolean ok = CosmeticManager.profile(profileIndex, save);
                    // After a successful load, the selection is cleared on the client thread,
                    // where render reads it.
                    if (ok && !save) class_310.method_1551().execute(() -> this.selectedCosmetic = null);
                    status = ok ? (save ? "Profil " + profileIndex + " kaydedildi" : "Profil " + profileIndex + " giyildi")
                            : "Profil işlemi başarısız";
                }, "nc-cosmetic-profile");
                // A daemon thread does not keep the JVM alive.
                profileThread.setDaemon(true);
                profileThread.start();
                return true;
            }
        }
        // A press on the action button with nothing selected falls through to the checks below.
        if (inside(mouseX, mouseY, unX, actionY, unW, 28) && selectedCosmetic != null) {
            // If the account is not loaded, only a refresh is requested.
            if (!CosmeticManager.accountLoaded()) {
                CosmeticManager.refreshAccountAsync();
                status = "Hesap yükleniyor";
                return true;
            }
            var info = selectedCosmetic;
            if (!CosmeticManager.owns(info.id())) {
                // Unowned items open the manager's store URI for that id instead of equipping.
                class_156.method_668().method_673(CosmeticManager.storeUri(info.id()));
                status = "Mağaza tarayıcında açıldı";
                return true;
            }
            // This toggles the item: if the selected id is the one worn locally in its slot,
            // equipping null removes it.
            boolean wasEquipped = info.id().equals(CosmeticManager.localEquippedId(info.slot()));
            status = wasEquipped ? "Çıkarılıyor…" : "Kuşanılıyor…";
            equipAsync(info.slot(), wasEquipped ? null : info.id());
            return true;
        }
        var info = cosmeticAt(mouseX, mouseY);
        if (info != null) {
            // The rightmost 32 px of a row is the star column, and a press there toggles the
            // favourite in the background.
            if (mouseX >= gvX + gvW - 32) {
                Thread favThread = new Thread(() -> {
                    status = CosmeticManager.toggleFavorite(info.id())
                            ? (CosmeticManager.favorite(info.id()) ? "Favorilere eklendi" : "Favorilerden çıkarıldı")
                            : "Favoriler güncellenemedi";
                    // The favourites set changes what tab 4 shows, so contentH is recomputed on
                    // the client thread.
                    class_310.method_1551().execute(this::recomputeContentH);
                }, "nc-cosmetic-favorite");
                favThread.setDaemon(true);
                favThread.start();
                return true;
            }
            // Pressing the picked row again deselects it.
            selectedCosmetic = selectedCosmetic != null && selectedCosmetic.id().equals(info.id()) ? null : info;
            status = selectedCosmetic == null ? "" : "Önizleme · " + info.name();
            return true;
        }
        // Checked last so the buttons inside the left panel take priority over starting a rotation
        // drag.
        if (inside(mouseX, mouseY, pvX, pvY, pvW, pvH)) { dragging = true; return true; }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double offsetX, double offsetY) {
        if (dragging && button == 0) {
            // The yaw offset is unbounded, while pitch is clamped to ±65°.
            yawDrag -= (float) offsetX;
            pitchDrag = Math.max(-65f, Math.min(65f, pitchDrag - (float) offsetY));
            return true;
        }
        return super.method_25403(mouseX, mouseY, button, offsetX, offsetY);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (button == 0 && dragging) { dragging = false; return true; }
        return super.method_25406(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        // Same preview box as render.
        int px = pvX + 24, py = pvY + 50, pw = pvX + pvW - 24 - px, ph = (actionY - 75) - py;
        if (inside(mouseX, mouseY, px, py, pw, ph)) {
            // Each wheel notch changes zoom by 0.1 within the clamp.
            previewZoom = Math.max(0.65f, Math.min(1.8f, previewZoom + (float) vertical * 0.1f));
            return true;
        }
        if (mouseX >= gvX && mouseX < gvX + gvW && mouseY >= gvY && mouseY < gvY + gvH) {
            // Each notch moves the target 42 px (ROW_H × 1.4), clamped to [0, contentH−gvH];
            // render eases scroll toward it.
            scrollTarget = (float) Math.max(0, Math.min(Math.max(0, contentH - gvH), scrollTarget - vertical * ROW_H * 1.4));
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontal, vertical);
    }

    private void equipAsync(CosmeticManager.Slot slot, String cosmeticId) {
        // A null id means removal, which picks the removal message on success.
        Thread thread = new Thread(() -> status = CosmeticManager.equip(slot, cosmeticId)
                ? (cosmeticId == null ? "Çıkarıldı" : "Giyildi") : "İşlem başarısız, tekrar dene",
                "nc-cosmetic-equip");
        thread.setDaemon(true);
        thread.start();
    }

    private void clearAllAsync() {
        // The outcome is reported only through status.
        Thread thread = new Thread(() -> status = CosmeticManager.clearAll()
                ? "Tümü çıkarıldı" : "İşlem başarısız, tekrar dene", "nc-cosmetic-clear");
        thread.setDaemon(true);
        thread.start();
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int w, int h) {
        // Half-open test: the right and bottom edges fall outside the rectangle.
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    @Override
    public void method_25419() {
        // Closing returns to the parent screen instead of closing to the game.
        field_22787.method_1507(parent);
    }
}
