/*
 * Draws a settings panel that lists registry entries, filtered by a category and by the search
 * text, beside a detail pane that shows the selected entry's settings under group headers. It also
 * handles clicks, drags, scrolling and keys for that panel. method_25426 works out every rectangle
 * from the window size, and when the panel is under 610 pixels wide the list and the detail pane
 * take turns as pages. Each frame the render code rebuilds hits and hoverHelp, and the click and
 * drag handlers read those hits, so input always acts on the layout drawn last. The editor, the
 * category grid and the choice popup each hold modal state that input checks before anything else,
 * and every change is written out with NoiseHud.save.
 */
package net.melretro.noiseproof.screen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.melretro.noiseproof.hud.NoiseHud;
import net.melretro.noiseproof.settings.ModRegistry;
import net.melretro.noiseproof.settings.Setting;

import org.lwjgl.glfw.GLFW;

/**
 * Drawing and click code each repeat the same geometry, such as offsets, row heights and button
 * sizes, so any change to a rectangle must be made in both places.
 */
public final class ModSettingsScreen extends class_437 {
    private static final int BG = 0xFF111923;
    private static final int PANEL = 0xFF18232E;
    private static final int ROW = 0xFF20303B;
    private static final int MUTED = 0xFF93A9B6;
    private static final int WHITE = 0xFFE9F3F7;
    private static final int ACCENT = 0xFF53C3DD;
    /**
     * filtered treats the first entry as matching every entry. The narrow popup lays these out two
     * per row, and its click code accepts only four rows, so these eight labels fill it exactly.
     */
    private static final List<String> CATEGORIES = List.of(
            "Tümü", "HUD", "PvP", "Görsel", "Dünya", "Performans", "Erişilebilirlik", "Sunucu");
    /**
     * Shown again by method_25419 when this panel closes.
     */
    private final class_437 parent;
    /**
     * Cleared and refilled by renderDetail on every frame with the visible part of each drawn
     * setting row; clicks and drags look settings up here.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Keyed only by group name, so collapsing a group applies to every entry that uses that name;
     * a missing key means expanded.
     */
    private final Map<String, Boolean> collapsed = new HashMap<>();
    private class_342 search;
    /**
     * Becomes null when the filter leaves nothing visible; renderDetail then draws nothing and the
     * detail click code is skipped.
     */
    private ModRegistry.Entry selected;
    private String category = "Tümü";
    /**
     * Reset at the start of each frame and set by whichever row is hovered; the footer shows it in
     * place of the default hint.
     */
    private String hoverHelp = "";
    /**
     * Holds the last search text so that method_25426, when it runs again and builds a new field,
     * can refill that field; filtered reads the field itself.
     */
    private String query = "";

    /**
     * Outer panel rectangle, inset 7 pixels from each window edge.
     */
    private int x;
    private int y;
    private int w;
    private int h;
    /**
     * Entry list rectangle; in narrow mode it spans the panel width.
     */
    private int listX;
    private int listW;
    private int listY;
    private int listH;
    /**
     * Detail pane rectangle; in narrow mode it covers most of the panel, since only one page shows
     * at a time.
     */
    private int detailX;
    private int detailW;
    private int detailY;
    private int detailH;
    /**
     * Pixel offsets, clamped against listMax and detailMax, which come from the last drawn frame.
     */
    private int listScroll;
    private int detailScroll;
    private int listMax;
    private int detailMax;
    /**
     * narrow is set from the panel width; detailPage only matters when narrow is true and picks
     * which page shows.
     */
    private boolean narrow;
    private boolean detailPage;
    private boolean categoryPopup;

    /**
     * Setting being dragged, from a press on its slider until the mouse is released.
     */
    private Setting<?> slider;
    private Setting<?> choicePopup;
    private Setting<?> editing;
    /**
     * For a RANGE drag, true when the high end moves; chosen once at press time.
     */
    private boolean rangeHigh;
    private String editValue = "";
    /**
     * popupY can be moved by renderChoices to keep the popup inside the panel, and the click
     * handler reads the moved value.
     */
    private int popupX;
    private int popupY;
    private int popupW;
    /**
     * Index of the first choice shown; the scroll handler caps it at size minus 5.
     */
    private int popupScroll;

    public ModSettingsScreen(class_437 parent) {
        super(class_2561.method_43470("MelreTro Mod Ayarları"));
        this.parent = parent;
        // List.getFirst throws on an empty list, so the registry must hold at least one entry when
        // this panel is built.
        this.selected = ModRegistry.entries().getFirst();
    }

    protected void method_57734() {}

    @Override
    protected void method_25426() {
        x = 7;
        y = 7;
        w = field_22789 - 14;
        h = field_22790 - 14;
        narrow = w < 610;
        listX = x + (narrow ? 12 : 115);
        listW = narrow ? w - 24 : Math.max(140, Math.min(195, w / 4));
        listY = y + (narrow ? 78 : 63);
        listH = Math.max(35, h - (narrow ? 125 : 110));
        detailX = narrow ? x + 12 : listX + listW + 8;
        detailW = narrow ? w - 24 : x + w - 12 - detailX;
        detailY = narrow ? y + 33 : listY;
        detailH = narrow ? h - 72 : listH;
        search = new class_342(field_22793, x + 12, y + 34, w - 24, 18, class_2561.method_43470("Mod veya ayar ara"));
        search.method_1880(80);
        search.method_47404(class_2561.method_43470("Mod veya ayar ara • Ctrl+F"));
        // A change in the text resets both scroll offsets, and moves the selection to the first
        // visible entry if the old one was filtered out.
        search.method_1863(text -> {
            query = text;
            detailScroll = 0;
            listScroll = 0;
            List<ModRegistry.Entry> visible = filtered();
            if (!visible.contains(selected)) selected = visible.isEmpty() ? null : visible.getFirst();
        });
        search.method_1852(query);
        method_37063(search);
    }

