/*
 * Lets the user rearrange the HUD modules and the skill panel with mouse and keyboard, and saves
 * the result through NoiseHud.save. Rendering draws a grid, each module with an outline and a
 * corner handle, the skill panel, the active snap guides and a reset button. A press decides the
 * target in this order: reset button, skill-panel handle, skill-panel body, then modules from last
 * to first. It stores drag or resize state in fields. The drag handler reads that state, snaps the
 * moved box to candidate edges and records guides for rendering, and release clears the state and
 * saves.
 */
package net.melretro.noiseproof.screen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.melretro.noiseproof.hud.NoiseHud;
import net.melretro.noiseproof.skill.SkillHud;
import org.lwjgl.glfw.GLFW;

public class HudEditorScreen extends class_437 {
    /**
     * Largest pixel distance at which snap pulls a reference point onto a candidate line.
     */
    private static final int SNAP = 2;
    /**
     * Side of the resize square drawn at a box's bottom-right corner; the clickable area is HANDLE
     * + 3 pixels square.
     */
    private static final int HANDLE = 6;
    private static final int ACCENT = 0xFF4FC3F7;
    private static final int GOLD = 0xFFF2C14E;

    private final class_437 parent;
    /**
     * Module being moved and module being resized; a press sets at most one of them and then
     * returns.
     */
    private NoiseHud.Module dragging, resizing;
    /**
     * Pointer position relative to the grabbed module's top-left at press time, so the box does
     * not jump to the cursor.
     */
    private int dragOffX, dragOffY;
    /**
     * Insertion-ordered selection; drags and arrow keys move every member together.
     */
    private final Set<NoiseHud.Module> selected = new LinkedHashSet<>();
    /**
     * Top-left of each selected module at press time; drags add the grabbed module's total offset
     * to these, so per-event rounding does not accumulate.
     */
    private final Map<NoiseHud.Module, int[]> dragOrigins = new HashMap<>();
    private boolean skillDragging, skillResizing, skillSelected;
    private int skillDragX, skillDragY;
    /**
     * Snap lines found by the current drag event, cleared at the start of each event and on
     * release.
     */
    private final List<Integer> guidesX = new ArrayList<>(), guidesY = new ArrayList<>();
    private int rsX, rsY, rsW, rsH;

    public HudEditorScreen(class_437 parent) {
        super(class_2561.method_43470("HUD Düzeni"));
        this.parent = parent;
    }

    @Override
    protected void method_57734() {}

    @Override
    protected void method_25426() {
        // Reset button is centred and sits 6 px above the bottom; for a 320x240 screen rsX = 160 -
        // 31 = 129 and rsY = 240 - 16 - 6 = 218.
        rsW = 62;
        rsH = 16;
        rsX = this.field_22789 / 2 - rsW / 2;
        rsY = this.field_22790 - rsH - 6;
    }

    /**
     * Scaled size with a floor of 14 wide and 9 high, so empty or tiny modules stay clickable; a
     * width of 10 at scale 1.0 gives 14, and the cast truncates fractions.
     */
    private int modW(NoiseHud.Module m) { return Math.max(14, (int) (NoiseHud.width(this.field_22787, m) * m.scale)); }
    private int modH(NoiseHud.Module m) { return Math.max(9, (int) (NoiseHud.height(this.field_22787, m) * m.scale)); }
    /**
     * Top-left is derived from the module's stored position through screenX/screenY, which need
     * the screen size and the box size.
     */
    private int modX(NoiseHud.Module m) { return m.screenX(this.field_22789, modW(m)); }
    private int modY(NoiseHud.Module m) { return m.screenY(this.field_22790, modH(m)); }

    /**
     * Clamps the box fully on screen before storing it; with screen width 320 and w 50, x = 300
     * becomes 270 and x = -5 becomes 0, and a box wider than the screen ends at 0.
     */
    private void place(NoiseHud.Module m, int x, int y) {
        int w = modW(m), h = modH(m);
        m.setScreenPosition(Math.max(0, Math.min(this.field_22789 - w, x)),
                Math.max(0, Math.min(this.field_22790 - h, y)), this.field_22789, this.field_22790, w, h);
    }

