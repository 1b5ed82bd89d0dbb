/*
 * Provides an editor for per-cosmetic offset, scale and rotation. The left panel renders the
 * player wearing only the selected cosmetic; mouse drag rotates that preview and the wheel zooms
 * it. The right panel holds filter tabs, previous/next navigation, seven rows of −/+ buttons, and
 * reset/back buttons. The catalogue from `CosmeticManager.catalogByType` is flattened into `all`,
 * `visible` is the filtered subset, and `index` points into `visible`. Each −/+ press writes a new
 * `CosmeticAlignment.Adjustment` straight away, and `status` reports whether it stored. Layout
 * fields are computed in `method_25426` and shared by drawing and hit testing, so both must use
 * the same rectangles.
 */
package net.melretro.noiseproof.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.melretro.noiseproof.cosmetic.CosmeticAlignment;
import net.melretro.noiseproof.cosmetic.CosmeticManager;

public class CosmeticAlignScreen extends class_437 {
    /**
     * Tab position equals the value returned by `filterFor`; tab 0 shows everything.
     */
    private static final String[] FILTERS = {"T\u00fcm\u00fc", "Ba\u015fl\u0131k", "Kanat", "S\u0131rt"};
    /**
     * Row order must match the `switch` cases in both the draw method and `adjust`: rows 0 to 2
     * are offsets, row 3 is scale and rows 4 to 6 are rotations.
     */
    private static final String[] ROWS = {"X", "Y", "Z", "Boyut", "E\u011fim X", "Y\u00f6n Y", "E\u011fim Z"};
    private final class_437 parent;
    private final String initialId;
    /**
     * Both lists start empty; `reloadItems` treats an empty `visible` as the first load.
     */
    private List<CosmeticManager.CosmeticInfo> all = List.of();
    private List<CosmeticManager.CosmeticInfo> visible = List.of();
    private int filter, index, leftX, leftY, leftW, panelH, rightX, rightW, rowY, rowH;
    /**
     * Preview pitch is kept within ±65 and zoom within 0.65 to 1.8.
     */
    private float previewYaw, previewPitch, previewZoom = 1f;
    private boolean dragging;
    private String status = "De\u011fi\u015fiklikler otomatik kaydedilir";

    public CosmeticAlignScreen(class_437 parent, String initialId) {
        super(class_2561.method_43470("Kozmetik Hizalama"));
        this.parent = parent;
        this.initialId = initialId;
    }

    @Override protected void method_57734() {}
    @Override protected void method_25426() {
        int m = 16;
        leftX = m;
        leftY = m;
        panelH = field_22790 - m * 2;
        // The right panel takes 42% of the width, clamped to 250 to 310; for example, width 854
        // gives 359, which clamps to 310, and width 600 gives 252.
        rightW = Math.max(250, Math.min(310, Math.round(field_22789 * 0.42f)));
        rightX = field_22789 - m - rightW;
        leftW = rightX - leftX - m;
        rowY = leftY + 106;
        // Rows share the panel height left after 160 px of other content, clamped to 22 to 29; for
        // example, height 480 gives panelH 448, then 288 / 7 = 41, which clamps to 29.
        rowH = Math.max(22, Math.min(29, (panelH - 160) / ROWS.length));
        reloadItems();
    }

    private void reloadItems() {
        List<CosmeticManager.CosmeticInfo> loaded = new ArrayList<>();
        // Entries keep the iteration order of the map returned by the manager.
        for (var entry : CosmeticManager.catalogByType().entrySet()) loaded.addAll(entry.getValue());
        all = loaded;
        // The filter tab is moved to match initialId only on the first load. Later reloads keep
        // the current tab and the current selection.
        if (initialId != null && visible.isEmpty()) {
            // Open on the filter tab that contains the requested cosmetic.
            for (var info : all) if (initialId.equals(info.id())) {
                filter = filterFor(info.slot());
                break;
            }
            selectFilter(filter, initialId);
        } else selectFilter(filter, selected() != null ? selected().id() : initialId);
    }

    private void selectFilter(int value, String preferredId) {
        filter = value;
        // Value 0 accepts every entry, so slots that `filterFor` maps to 0 appear only under the
        // first tab.
        visible = all.stream().filter(info -> value == 0 || filterFor(info.slot()) == value).toList();
        // When `preferredId` is null or absent from the new list, selection falls back to the
        // first item.
        index = 0;
        if (preferredId != null) for (int idx = 0; idx < visible.size(); idx++) if (preferredId.equals(visible.get(idx).id())) {
            index = idx;
            break;
        }
    }