    /**
     * An entry passes when the category is the catch-all label, equals the entry's category, or is
     * one of its tags, and ModRegistry.matches accepts the search text. Registry order is kept,
     * and the text is empty until the field exists.
     */
    private List<ModRegistry.Entry> filtered() {
        String value = search == null ? "" : search.method_1882();
        List<ModRegistry.Entry> out = new ArrayList<>();
        for (ModRegistry.Entry entry : ModRegistry.entries()) {
            if ((category.equals("Tümü") || category.equals(entry.category) ||
                    entry.tags.contains(category))
                    && ModRegistry.matches(entry, value)) {
                out.add(entry);
            }
        }
        return out;
    }

    /**
     * In wide mode both the list and the detail pane show; in narrow mode exactly one of them
     * does.
     */
    private boolean listVisible() {
        return !narrow || !detailPage;
    }

    private boolean detailVisible() {
        return !narrow || detailPage;
    }

    private boolean compactDetail() {
        return narrow && detailPage;
    }

    /**
     * The 43-pixel offset leaves room for the name and category labels, which the compact page
     * leaves out.
     */
    private int detailTop() {
        return detailY + (compactDetail() ? 6 : 43);
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        method_25420(graphics, mouseX, mouseY, delta);
        graphics.method_25294(0, 0, field_22789, field_22790, 0xAA000000);
        Draw.dropShadow(graphics, x, y, w, h, 8, 6, 0x78);
        Draw.roundedRect(graphics, x, y, w, h, 8, BG);
        graphics.method_25294(x + 11, y, x + w - 11, y + 2, ACCENT);
        // Set every frame, because compactDetail changes whenever the page changes.
        search.field_22764 = !compactDetail();
        if (compactDetail()) {
            label(graphics, "‹ Geri", x + 12, y + 12, ACCENT);
            label(graphics, selected == null ? "" : field_22793.method_27523(selected.name, w - 150),
                    x + 70, y + 12, WHITE);
        } else {
            label(graphics, "MELRETRO / MOD AYARLARI", x + 12, y + 12, WHITE);
            label(graphics, "×", x + w - 19, y + 12, MUTED);
        }
        // The click handler uses the same condition and the same button positions (x + w - 110 +
        // (p - 1) * 27), so the two must change together.
        if (!compactDetail() && w >= 320) {
            label(graphics, "Profil", x + w - 148, y + 13, MUTED);
            for (int p = 1; p <= 3; p++) {
                int profileX = x + w - 110 + (p - 1) * 27;
                Draw.roundedRect(graphics, profileX, y + 8, 23, 18, 3,
                        NoiseHud.activeProfile() == p ? 0xFF2C806F : 0xFF2B3B48);
                graphics.method_27534(field_22793, class_2561.method_43470(Integer.toString(p)),
                        profileX + 11, y + 13, WHITE);
            }
        }

        // Both are reset before the panels draw because renderList, renderDetail and renderSetting
        // fill them in; the footer reads hoverHelp afterwards.
        hoverHelp = "";
        hits.clear();
        // The narrow list page swaps the side column for a dropdown bar 23 pixels above the list.
        if (narrow) {
            if (!detailPage) {
                Draw.roundedRect(graphics, x + 12, listY - 23, w - 24, 17, 3, 0xFF2C4653);
                label(graphics, "Kategori: " + category + " ▾", x + 20, listY - 18, WHITE);
            }
        } else renderCategories(graphics, mouseX, mouseY);
        if (listVisible()) renderList(graphics, mouseX, mouseY);
        if (detailVisible()) renderDetail(graphics, mouseX, mouseY);

        // Same rectangle as the click test that opens HudEditorScreen.
        int buttonW = Math.min(118, w - 24);
        Draw.roundedRect(graphics, x + 12, y + h - 38, buttonW, 22, 4, 0xFF285C70);
        graphics.method_27534(field_22793, class_2561.method_43470("HUD Düzeni"), x + 12 + buttonW / 2, y + h - 31, WHITE);
        String help = hoverHelp.isEmpty()
                ? "Sol tık: düzenle • Sağ tık: değer gir • ESC: kaydet" : hoverHelp;
        int helpX = x + (narrow ? 140 : 145);
        label(graphics, field_22793.method_27523(help, Math.max(10, x + w - 12 - helpX)), helpX, y + h - 30, MUTED);

        // The popups draw last, in this order, so the text editor lies above the choice and
        // category popups.
        if (choicePopup != null) renderChoices(graphics, mouseX, mouseY);
        if (categoryPopup) renderCategoryPopup(graphics);
        if (editing != null) renderEditor(graphics);
        // Only the search field: Screen.render would draw the background again over the panel.
        search.method_25394(graphics, mouseX, mouseY, delta);
    }

    /**
     * Buttons are 24 pixels tall and step 29 pixels down from listY; the wide-mode click loop
     * steps the same way.
     */
    private void renderCategories(class_332 graphics, int mouseX, int mouseY) {
        int buttonY = listY;
        for (String label : CATEGORIES) {
            boolean active = label.equals(category);
            Draw.roundedRect(graphics, x + 12, buttonY, 96, 24, 4,
                    active ? 0xFF285C70 : in(mouseX, mouseY, x + 12, buttonY, 96, 24)
                    ? 0xFF273E4B : PANEL);
            label(graphics, field_22793.method_27523(label, 84), x + 20, buttonY + 8,
                    active ? WHITE : MUTED);
            buttonY += 29;
        }
    }