    /**
     * Hit area runs from 3 px inside the bottom-right corner to 6 px outside it, a little larger
     * than the drawn square.
     */
    private boolean inHandle(double mx, double my, NoiseHud.Module m) {
        return in(mx, my, modX(m) + modW(m) - HANDLE / 2, modY(m) + modH(m) - HANDLE / 2, HANDLE + 3, HANDLE + 3);
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        method_25420(g, mouseX, mouseY, delta);
        // Dim overlay over the background so boxes and the grid stand out.
        g.method_25294(0, 0, this.field_22789, this.field_22790, 0x55000000);

        // Faint grid every 10 px, with slightly brighter lines through the screen centre below.
        for (int x = 0; x < this.field_22789; x += 10) g.method_25294(x, 0, x + 1, this.field_22790, 0x0AFFFFFF);
        for (int y = 0; y < this.field_22790; y += 10) g.method_25294(0, y, this.field_22789, y + 1, 0x0AFFFFFF);
        g.method_25294(this.field_22789 / 2, 0, this.field_22789 / 2 + 1, this.field_22790, 0x18FFFFFF);
        g.method_25294(0, this.field_22790 / 2, this.field_22789, this.field_22790 / 2 + 1, 0x18FFFFFF);

        class_310 client = this.field_22787;
        for (NoiseHud.Module m : NoiseHud.HUD_MODULES) {
            int x = modX(m), y = modY(m), w = modW(m), h = modH(m);
            boolean hover = in(mouseX, mouseY, x, y, w, h) || inHandle(mouseX, mouseY, m);
            boolean active = dragging == m || resizing == m;
            // Enabled modules render their real content; disabled ones get a dark placeholder with
            // their name so they can still be placed.
            if (m.enabled) NoiseHud.drawAt(g, client, m);
            else {
                g.method_25294(x, y, x + w, y + h, 0x40000000);
                g.method_27535(this.field_22793, class_2561.method_43470(m.name), x + 2, y + 1, 0xFF5A6570);
            }
            // Outline colour priority: being dragged or resized, then selected, then hovered, then
            // enabled versus disabled.
            int color = active ? GOLD : (selected.contains(m) ? 0xFF6DD8EF : (hover ? ACCENT : (m.enabled ? 0x50FFFFFF : 0x28FFFFFF)));
            // Four 1 px lines form an outline 2 px outside the box.
            g.method_25294(x - 2, y - 2, x + w + 2, y - 1, color);
            g.method_25294(x - 2, y + h + 1, x + w + 2, y + h + 2, color);
            g.method_25294(x - 2, y - 2, x - 1, y + h + 2, color);
            g.method_25294(x + w + 1, y - 2, x + w + 2, y + h + 2, color);
            if (hover || active) {
                int hx = x + w - HANDLE / 2, hy = y + h - HANDLE / 2;
                g.method_25294(hx, hy, hx + HANDLE, hy + HANDLE, GOLD);
            }
        }

        // The skill panel gets the same outline and handle, with x from marginX and y from
        // editorY.
        int x = SkillHud.marginX, y = SkillHud.editorY(this.field_22790), w = SkillHud.editorWidth(), h = SkillHud.editorHeight();
        boolean hover = in(mouseX, mouseY, x, y, w, h) || in(mouseX, mouseY, x + w - HANDLE / 2, y + h - HANDLE / 2, HANDLE + 3, HANDLE + 3);
        SkillHud.renderEditor(g, client);
        int color = (skillDragging || skillResizing) ? GOLD : (skillSelected ? 0xFF6DD8EF : (hover ? ACCENT : 0x50FFFFFF));
        g.method_25294(x - 2, y - 2, x + w + 2, y - 1, color);
        g.method_25294(x - 2, y + h + 1, x + w + 2, y + h + 2, color);
        g.method_25294(x - 2, y - 2, x - 1, y + h + 2, color);
        g.method_25294(x + w + 1, y - 2, x + w + 2, y + h + 2, color);
        if (hover || skillDragging || skillResizing) g.method_25294(x + w - HANDLE / 2, y + h - HANDLE / 2, x + w + HANDLE / 2, y + h + HANDLE / 2, GOLD);

        // Guides are drawn after all boxes so they stay visible on top.
        for (int guide : guidesX) g.method_25294(guide, 0, guide + 1, this.field_22790, 0xAAF2C14E);
        for (int guide : guidesY) g.method_25294(0, guide, this.field_22789, guide + 1, 0xAAF2C14E);

        boolean resetHover = in(mouseX, mouseY, rsX, rsY, rsW, rsH);
        Draw.roundedRect(g, rsX, rsY, rsW, rsH, 4, resetHover ? 0xFFB0413E : 0xC0502024);
        g.method_27534(this.field_22793, class_2561.method_43470("Sıfırla"), rsX + rsW / 2, rsY + 4, 0xFFF0D0D0);
    }