    private static int filterFor(CosmeticManager.Slot slot) {
        return switch (slot) {
            case HEAD, HALO -> 1;
            case WINGS -> 2;
            case BACK -> 3;
            // Any slot not named above maps to tab 0.
            default -> 0;
        };
    }
    private CosmeticManager.CosmeticInfo selected() {
        // The clamp guards against an `index` left over from a longer list; an empty list yields
        // null.
        return visible.isEmpty() ? null : visible.get(Math.max(0, Math.min(index, visible.size() - 1)));
    }

    @Override public void method_25394(class_332 graphics, int mx, int my, float delta) {
        method_25420(graphics, mx, my, delta);
        graphics.method_25294(0, 0, field_22789, field_22790, 0x77000000);
        // The catalogue may be empty when the screen opens; loading is retried on each frame until
        // the manager reports ready and items arrive.
        if (all.isEmpty() && CosmeticManager.ready()) reloadItems();
        var info = selected();
        drawPanel(graphics, leftX, leftY, leftW, panelH, 0xFF4FC3F7);
        drawPanel(graphics, rightX, leftY, rightW, panelH, 0xFFE7C978);
        graphics.method_27535(field_22793, class_2561.method_43470("Hizalama"), leftX + 16, leftY + 16, 0xFFEFF5F8);
        graphics.method_27535(field_22793, class_2561.method_43470(info == null ? "Katalog y\u00fckleniyor" : field_22793.method_27523(info.name(), leftW - 32)), leftX + 16, leftY + 34, 0xFFE7C978);
        int px = leftX + 16, py = leftY + 57, pr = leftX + leftW - 16, pb = leftY + panelH - 35;
        Draw.roundedRect(graphics, px, py, pr - px, pb - py, 7, 0xFF090E16);
        var minecraft = class_310.method_1551();
        if (info != null && minecraft.field_1724 != null && pr > px && pb > py) {
            // The isolated preview is set only around `drawPlayer`; the `finally` block clears it
            // even if drawing throws.
            CosmeticManager.setIsolatedPreview(info.id());
            try {
                CosmeticScreen.drawPlayer(graphics, px, py, pr, pb, minecraft.field_1724, previewYaw, previewPitch, previewZoom);
            } finally {
                CosmeticManager.setPreview(null);
            }
        }
        graphics.method_27534(field_22793, class_2561.method_43470("S\u00fcr\u00fckle \u00b7 Tekerlek"), leftX + leftW / 2, leftY + panelH - 25, 0xFF8EA4B1);

        graphics.method_27535(field_22793, class_2561.method_43470("Kozmetik konumu"), rightX + 14, leftY + 15, 0xFFEFF5F8);
        graphics.method_27535(field_22793, class_2561.method_43470(CosmeticAlignment.editedCount() + " ayar"), rightX + rightW - 50, leftY + 15, 0xFFE7C978);
        int tabY = leftY + 37;
        // Tabs split the panel width evenly; with rightW 310 each slot is 282 / 4 = 70 px, drawn
        // 66 px wide, leaving a 4 px gap.
        int tabW = (rightW - 28) / FILTERS.length;
        for (int idx = 0; idx < FILTERS.length; idx++) {
            int tx = rightX + 12 + idx * tabW;
            Draw.roundedRect(graphics, tx, tabY, tabW - 4, 20, 4, idx == filter ? 0xFF326A7E : 0xFF24313C);
            graphics.method_27534(field_22793, class_2561.method_43470(FILTERS[idx]), tx + (tabW - 4) / 2, tabY + 6, idx == filter ? 0xFFFFFFFF : 0xFFAAB8C2);
        }
        int navY = leftY + 64;
        drawButton(graphics, rightX + 12, navY, 27, 31, "<", mx, my);
        drawButton(graphics, rightX + rightW - 39, navY, 27, 31, ">", mx, my);
        // The counter is shown 1-based, for example "3 / 12".
        String counter = info == null ? "0 / 0" : (index + 1) + " / " + visible.size();
        graphics.method_27534(field_22793, class_2561.method_43470(counter), rightX + rightW / 2, navY + 2, 0xFFE7C978);
        graphics.method_27534(field_22793, class_2561.method_43470(info == null ? "Kozmetik yok" : field_22793.method_27523(info.name(), rightW - 92)), rightX + rightW / 2, navY + 16, 0xFFD4E3E9);

        // Without a selection the rows show default values, so the layout still renders.
        var tuning = info == null ? CosmeticAlignment.Adjustment.DEFAULT : CosmeticAlignment.get(info.id());
        for (int row = 0; row < ROWS.length; row++) {
            int ry = rowY + row * rowH;
            Draw.roundedRect(graphics, rightX + 12, ry, rightW - 24, rowH - 3, 4, row % 2 == 0 ? 0xFF1D2A35 : 0xFF192631);
            graphics.method_27535(field_22793, class_2561.method_43470(ROWS[row]), rightX + 20, ry + 7, 0xFFBDCFD8);
            drawButton(graphics, rightX + 88, ry + 2, 23, rowH - 7, "\u2212", mx, my);
            drawButton(graphics, rightX + rightW - 47, ry + 2, 23, rowH - 7, "+", mx, my);
            String value = switch (row) {
                case 0 -> formatted(tuning.x());
                case 1 -> formatted(tuning.y());
                case 2 -> formatted(tuning.z());
                case 3 -> String.format(Locale.ROOT, "%.2fx", tuning.scale());
                case 4 -> formatted(tuning.pitch()) + "\u00b0";
                case 5 -> formatted(tuning.yaw()) + "\u00b0";
                default -> formatted(tuning.roll()) + "\u00b0";
            };
            graphics.method_27534(field_22793, class_2561.method_43470(value), rightX + rightW / 2 + 13, ry + 7, 0xFFE8D293);
        }
        int buttonY = leftY + panelH - 47;
        int smallW = (rightW - 30) / 2;
        drawButton(graphics, rightX + 12, buttonY, smallW, 24, "S\u0131f\u0131rla", mx, my);
        drawButton(graphics, rightX + 18 + smallW, buttonY, smallW, 24, "Geri", mx, my);
        graphics.method_27534(field_22793, class_2561.method_43470(status), rightX + rightW / 2, leftY + panelH - 15, 0xFF9DB7AA);
    }