    /**
     * Entry i goes in column i % 2, row i / 2. For example, index 5 sits in column 1, row 2, at
     * popupTop + 44, and its left edge is at popupLeft + 4 + (popupWidth - 8) / 2.
     */
    private void renderCategoryPopup(class_332 graphics) {
        int popupLeft = x + 12;
        int popupTop = listY - 3;
        int popupWidth = w - 24;
        graphics.method_51448().method_22903();
        graphics.method_51448().method_46416(0.0F, 0.0F, 400.0F);
        Draw.dropShadow(graphics, popupLeft, popupTop, popupWidth, 88, 5, 4, 0x64);
        Draw.roundedRect(graphics, popupLeft, popupTop, popupWidth, 88, 4, 0xFF101A23);
        for (int i = 0; i < CATEGORIES.size(); i++) {
            int column = i % 2;
            int row = i / 2;
            int itemX = popupLeft + 4 + column * (popupWidth - 8) / 2;
            int itemY = popupTop + 4 + row * 20;
            Draw.roundedRect(graphics, itemX, itemY, (popupWidth - 12) / 2, 18, 3,
                    CATEGORIES.get(i).equals(category) ? 0xFF285C70 : ROW);
            label(graphics, field_22793.method_27523(CATEGORIES.get(i), (popupWidth - 28) / 2),
                    itemX + 6, itemY + 5, WHITE);
        }
        graphics.method_51448().method_22909();
    }

    /**
     * Rows are 43 pixels tall with a 4-pixel gap, so they step 47 pixels. With 10 entries and
     * listH 356, listMax = 10 * 47 + 10 - 356 = 124.
     */
    private void renderList(class_332 graphics, int mouseX, int mouseY) {
        List<ModRegistry.Entry> entries = filtered();
        Draw.roundedRect(graphics, listX, listY, listW, listH, 5, PANEL);
        listMax = Math.max(0, entries.size() * 47 + 10 - listH);
        listScroll = Math.max(0, Math.min(listMax, listScroll));
        graphics.method_44379(listX, listY, listX + listW, listY + listH);
        for (int i = 0; i < entries.size(); i++) {
            ModRegistry.Entry entry = entries.get(i);
            int rowY = listY + 5 + i * 47 - listScroll;
            // Rows wholly outside the list rectangle are skipped, so long lists draw only what can
            // be seen.
            if (rowY + 43 < listY || rowY > listY + listH) continue;
            boolean hot = in(mouseX, mouseY, listX + 4, rowY, listW - 8, 43);
            Draw.roundedRect(graphics, listX + 4, rowY, listW - 8, 43, 4,
                    selected == entry ? 0xFF284D5D : hot ? 0xFF304451 : ROW);
            label(graphics, field_22793.method_27523(entry.name, listW - 58), listX + 12, rowY + 7, WHITE);
            label(graphics, field_22793.method_27523(entry.description, listW - 24), listX + 12, rowY + 25, MUTED);
            // The click handler treats the whole right 40 pixels of a row as this toggle, a wider
            // area than the pill that is drawn.
            if (entry.hasToggle()) {
                int toggleX = listX + listW - 32;
                Draw.roundedRect(graphics, toggleX, rowY + 9, 20, 12, 6, entry.enabled() ? 0xFF3FA889 : 0xFF52616D);
                graphics.method_25294(toggleX + (entry.enabled() ? 10 : 2), rowY + 11,
                        toggleX + (entry.enabled() ? 18 : 10), rowY + 19, WHITE);
            }
            if (hot) hoverHelp = entry.description;
        }
        graphics.method_44380();
        // Drawn after the clip ends, so the message is not cut off.
        if (entries.isEmpty()) {
            graphics.method_27534(field_22793, class_2561.method_43470("Sonuç yok"), listX + listW / 2, listY + 20, MUTED);
        }
    }

    private void renderDetail(class_332 graphics, int mouseX, int mouseY) {
        if (selected == null) return;
        Draw.roundedRect(graphics, detailX, detailY, detailW, detailH, 5, PANEL);
        if (!compactDetail()) {
            label(graphics, field_22793.method_27523(selected.name, detailW - 76), detailX + 11, detailY + 10, WHITE);
            label(graphics, selected.category, detailX + 11, detailY + 26, ACCENT);
        }
        // The click handler computes this same position to test for a toggle click.
        if (selected.hasToggle()) {
            int toggleX = compactDetail() ? x + w - 57 : detailX + detailW - 55;
            int toggleY = compactDetail() ? y + 7 : detailY + 8;
            Draw.roundedRect(graphics, toggleX, toggleY, 44, 20, 4,
                    selected.enabled() ? 0xFF2C806F : 0xFF584550);
            graphics.method_27534(field_22793, class_2561.method_43470(selected.enabled() ? "Açık" : "Kapalı"),
                    toggleX + 22, toggleY + 6, WHITE);
        }
        int top = detailTop();
        int bottom = detailY + detailH - 7;
        int row = top - detailScroll;
        String activeGroup = null;
        // If the search text appears in the module's name or description, every setting of the
        // module stays listed instead of only the matching ones.
        String q = search.method_1882().trim();
        boolean matchingModule = ModRegistry.normalized(selected.name + " " + selected.description)
                .contains(ModRegistry.normalized(q));
        graphics.method_44379(detailX + 3, top, detailX + detailW - 3, bottom);
        for (Setting<?> setting : selected.settings) {
            // The on/off setting is shown as the header toggle, so it gets no row.
            if (setting.id.equals("enabled")) continue;
            // Hidden settings appear only while a search is active.
            if (!setting.visible() && q.isEmpty()) continue;
            if (!q.isEmpty() && !matchingModule && !settingMatches(setting, q)) continue;
            // A header is drawn each time the group changes, so settings of one group must be
            // adjacent in selected.settings, or the header repeats. Each header takes 25 pixels.
            if (!setting.group.equals(activeGroup)) {
                activeGroup = setting.group;
                if (row + 20 >= top && row < bottom) {
                    label(graphics, (collapsed.getOrDefault(activeGroup, false) ? "▸ " : "▾ ") +
                            activeGroup, detailX + 12, row + 5, ACCENT);
                    graphics.method_25294(detailX + 10, row + 19, detailX + detailW - 10, row + 20, 0xFF304958);
                }
                row += 25;
            }
            // Collapsing hides rows but keeps the header; during a search every row shows
            // regardless.
            if (collapsed.getOrDefault(activeGroup, false) && q.isEmpty()) continue;
            // The click handler's header walk uses the same 37 and 30 pixel heights and the same
            // 4-pixel gap.
            int height = setting.kind == Setting.Kind.NUMBER || setting.kind == Setting.Kind.RANGE ? 37 : 30;
            if (row + height >= top && row < bottom) {
                renderSetting(graphics, setting, detailX + 9, row, detailW - 18, height, mouseX, mouseY);
                // The hit box keeps to the clip area, so a row's cut-off part takes no click.
                hits.add(new Hit(setting, detailX + 9, Math.max(row, top), detailW - 18,
                        Math.min(row + height, bottom) - Math.max(row, top)));
            }
            row += height + 4;
        }
        // row ends just past the last row, so adding detailScroll gives the full content bottom.
        // The 8 pixels of slack let the last row scroll clear of the clip edge.
        detailMax = Math.max(0, row + detailScroll - bottom + 8);
        detailScroll = Math.max(0, Math.min(detailMax, detailScroll));
        graphics.method_44380();
    }