    /**
     * Candidates are the screen's left, centre and right plus the left, centre and right of other
     * modules. With more than one module selected, selected ones are skipped because they move
     * with the dragged one. The skill panel's edges are added only when a module is dragged; a
     * skill drag passes null.
     */
    private List<Integer> candidatesX(NoiseHud.Module except) {
        List<Integer> xs = new ArrayList<>();
        xs.add(0); xs.add(this.field_22789); xs.add(this.field_22789 / 2);
        for (NoiseHud.Module o : NoiseHud.HUD_MODULES) {
            if (o == except || (selected.contains(o) && selected.size() > 1)) continue;
            int w = modW(o); xs.add(modX(o)); xs.add(modX(o) + w / 2); xs.add(modX(o) + w);
        }
        if (except != null) { xs.add(SkillHud.marginX); xs.add(SkillHud.marginX + SkillHud.editorWidth()); }
        return xs;
    }

    /**
     * Vertical counterpart of candidatesX, using top, middle and bottom.
     */
    private List<Integer> candidatesY(NoiseHud.Module except) {
        List<Integer> ys = new ArrayList<>();
        ys.add(0); ys.add(this.field_22790); ys.add(this.field_22790 / 2);
        for (NoiseHud.Module o : NoiseHud.HUD_MODULES) {
            if (o == except || (selected.contains(o) && selected.size() > 1)) continue;
            int h = modH(o); ys.add(modY(o)); ys.add(modY(o) + h / 2); ys.add(modY(o) + h);
        }
        if (except != null) { ys.add(SkillHud.editorY(this.field_22790)); ys.add(SkillHud.editorY(this.field_22790) + SkillHud.editorHeight()); }
        return ys;
    }

    // Aligns the start, centre or end of the rect to the closest candidate within SNAP pixels and records the guide line.
    private int snap(int rect, int size, List<Integer> candidates, List<Integer> outGuides) {
        // Trace with size 20: rect 98 near candidate 100 snaps by its start (delta 2) to 100. Rect
        // 98 near candidate 110 snaps its centre 108 to 110, giving 110 - 10 = 100.
        int[] refs = {rect, rect + size / 2, rect + size};
        int best = rect;
        // Starting above SNAP makes the first in-range delta win; strict < keeps the earlier match
        // on ties, so each call records at most one guide.
        int bestDelta = SNAP + 1;
        int bestGuide = Integer.MIN_VALUE;
        for (int candidate : candidates) {
            for (int i = 0; i < refs.length; i++) {
                int delta = Math.abs(refs[i] - candidate);
                if (delta <= SNAP && delta < bestDelta) {
                    bestDelta = delta;
                    bestGuide = candidate;
                    best = (i == 0) ? candidate : (i == 1 ? candidate - size / 2 : candidate - size);
                }
            }
        }
        if (bestGuide != Integer.MIN_VALUE) outGuides.add(bestGuide);
        return best;
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Only the left button is handled here; other buttons go straight to the superclass.
        if (button == 0) {
            // Reset restores the default layout and skill-panel margin, offset and scale, clears
            // every selection and saves at once.
            if (in(mx, my, rsX, rsY, rsW, rsH)) {
                NoiseHud.resetLayout();
                SkillHud.marginX = 8;
                SkillHud.offsetY = 0;
                SkillHud.scale = 1.0f;
                selected.clear(); skillSelected = false;
                NoiseHud.save();
                return true;
            }
            // The skill panel is tested before modules, so it wins over overlapping modules. Its
            // handle is tested before its body because the handle overlaps the body's corner.
            int x = SkillHud.marginX, y = SkillHud.editorY(this.field_22790), w = SkillHud.editorWidth(), h = SkillHud.editorHeight();
            if (in(mx, my, x + w - HANDLE / 2, y + h - HANDLE / 2, HANDLE + 3, HANDLE + 3)) {
                selected.clear(); skillSelected = true; skillResizing = true; return true;
            }
            if (in(mx, my, x, y, w, h)) {
                selected.clear(); skillSelected = true; skillDragging = true;
                skillDragX = (int) mx - x; skillDragY = (int) my - y;
                return true;
            }
            // Walks from last to first so the module drawn on top receives the click.
            for (int i = NoiseHud.HUD_MODULES.size() - 1; i >= 0; i--) {
                NoiseHud.Module m = NoiseHud.HUD_MODULES.get(i);
                // With method_25442() true the handle is ignored, so the click falls through to
                // the selection toggle below.
                if (inHandle(mx, my, m) && !method_25442()) {
                    selected.clear(); skillSelected = false; selected.add(m); resizing = m; return true;
                }
                if (in(mx, my, modX(m), modY(m), modW(m), modH(m))) {
                    // Toggles membership, since add returns false when the module is already
                    // present; no drag starts.
                    if (method_25442()) { if (!selected.add(m)) selected.remove(m); return true; }
                    skillSelected = false;
                    // Pressing an already selected module keeps the whole group selected so it
                    // moves together.
                    if (!selected.contains(m)) { selected.clear(); selected.add(m); }
                    dragging = m; dragOffX = (int) mx - modX(m); dragOffY = (int) my - modY(m);
                    dragOrigins.clear();
                    for (NoiseHud.Module s : selected) dragOrigins.put(s, new int[]{modX(s), modY(s)});
                    return true;
                }
            }
            // A press on empty space clears the selection before delegating.
            selected.clear(); skillSelected = false;
        }
        return super.method_25402(mx, my, button);
    }