    private void drawPanel(class_332 graphics, int x, int y, int w, int h, int accent) {
        Draw.dropShadow(graphics, x, y, w, h, 8, 7, 160);
        Draw.roundedRect(graphics, x, y, w, h, 8, 0xFF121C26);
        graphics.method_25294(x + 12, y, x + w - 12, y + 2, accent);
    }
    private void drawButton(class_332 graphics, int x, int y, int w, int h, String label, int mx, int my) {
        Draw.roundedRect(graphics, x, y, w, h, 4, inside(mx, my, x, y, w, h) ? 0xFF3E7488 : 0xFF274757);
        graphics.method_27534(field_22793, class_2561.method_43470(label), x + w / 2, y + (h - 8) / 2, 0xFFEFF5F8);
    }
    /**
     * The `+` flag always prints a sign, so 0.5 shows as "+0.50" and -1 as "-1.00".
     */
    private static String formatted(float value) { return String.format(Locale.ROOT, "%+.2f", value); }

    @Override public boolean method_25402(double mx, double my, int button) {
        if (button != 0) return super.method_25402(mx, my, button);
        int tabY = leftY + 37;
        int tabW = (rightW - 28) / FILTERS.length;
        // Tab rectangles repeat the drawing arithmetic; keep the two in step.
        for (int idx = 0; idx < FILTERS.length; idx++) if (inside(mx, my, rightX + 12 + idx * tabW, tabY, tabW - 4, 20)) {
            var current = selected();
            // Switching tabs keeps the selected cosmetic if the new tab contains it.
            selectFilter(idx, current == null ? null : current.id());
            return true;
        }
        int navY = leftY + 64;
        // Navigation wraps around: pressing `<` at index 0 moves to the last item, and `>` at the
        // last item returns to 0.
        if (inside(mx, my, rightX + 12, navY, 27, 31)) { if (!visible.isEmpty()) index = (index - 1 + visible.size()) % visible.size(); return true; }
        if (inside(mx, my, rightX + rightW - 39, navY, 27, 31)) { if (!visible.isEmpty()) index = (index + 1) % visible.size(); return true; }
        var info = selected();
        if (info != null) for (int row = 0; row < ROWS.length; row++) {
            // The +2 matches the `ry + 2` used when the row buttons are drawn.
            int oy = rowY + row * rowH + 2;
            int direction = inside(mx, my, rightX + 88, oy, 23, rowH - 7) ? -1 :
                    inside(mx, my, rightX + rightW - 47, oy, 23, rowH - 7) ? 1 : 0;
            if (direction != 0) {
                adjust(info.id(), row, direction);
                return true;
            }
        }
        int bottom = leftY + panelH - 47;
        int smallW = (rightW - 30) / 2;
        // Reset needs a selection; the status text reflects whether `CosmeticAlignment.reset`
        // succeeded.
        if (inside(mx, my, rightX + 12, bottom, smallW, 24) && info != null) { status = CosmeticAlignment.reset(info.id()) ? "S\u0131f\u0131rland\u0131" : "Kay\u0131t ba\u015far\u0131s\u0131z"; return true; }
        if (inside(mx, my, rightX + 18 + smallW, bottom, smallW, 24)) { method_25419(); return true; }
        int px = leftX + 16, py = leftY + 57;
        // A press inside the preview area starts a rotation drag that lasts until release.
        if (inside(mx, my, px, py, leftX + leftW - 16 - px, leftY + panelH - 35 - py)) { dragging = true; return true; }
        return super.method_25402(mx, my, button);
    }