    /**
     * Does a substring test on the normalized id, name, description, group and aliases joined by
     * spaces.
     */
    private static boolean settingMatches(Setting<?> setting, String query) {
        return ModRegistry.normalized(setting.id + " " + setting.displayName + " " +
                setting.description + " " + setting.group + " " +
                String.join(" ", setting.aliases))
                .contains(ModRegistry.normalized(query));
    }

    private void renderSetting(class_332 graphics, Setting<?> setting,
            int left, int top, int width, int height, int mouseX, int mouseY) {
        boolean hot = in(mouseX, mouseY, left, top, width, height);
        // A hidden setting can only be drawn during a search, and it is greyed like a disabled
        // one.
        boolean enabled = setting.visible() && setting.enabled();
        Draw.roundedRect(graphics, left, top, width, height, 4,
                hot ? 0xFF304553 : ROW);
        label(graphics, field_22793.method_27523(setting.displayName, Math.max(28, width / 2 - 7)),
                left + 8, top + 7, enabled ? WHITE : MUTED);
        // The click handler resets the setting on a left click in the last 23 pixels of any row
        // that is not at its default.
        if (!setting.isDefault()) {
            label(graphics, "↺", left + width - 16, top + 7, ACCENT);
        }
        // The control starts at least 76 pixels into the row, or at its middle, and ends 26 pixels
        // before the right edge. With width 492, controlX = left + 246 and controlW = 220.
        // moveSlider repeats this formula.
        int controlX = left + Math.max(76, width / 2);
        int controlW = Math.max(15, left + width - 26 - controlX);
        switch (setting.kind) {
            case BOOLEAN -> {
                boolean value = Boolean.TRUE.equals(setting.get());
                Draw.roundedRect(graphics, left + width - 68, top + 7, 39, 16, 8,
                        value ? 0xFF368F79 : 0xFF52616D);
                graphics.method_25294(left + width - (value ? 43 : 64), top + 10,
                        left + width - (value ? 32 : 53), top + 20, WHITE);
            }
            case NUMBER, RANGE -> {
                boolean range = setting.kind == Setting.Kind.RANGE;
                double value = range ? ((Setting.Range) setting.get()).low()
                        : ((Number) setting.get()).doubleValue();
                // Values within 0.001 of a whole number drop their decimals, so 3.0004 shows as 3
                // and 2.5 as 2.50. The high end of a range always prints with no decimals.
                String valueText = Math.abs(value - Math.rint(value)) < 0.001
                        ? String.format(Locale.ROOT, "%.0f", value)
                        : String.format(Locale.ROOT, "%.2f", value);
                if (range) {
                    double high = ((Setting.Range) setting.get()).high();
                    valueText = valueText + "–" + String.format(Locale.ROOT, "%.0f", high);
                }
                label(graphics, valueText + setting.unit, controlX, top + 6, ACCENT);
                int sliderY = top + height - 10;
                graphics.method_25294(controlX, sliderY, controlX + controlW, sliderY + 3, 0xFF52636E);
                // Position of the low end along the track. With min 0, max 100, value 25 and
                // controlW 220, lowX is 55.
                int lowX = (int) Math.round(controlW * (value - setting.min) / (setting.max - setting.min));
                int highX = range
                        ? (int) Math.round(controlW * (((Setting.Range) setting.get()).high() - setting.min)
                        / (setting.max - setting.min)) : lowX;
                graphics.method_25294(controlX, sliderY, controlX + (range ? highX : lowX), sliderY + 3, ACCENT);
                graphics.method_25294(controlX + lowX - 2, sliderY - 2, controlX + lowX + 2, sliderY + 5, WHITE);
                if (range) {
                    graphics.method_25294(controlX + highX - 2, sliderY - 2, controlX + highX + 2, sliderY + 5, WHITE);
                }
            }
            // The stored value is made opaque by forcing the top byte to 0xFF.
            case COLOR -> Draw.roundedRect(graphics, left + width - 75, top + 6, 48, 17, 3,
                    0xFF000000 | ((Integer) setting.get()));
            case ACTION -> {
                Draw.roundedRect(graphics, controlX, top + 5, controlW, 20, 3, 0xFF285C70);
                graphics.method_27534(field_22793, class_2561.method_43470("Uygula"), controlX + controlW / 2, top + 11, WHITE);
            }
            default -> {
                String value = setting.kind == Setting.Kind.MULTI_SELECT
                        ? ((Set<?>) setting.get()).size() + " seçili"
                        : setting.kind == Setting.Kind.KEYBIND
                        ? keyName((Integer) setting.get()) : String.valueOf(setting.get());
                if (value == null) value = String.valueOf(setting.get());
                label(graphics, field_22793.method_27523(value, controlW), controlX, top + 7, ACCENT);
                if (setting.kind == Setting.Kind.CHOICE || setting.kind == Setting.Kind.MULTI_SELECT) {
                    label(graphics, "▾", left + width - 28, top + 7, MUTED);
                }
            }
        }
        // Setting descriptions replace the entry hint, since rows draw after the list.
        if (hot) hoverHelp = setting.description + (enabled ? "" : " • Önce ilgili ayarı aç");
    }