    @Override
    public boolean method_25403(double mx, double my, int button, double dx, double dy) {
        if (button != 0) return super.method_25403(mx, my, button, dx, dy);
        if (skillResizing) {
            int baseX = SkillHud.marginX, baseY = SkillHud.editorY(this.field_22790);
            // Scale is the pointer's distance from the panel's left edge divided by 22, clamped to
            // 0.5–3; 44 px gives 2.0. Re-applying the old y keeps the top edge fixed while the
            // height changes.
            SkillHud.scale = Math.max(0.5f, Math.min(3.0f, (float) (mx - baseX) / 22.0f));
            SkillHud.setEditorY(baseY, this.field_22790);
            return true;
        }
        if (skillDragging) {
            guidesX.clear(); guidesY.clear();
            // Null excludes no module, so every module and screen line (except multi-selected
            // ones) is a snap target.
            int nx = snap((int) mx - skillDragX, SkillHud.editorWidth(), candidatesX(null), guidesX);
            int ny = snap((int) my - skillDragY, SkillHud.editorHeight(), candidatesY(null), guidesY);
            SkillHud.marginX = Math.max(0, Math.min(this.field_22789 - SkillHud.editorWidth(), nx));
            SkillHud.setEditorY(Math.max(0, Math.min(this.field_22790 - SkillHud.editorHeight(), ny)), this.field_22790);
            return true;
        }
        if (resizing != null) {
            int baseX = modX(resizing), baseY = modY(resizing);
            // Auto-sized modules scale uniformly: a base width of 50 with the pointer 75 px right
            // of the left edge gives 1.5. Math.max(1, …) prevents division by zero.
            if (resizing.autoSize) {
                resizing.scale = Math.max(0.5f, Math.min(3.0f, (float) (mx - baseX) / Math.max(1, NoiseHud.width(this.field_22787, resizing))));
            } else {
                // Fixed-size modules store unscaled width and height, clamped to 20–400 and 9–200.
                resizing.fixedWidth = Math.max(20, Math.min(400, Math.round((float) (mx - baseX) / resizing.scale)));
                resizing.fixedHeight = Math.max(9, Math.min(200, Math.round((float) (my - baseY) / resizing.scale)));
            }
            // Re-placing at the old top-left recomputes the stored position for the new size, so
            // the top-left corner stays put.
            place(resizing, baseX, baseY);
            return true;
        }
        if (dragging != null) {
            int w = modW(dragging), h = modH(dragging);
            guidesX.clear(); guidesY.clear();
            int nx = snap((int) mx - dragOffX, w, candidatesX(dragging), guidesX);
            int ny = snap((int) my - dragOffY, h, candidatesY(dragging), guidesY);
            // Only the grabbed module snaps; its offset from its press origin is applied to every
            // selected origin, and each box is clamped on its own.
            int[] origin = dragOrigins.get(dragging);
            int deltaX = nx - origin[0], deltaY = ny - origin[1];
            for (NoiseHud.Module s : selected) { int[] orig = dragOrigins.get(s); place(s, orig[0] + deltaX, orig[1] + deltaY); }
            return true;
        }
        return super.method_25403(mx, my, button, dx, dy);
    }