    // Step is scaled by Ctrl (x4) or Shift (x0.25); scale rows use 0.05, rotation rows 5 degrees.
    private void adjust(String id, int row, int direction) {
        // Both factors multiply: Ctrl on a rotation row steps 4 × 5 = 20 degrees, and Shift on the
        // scale row steps 0.25 × 0.05 = 0.0125. When both modifier checks are true, the ×4 factor
        // wins because it is tested first.
        float steppedAmount = direction * (method_25441() ? 4f : method_25442() ? .25f : 1f) * (row == 3 ? .05f : row >= 4 ? 5f : 1f);
        var tuning = CosmeticAlignment.get(id);
        // Each case copies every field and changes only the one for its row; values are not
        // clamped here.
        var updated = switch (row) {
            case 0 -> new CosmeticAlignment.Adjustment(tuning.x() + steppedAmount, tuning.y(), tuning.z(), tuning.scale(), tuning.pitch(), tuning.yaw(), tuning.roll());
            case 1 -> new CosmeticAlignment.Adjustment(tuning.x(), tuning.y() + steppedAmount, tuning.z(), tuning.scale(), tuning.pitch(), tuning.yaw(), tuning.roll());
            case 2 -> new CosmeticAlignment.Adjustment(tuning.x(), tuning.y(), tuning.z() + steppedAmount, tuning.scale(), tuning.pitch(), tuning.yaw(), tuning.roll());
            case 3 -> new CosmeticAlignment.Adjustment(tuning.x(), tuning.y(), tuning.z(), tuning.scale() + steppedAmount, tuning.pitch(), tuning.yaw(), tuning.roll());
            case 4 -> new CosmeticAlignment.Adjustment(tuning.x(), tuning.y(), tuning.z(), tuning.scale(), tuning.pitch() + steppedAmount, tuning.yaw(), tuning.roll());
            case 5 -> new CosmeticAlignment.Adjustment(tuning.x(), tuning.y(), tuning.z(), tuning.scale(), tuning.pitch(), tuning.yaw() + steppedAmount, tuning.roll());
            default -> new CosmeticAlignment.Adjustment(tuning.x(), tuning.y(), tuning.z(), tuning.scale(), tuning.pitch(), tuning.yaw(), tuning.roll() + steppedAmount);
        };
        status = CosmeticAlignment.set(id, updated) ? "Kaydedildi" : "Kay\u0131t ba\u015far\u0131s\u0131z";
    }

    @Override public boolean method_25403(double mx, double my, int button, double dx, double dy) {
        // Yaw accumulates without bounds, while pitch is clamped to ±65 degrees.
        if (button == 0 && dragging) { previewYaw -= (float) dx; previewPitch = Math.max(-65, Math.min(65, previewPitch - (float) dy)); return true; }
        return super.method_25403(mx, my, button, dx, dy);
    }
    @Override public boolean method_25406(double mx, double my, int button) {
        if (button == 0 && dragging) { dragging = false; return true; }
        return super.method_25406(mx, my, button);
    }
    @Override public boolean method_25401(double mx, double my, double horizontal, double vertical) {
        int px = leftX + 16, py = leftY + 57;
        // Each wheel notch changes zoom by 0.1 within 0.65 to 1.8, and only while the pointer is
        // over the preview.
        if (inside(mx, my, px, py, leftX + leftW - 16 - px, leftY + panelH - 35 - py)) { previewZoom = Math.max(.65f, Math.min(1.8f, previewZoom + (float) vertical * .1f)); return true; }
        return super.method_25401(mx, my, horizontal, vertical);
    }
    private static boolean inside(double x, double y, int rx, int ry, int rw, int rh) { return x >= rx && x < rx + rw && y >= ry && y < ry + rh; }
    /**
     * Clears any preview before returning to the parent screen.
     */
    @Override public void method_25419() { CosmeticManager.setPreview(null); field_22787.method_1507(parent); }
}