    /**
     * Gives fixed labels for the shift, control and escape keys. Other keys use GLFW's layout name
     * in upper case, or the numeric code when GLFW has no name.
     */
    private static String keyName(int key) {
        return switch (key) {
            case GLFW.GLFW_KEY_LEFT_SHIFT -> "Sol Shift";
            case GLFW.GLFW_KEY_RIGHT_SHIFT -> "Sağ Shift";
            case GLFW.GLFW_KEY_LEFT_CONTROL -> "Sol Ctrl";
            case GLFW.GLFW_KEY_RIGHT_CONTROL -> "Sağ Ctrl";
            case GLFW.GLFW_KEY_ESCAPE -> "ESC";
            default -> {
                String name = GLFW.glfwGetKeyName(key, 0);
                yield name == null ? Integer.toString(key) : name.toUpperCase(Locale.ROOT);
            }
        };
    }

    /**
     * Shows at most 5 rows. Multi-select adds 22 pixels for the done label, and a longer single
     * list adds 16 for the counter. For 8 single choices that is 5 * 20 + 6 + 16 = 122. popupY is
     * then clamped so the bottom stays 42 pixels above the panel's bottom edge.
     */
    private void renderChoices(class_332 graphics, int mouseX, int mouseY) {
        boolean multi = choicePopup.kind == Setting.Kind.MULTI_SELECT;
        int visibleRows = Math.min(5, choicePopup.choices.size());
        int height = visibleRows * 20 + 6 + (multi ? 22 : choicePopup.choices.size() > visibleRows ? 16 : 0);
        popupY = Math.max(y + 4, Math.min(popupY, y + h - height - 42));
        graphics.method_51448().method_22903();
        graphics.method_51448().method_46416(0.0F, 0.0F, 400.0F);
        Draw.dropShadow(graphics, popupX, popupY, popupW, height, 4, 4, 0x64);
        Draw.roundedRect(graphics, popupX, popupY, popupW, height, 4, 0xFF273945);
        for (int i = 0; i < visibleRows; i++) {
            int itemY = popupY + 3 + i * 20;
            if (in(mouseX, mouseY, popupX + 3, itemY, popupW - 6, 20))
                graphics.method_25294(popupX + 3, itemY, popupX + popupW - 3, itemY + 20, 0xFF38576A);
            // popupScroll + i stays in range because the scroll handler caps popupScroll at size
            // minus 5.
            String choice = choicePopup.choices.get(popupScroll + i);
            boolean active = multi ? ((Set<?>) choicePopup.get()).contains(choice)
                    : choice.equals(choicePopup.get());
            label(graphics, field_22793.method_27523((multi ? active ? "☑ " : "□ " : "") + choice, popupW - 14),
                    popupX + 8, itemY + 6, active ? ACCENT : WHITE);
        }
        // With 8 choices and popupScroll 2 this reads 3–7/8.
        if (choicePopup.choices.size() > visibleRows)
            label(graphics, (popupScroll + 1) + "–" + (popupScroll + visibleRows) + "/" + choicePopup.choices.size(),
                    popupX + 7, popupY + height - 13, MUTED);
        // The done label lies below the rows, and a click outside the rows closes a multi-select
        // popup.
        if (multi) label(graphics, "Bitti", popupX + 8, popupY + height - 17, ACCENT);
        graphics.method_51448().method_22909();
    }

    /**
     * A centered dialog 72 pixels tall and up to 300 wide; the underscore acts as a cursor at the
     * end of the typed text.
     */
    private void renderEditor(class_332 graphics) {
        int dialogW = Math.min(300, w - 32);
        int dialogX = x + (w - dialogW) / 2;
        int dialogY = y + (h - 72) / 2;
        graphics.method_51448().method_22903();
        graphics.method_51448().method_46416(0.0F, 0.0F, 400.0F);
        Draw.dropShadow(graphics, dialogX, dialogY, dialogW, 72, 6, 5, 0x82);
        Draw.roundedRect(graphics, dialogX, dialogY, dialogW, 72, 6, 0xFF24343F);
        label(graphics, editing.displayName, dialogX + 10, dialogY + 9, WHITE);
        Draw.roundedRect(graphics, dialogX + 9, dialogY + 27, dialogW - 18, 25, 3, 0xFF101923);
        label(graphics, field_22793.method_27523(editValue + "_", dialogW - 34), dialogX + 16, dialogY + 35, ACCENT);
        label(graphics, "Enter: uygula • Esc: vazgeç", dialogX + 10, dialogY + 59, MUTED);
        graphics.method_51448().method_22909();
    }