    @Override
    public boolean method_25406(double mx, double my, int button) {
        // Release is consumed only when a gesture was active, saving once per gesture rather than
        // per drag event.
        if (button == 0 && (dragging != null || resizing != null || skillDragging || skillResizing)) {
            dragging = null; resizing = null; skillDragging = false; skillResizing = false; dragOrigins.clear(); guidesX.clear(); guidesY.clear();
            NoiseHud.save();
            return true;
        }
        return super.method_25406(mx, my, button);
    }

    @Override
    public boolean method_25401(double mx, double my, double hAmount, double vAmount) {
        // Each scroll notch changes the panel's scale by 0.1 within 0.5–3 (1.0 to 1.1 for one
        // notch up), keeping its top edge.
        if (in(mx, my, SkillHud.marginX, SkillHud.editorY(this.field_22790), SkillHud.editorWidth(), SkillHud.editorHeight())) {
            int baseY = SkillHud.editorY(this.field_22790);
            SkillHud.scale = Math.max(0.5f, Math.min(3.0f, SkillHud.scale + (float) vAmount * 0.1f));
            SkillHud.setEditorY(baseY, this.field_22790);
            NoiseHud.save();
            return true;
        }
        // The topmost module under the pointer is scaled around its current top-left and saved on
        // every notch.
        for (int i = NoiseHud.HUD_MODULES.size() - 1; i >= 0; i--) {
            NoiseHud.Module m = NoiseHud.HUD_MODULES.get(i);
            if (in(mx, my, modX(m), modY(m), modW(m), modH(m))) {
                int baseX = modX(m), baseY = modY(m);
                m.scale = Math.max(0.5f, Math.min(3.0f, m.scale + (float) vAmount * 0.1f));
                place(m, baseX, baseY);
                NoiseHud.save();
                return true;
            }
        }
        return super.method_25401(mx, my, hAmount, vAmount);
    }

    /**
     * Half-open test: the right and bottom edges are outside the box.
     */
    private static boolean in(double px, double py, int x, int y, int w, int h) {
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // A with method_25441() true selects every module and the skill panel.
        if (keyCode == GLFW.GLFW_KEY_A && method_25441()) {
            selected.addAll(NoiseHud.HUD_MODULES);
            skillSelected = true;
            return true;
        }
        // With method_25442() true, arrows move 10 px instead of 1.
        int step = method_25442() ? 10 : 1;
        int dx = 0, dy = 0;
        if (keyCode == GLFW.GLFW_KEY_LEFT) dx = -step;
        else if (keyCode == GLFW.GLFW_KEY_RIGHT) dx = step;
        if (keyCode == GLFW.GLFW_KEY_UP) dy = -step;
        else if (keyCode == GLFW.GLFW_KEY_DOWN) dy = step;

        // Arrows act only when something is selected. Modules are clamped by place, and the panel
        // is clamped separately before saving.
        if ((dx != 0 || dy != 0) && (!selected.isEmpty() || skillSelected)) {
            for (NoiseHud.Module s : selected) place(s, modX(s) + dx, modY(s) + dy);
            if (skillSelected) {
                SkillHud.marginX = Math.max(0, Math.min(this.field_22789 - SkillHud.editorWidth(), SkillHud.marginX + dx));
                SkillHud.setEditorY(Math.max(0, Math.min(this.field_22790 - SkillHud.editorHeight(), SkillHud.editorY(this.field_22790) + dy)), this.field_22790);
            }
            NoiseHud.save();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public void method_25419() {
        NoiseHud.save();
        this.field_22787.method_1507(parent);
    }
}