    private void label(class_332 graphics, String value, int labelX, int labelY, int color) {
        graphics.method_27535(field_22793, class_2561.method_43470(value), labelX, labelY, color);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Any click while editing applies the typed value rather than discarding it.
        if (editing != null) {
            commitEdit();
            return true;
        }
        if (categoryPopup) {
            int popupLeft = x + 12;
            int popupTop = listY - 3;
            int popupWidth = w - 24;
            if (in(mouseX, mouseY, popupLeft, popupTop, popupWidth, 88)) {
                // With popupWidth 362 each column is 177 pixels wide, so a click 200 pixels in
                // gives (200 - 4) / 177 = column 1. The gaps between items still map to a
                // neighbouring item.
                int column = (int) (mouseX - popupLeft - 4.0) / Math.max(1, (popupWidth - 8) / 2);
                int row = (int) (mouseY - popupTop - 4.0) / 20;
                int index = row * 2 + column;
                if (column >= 0 && column < 2 && row >= 0 && row < 4 && index < CATEGORIES.size()) {
                    category = CATEGORIES.get(index);
                    detailScroll = 0;
                    listScroll = 0;
                    List<ModRegistry.Entry> visible = filtered();
                    if (!visible.contains(selected)) selected = visible.isEmpty() ? null : visible.getFirst();
                }
            }
            // Any click closes the grid, whether or not it picked a category.
            categoryPopup = false;
            return true;
        }
        if (choicePopup != null) {
            boolean multi = choicePopup.kind == Setting.Kind.MULTI_SELECT;
            int visibleRows = Math.min(5, choicePopup.choices.size());
            // Must match the height formula in renderChoices, or clicks and drawing disagree.
            int height = visibleRows * 20 + 6 + (multi ? 22 : choicePopup.choices.size() > visibleRows ? 16 : 0);
            if (in(mouseX, mouseY, popupX, popupY, popupW, height)) {
                int index = ((int) mouseY - popupY - 3) / 20;
                if (index >= 0 && index < visibleRows) {
                    String choice = choicePopup.choices.get(popupScroll + index);
                    if (multi) {
                        // Works on a copy; if add finds the choice already present, it is removed,
                        // so each click flips that choice while keeping insertion order.
                        Set<String> values = new LinkedHashSet<>((Set<String>) choicePopup.get());
                        if (!values.add(choice)) values.remove(choice);
                        choicePopup.set(values);
                    } else if (choicePopup.id.equals("anchor") && selected.hudModule != null) {
                        // Keep the module in place on screen while its anchor changes
                        NoiseHud.Module module = selected.hudModule;
                        int moduleWidth = Math.round(NoiseHud.width(field_22787, module) * module.scale);
                        int moduleHeight = Math.round(NoiseHud.height(field_22787, module) * module.scale);
                        int left = module.screenX(field_22789, moduleWidth);
                        int top = module.screenY(field_22790, moduleHeight);
                        // Set only after the on-screen position has been read under the old
                        // anchor, so setScreenPosition receives that position once the new anchor
                        // is set.
                        choicePopup.set(choice);
                        module.setScreenPosition(left, top, field_22789, field_22790, moduleWidth, moduleHeight);
                    } else choicePopup.set(choice);
                    NoiseHud.save();
                }
            }
            // A multi-select popup stays open only for clicks on its rows; a single choice popup
            // closes after any click.
            if (!multi || !in(mouseX, mouseY, popupX, popupY + 3, popupW, visibleRows * 20)) choicePopup = null;
            return true;
        }
        // The inherited handler gets the click before the panel's own areas, and a true result
        // ends handling here.
        if (super.method_25402(mouseX, mouseY, button)) return true;
        if (compactDetail() && in(mouseX, mouseY, x + 8, y + 5, 56, 25)) {
            detailPage = false;
            return true;
        }
        // The close mark runs method_25419, which saves before leaving.
        if (!compactDetail() && in(mouseX, mouseY, x + w - 27, y + 5, 25, 25)) {
            method_25419();
            return true;
        }
        if (!compactDetail() && w >= 320 && button == 0)
            for (int p = 1; p <= 3; p++)
                if (in(mouseX, mouseY, x + w - 110 + (p - 1) * 27, y + 8, 23, 18)) {
                    NoiseHud.selectProfile(p);
                    detailScroll = 0;
                    return true;
                }
        // The HUD editor receives this panel as its parent.
        if (in(mouseX, mouseY, x + 12, y + h - 38, Math.min(118, w - 24), 22)) {
            field_22787.method_1507(new HudEditorScreen(this));
            return true;
        }
        if (narrow && !detailPage) {
            if (in(mouseX, mouseY, x + 12, listY - 23, w - 24, 17)) {
                categoryPopup = true;
                return true;
            }
        }

        if (!narrow) {
            int buttonY = listY;
            for (String label : CATEGORIES) {
                if (in(mouseX, mouseY, x + 12, buttonY, 96, 24)) {
                    category = label;
                    listScroll = 0;
                    detailScroll = 0;
                    List<ModRegistry.Entry> visible = filtered();
                    if (!visible.contains(selected)) selected = visible.isEmpty() ? null : visible.getFirst();
                    return true;
                }
                buttonY += 29;
            }
        }

        // Example with listY 70, listScroll 0 and mouseY 130: (130 - 70 - 5) / 47 = row 1. Clicks
        // in the 4-pixel gaps count toward a neighbouring row.
        if (listVisible() && in(mouseX, mouseY, listX, listY, listW, listH)) {
            List<ModRegistry.Entry> entries = filtered();
            int index = ((int) mouseY - listY - 5 + listScroll) / 47;
            if (index >= 0 && index < entries.size()) {
                ModRegistry.Entry entry = entries.get(index);
                if (entry.hasToggle() && mouseX >= listX + listW - 40 && button == 0) {
                    entry.toggle();
                    NoiseHud.save();
                } else {
                    selected = entry;
                    detailScroll = 0;
                    if (narrow) detailPage = true;
                }
                return true;
            }
        }

        if (detailVisible() && selected != null) {
            int toggleX = compactDetail() ? x + w - 57 : detailX + detailW - 55;
            int toggleY = compactDetail() ? y + 7 : detailY + 8;
            if (selected.hasToggle() && button == 0 && in(mouseX, mouseY, toggleX, toggleY, 44, 20)) {
                selected.toggle();
                NoiseHud.save();
                return true;
            }
            for (Hit hit : hits) {
                if (!in(mouseX, mouseY, hit.x, hit.y, hit.w, hit.h)) continue;
                Setting setting = hit.setting;
                // The reset area comes before the disabled check, so a disabled setting can still
                // be reset.
                if (button == 0 && mouseX >= hit.x + hit.w - 23 && !setting.isDefault()) {
                    setting.reset();
                    NoiseHud.save();
                    return true;
                }
                // Clicks on greyed rows are absorbed without changing anything.
                if (!setting.visible() || !setting.enabled()) return true;
                switch (setting.kind) {
                    // Falls through to the save after the switch.
                    case BOOLEAN -> setting.set(!Boolean.TRUE.equals(setting.get()));
                    case NUMBER, RANGE -> {
                        // A right click opens typed entry instead of moving the slider.
                        if (button == 1) {
                            beginEdit(setting);
                            return true;
                        }
                        if (setting.kind == Setting.Kind.RANGE) {
                            // Drag whichever end of the range is closer to the cursor
                            int sliderX = hit.x + Math.max(76, hit.w / 2);
                            int sliderW = Math.max(15, hit.x + hit.w - 26 - sliderX);
                            Setting.Range range = (Setting.Range) setting.get();
                            double ratio = Math.max(0.0, Math.min(1.0,
                                    (mouseX - sliderX) / sliderW));
                            double value = setting.min + (setting.max - setting.min) * ratio;
                            // Ties go to the low end. With low 20 and high 80, a press at value 50
                            // is equally close to both, so the low end moves.
                            rangeHigh = Math.abs(value - range.high()) < Math.abs(value - range.low());
                        }
                        // Applies the press point right away; the result is saved below and again
                        // when the mouse is released.
                        slider = setting;
                        moveSlider(setting, hit, mouseX);
                    }
                    case CHOICE, MULTI_SELECT -> {
                        choicePopup = setting;
                        popupScroll = 0;
                        // The popup is up to 130 pixels wide, right-aligned with the row but never
                        // left of detailX + 8, and opens just below the clicked row.
                        popupW = Math.min(130, detailW - 16);
                        popupX = Math.max(detailX + 8, hit.x + hit.w - popupW);
                        popupY = hit.y + hit.h;
                        return true;
                    }
                    case TEXT -> {
                        beginEdit(setting);
                        return true;
                    }
                    case COLOR -> {
                        field_22787.method_1507(new ColorPickerScreen(this, setting));
                        return true;
                    }
                    case KEYBIND -> {
                        // The next key press is captured by method_25404. A click instead runs
                        // commitEdit, whose parse of this prompt fails and is swallowed, so the
                        // binding is left unchanged.
                        editing = setting;
                        editValue = "Bir tuşa bas";
                        return true;
                    }
                    case ACTION -> setting.invoke();
                    default -> {
                        return true;
                    }
                }
                NoiseHud.save();
                return true;
            }

            // Group headers toggle collapsing
            int row = detailTop() - detailScroll;
            // Repeats renderDetail's layout walk with the same skips and heights so header
            // positions match what was drawn; any change to one walk must be copied into the
            // other.
            String activeGroup = null;
            String q = search.method_1882().trim();
            boolean matchingModule = ModRegistry.normalized(selected.name + " " + selected.description)
                    .contains(ModRegistry.normalized(q));
            for (Setting<?> setting : selected.settings) {
                if (setting.id.equals("enabled")) continue;
                if (!setting.visible() && q.isEmpty()) continue;
                if (!q.isEmpty() && !matchingModule && !settingMatches(setting, q))
                    continue;
                if (!setting.group.equals(activeGroup)) {
                    activeGroup = setting.group;
                    // The clickable part of a header is its first 22 pixels, which covers the
                    // label and the rule under it.
                    if (in(mouseX, mouseY, detailX + 9, row, detailW - 18, 22)) {
                        collapsed.put(activeGroup, !collapsed.getOrDefault(activeGroup, false));
                        return true;
                    }
                    row += 25;
                }
                if (collapsed.getOrDefault(activeGroup, false) && q.isEmpty()) continue;
                row += (setting.kind == Setting.Kind.NUMBER ||
                        setting.kind == Setting.Kind.RANGE ? 37 : 30) + 4;
            }
        }
        return false;
    }

    /**
     * Maps mouseX onto min..max, clamped to the track. With min 0, max 100, a track at 300 that is
     * 200 wide and mouseX 350, the ratio is 0.25 and the value is 25. A range end cannot cross the
     * other: dragging the high end to 25 while low is 40 sets high to 40.
     */
    private void moveSlider(Setting<?> setting, Hit hit, double mouseX) {
        int sliderX = hit.x + Math.max(76, hit.w / 2);
        int sliderW = Math.max(15, hit.x + hit.w - 26 - sliderX);
        double ratio = Math.max(0.0, Math.min(1.0, (mouseX - sliderX) / sliderW));
        double value = setting.min + (setting.max - setting.min) * ratio;
        if (setting.kind == Setting.Kind.RANGE) {
            Setting.Range range = (Setting.Range) setting.get();
            setting.set(rangeHigh
                    ? new Setting.Range(range.low(), Math.max(value, range.low()))
                    : new Setting.Range(Math.min(value, range.high()), range.high()));
        } else {
            setting.set(value);
        }
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button,
            double deltaX, double deltaY) {
        if (slider != null) {
            for (Hit hit : hits) {
                if (hit.setting == slider) {
                    moveSlider(slider, hit, mouseX);
                    break;
                }
            }
            return true;
        }
        return super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        // Saves once at the end of a slider drag.
        if (slider != null) NoiseHud.save();
        slider = null;
        return super.method_25406(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY,
            double scrollX, double scrollY) {
        // The scroll area for the popup uses a fixed 30-pixel margin rather than the exact height
        // from renderChoices. It moves one choice per notch and stops at size minus 5.
        if (choicePopup != null && in(mouseX, mouseY, popupX, popupY, popupW,
                Math.min(5, choicePopup.choices.size()) * 20 + 30)) {
            popupScroll = Math.max(0, Math.min(
                    Math.max(0, choicePopup.choices.size() - 5),
                    popupScroll - (int) Math.signum(scrollY)));
            return true;
        }
        if (detailVisible() && in(mouseX, mouseY, detailX, detailY, detailW, detailH)) {
            // One notch scrolls the detail pane 25 pixels and the list 32 pixels, each clamped to
            // the maximum from the last frame.
            detailScroll = Math.max(0, Math.min(detailMax,
                    detailScroll - (int) (scrollY * 25)));
            return true;
        }
        if (listVisible() && in(mouseX, mouseY, listX, listY, listW, listH)) {
            listScroll = Math.max(0, Math.min(listMax,
                    listScroll - (int) (scrollY * 32)));
            return true;
        }
        return super.method_25401(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * A RANGE is shown as low:high using Double's string form, for example 20.0:80.0, which is the
     * form commitEdit parses back.
     */
    private void beginEdit(Setting<?> setting) {
        editing = setting;
        editValue = setting.kind == Setting.Kind.RANGE
                ? ((Setting.Range) setting.get()).low() + ":" +
                ((Setting.Range) setting.get()).high()
                : String.valueOf(setting.get());
    }

    /**
     * Parses the text according to the setting's kind. A bad number, or a range with no colon
     * (parts then has one element), throws. That exception is swallowed, so the value and the
     * saved file stay unchanged, yet the editor still closes.
     */
    private void commitEdit() {
        try {
            if (editing.kind == Setting.Kind.NUMBER)
                editing.set(Double.parseDouble(editValue));
            else if (editing.kind == Setting.Kind.RANGE) {
                String[] parts = editValue.split(":", 2);
                editing.set(new Setting.Range(Double.parseDouble(parts[0]),
                        Double.parseDouble(parts[1])));
            } else if (editing.kind == Setting.Kind.KEYBIND)
                editing.set(Integer.parseInt(editValue));
            else
                editing.set(editValue);
            NoiseHud.save();
        } catch (RuntimeException ignored) {
        }
        editing = null;
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (editing != null) {
            // Appends only characters at or above 32, up to 96 characters.
            if (editValue.length() < 96 && chr >= 32) editValue += chr;
            return true;
        }
        return super.method_25400(chr, modifiers);
    }

    @Override
    public boolean method_25404(int key, int scan, int modifiers) {
        if (editing != null) {
            // While waiting for a key, escape cancels and any other key becomes the binding, so
            // escape itself cannot be bound.
            if (editing.kind == Setting.Kind.KEYBIND) {
                if (key == GLFW.GLFW_KEY_ESCAPE) editing = null;
                else {
                    editing.set(key);
                    NoiseHud.save();
                    editing = null;
                }
                return true;
            }
            // Every key is consumed while editing. The A and V shortcuts act only when
            // method_25441 is true; V appends the text returned by
            // field_22787.field_1774.method_1460().
            if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) commitEdit();
            else if (key == GLFW.GLFW_KEY_ESCAPE) editing = null;
            else if (key == GLFW.GLFW_KEY_BACKSPACE && !editValue.isEmpty())
                editValue = editValue.substring(0, editValue.length() - 1);
            else if (key == GLFW.GLFW_KEY_A && method_25441()) editValue = "";
            else if (key == GLFW.GLFW_KEY_V && method_25441())
                editValue += field_22787.field_1774.method_1460();
            return true;
        }
        // The Ctrl+F named in the search placeholder moves focus to the search field.
        if (key == GLFW.GLFW_KEY_F && method_25441()) {
            method_25395(search);
            search.method_25365(true);
            return true;
        }
        // Escape closes the innermost open layer first: the choice popup, then the category grid,
        // then the compact detail page. Only after that does the inherited handling get it.
        if (key == GLFW.GLFW_KEY_ESCAPE && choicePopup != null) {
            choicePopup = null;
            return true;
        }
        if (key == GLFW.GLFW_KEY_ESCAPE && categoryPopup) {
            categoryPopup = false;
            return true;
        }
        if (key == GLFW.GLFW_KEY_ESCAPE && compactDetail()) {
            detailPage = false;
            return true;
        }
        return super.method_25404(key, scan, modifiers);
    }

    private static boolean in(double mouseX, double mouseY,
            int left, int top, int width, int height) {
        return mouseX >= left && mouseX < left + width &&
                mouseY >= top && mouseY < top + height;
    }

    @Override
    public void method_25419() {
        NoiseHud.save();
        field_22787.method_1507(parent);
    }

    /**
     * Bounds are the visible part of a setting row after clipping to the detail pane.
     */
    private record Hit(Setting<?> setting, int x, int y, int w, int h) {
    }
}
