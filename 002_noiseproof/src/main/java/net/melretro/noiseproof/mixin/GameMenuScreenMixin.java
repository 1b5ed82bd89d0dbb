/*
 * Extends the pause screen. On init it hides text widgets, adds a settings button below the lowest
 * visible button and computes a panel rectangle into five int fields. Each background render draws
 * a logo and, when the panel is wide enough, a character panel with the balance, equipped cosmetic
 * names, a button and the player model. The click override hit-tests the same rectangle to open
 * the cosmetics screen, so init must run before render or clicks. Any layout change has to be
 * mirrored in render, drawAvatar and the click handler.
 */
package net.melretro.noiseproof.mixin;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Map;

import net.minecraft.class_1921;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_433;
import net.minecraft.class_437;
import net.minecraft.class_490;
import net.minecraft.class_7842;
import net.melretro.noiseproof.cosmetic.CosmeticManager;
import net.melretro.noiseproof.screen.CosmeticScreen;
import net.melretro.noiseproof.screen.Draw;
import net.melretro.noiseproof.screen.ModSettingsScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds a "Mod Ayarlar\u0131" button to the pause menu plus a character panel
 * on the right edge showing the live 3D player, the balance and the
 * equipped cosmetics.
 */
@Mixin(class_433.class)
public abstract class GameMenuScreenMixin extends class_437 {

    // Pause-menu logo.
    private static final class_2960 NC_LOGO =
            class_2960.method_60655("noiseproof", "textures/gui/scoreboard_logo.png");

    /**
     * Panel geometry in screen pixels. It is recomputed on every init, so it follows window
     * resizes; ncAvatarBottom is the lower edge of the avatar frame.
     */
    private int ncPanelX, ncPanelY, ncPanelW, ncPanelH, ncAvatarBottom;

    protected GameMenuScreenMixin(class_2561 title) {
        super(title);
    }

    /**
     * Runs after the vanilla init has added its widgets, so the scans below see the complete
     * widget list.
     */
    @Inject(method = "method_25426", at = @At("RETURN"))
    private void noiseproof$init(CallbackInfo ci) {
        // Hide the menu's text widgets.
        for (class_364 element : this.method_25396()) {
            if (element instanceof class_7842 row) {
                row.field_22764 = false;
            }
        }
        // Place the new button below the lowest visible button.
        int surviving = Integer.MIN_VALUE;
        // Leaves surviving as the largest bottom edge (top plus height) of any visible button.
        // Integer.MIN_VALUE means none was found.
        for (class_364 element : this.method_25396()) {
            if (element instanceof class_4185 button && button.field_22764) {
                surviving = Math.max(surviving, button.method_46427() + button.method_25364());
            }
        }
        // With no visible button, no settings button is added at all.
        if (surviving != Integer.MIN_VALUE) {
            // Four pixels below the lowest button, but clamped so the 20-high button stays 4 above
            // the bottom. On a 240-high screen with buttons ending at 230, y is min(234, 216) =
            // 216.
            int y = Math.min(surviving + 4, this.field_22790 - 24);
            this.method_37063(class_4185.method_46430(
                            class_2561.method_43470("Mod Ayarlar\u0131"),
                            action -> {
                                // The click does nothing if the client reference is null. The
                                // settings screen receives this screen as its constructor
                                // argument.
                                if (this.field_22787 != null)
                                    this.field_22787.method_1507(
                                            new ModSettingsScreen(this));
                            })
                    .method_46434(this.field_22789 / 2 - 102, y, 204, 20)
                    .method_46431());
        }

        // The panel starts right of the centred 204-wide button column (half width 102, plus 1) or
        // 186 from the right edge, whichever is further right. A width of 854 gives max(530, 668)
        // = 668.
        this.ncPanelX = Math.max(this.field_22789 / 2 + 103, this.field_22789 - 186);
        // Width is the space left after a 10-pixel right margin, capped at 160 and never negative.
        // For a width of 854 that is 854 − 668 − 10 = 176, capped to 160.
        this.ncPanelW = Math.min(160, Math.max(0, this.field_22789 - this.ncPanelX - 10));
        // Height is capped at 220 and otherwise leaves 36 pixels, split by the centring below. A
        // screen height of 480 gives 220 and a panel y of 130.
        this.ncPanelH = Math.min(220, this.field_22790 - 36);
        this.ncPanelY = (this.field_22790 - this.ncPanelH) / 2;
        // The avatar ends 132 below the panel top, or 89 above the panel bottom on short panels,
        // leaving room for the cosmetic list and button. With a height of 220 this is min(y+132,
        // y+131) = y+131.
        this.ncAvatarBottom = Math.min(
                this.ncPanelY + 132, this.ncPanelY + this.ncPanelH - 89);
        // Only starts the refresh; render reads accountLoaded and shows a loading line until the
        // data arrives.
        CosmeticManager.refreshAccountAsync();
    }

    @Inject(method = "method_25420", at = @At("TAIL"))
    private void noiseproof$renderBackground(class_332 g, int mouseX, int mouseY, float delta,
                                             CallbackInfo ci) {
        // Pause-menu logo.
        int logoW = 112, logoH = 66;
        // Drawn on every background render, even when the panel is hidden.
        g.method_25302(
                class_1921::method_62277, NC_LOGO,
                field_22789 / 2 - logoW / 2, 13,
                0.0F, 0.0F, logoW, logoH, 256, 151, 256, 151);
        // Narrow windows hide the panel.
        if (this.ncPanelW < 125 || this.field_22787 == null) return;
        int x = this.ncPanelX, y = this.ncPanelY, w = this.ncPanelW, h = this.ncPanelH;
        // Draw order sets layering: shadow, then fill, then border, then the accent strip and text
        // on top.
        Draw.dropShadow(g, x, y, w, h, 9, 8, 0xB0);
        Draw.roundedRect(g, x, y, w, h, 9, 0xEE101821);
        Draw.roundedRectBorder(g, x, y, w, h, 9, 1, 0xFF416173, 0xEE101821);
        g.method_25294(x + 12, y, x + w - 12, y + 2, 0xFFE7C978);
        g.method_27534(this.field_22793, class_2561.method_43470("KARAKTER"),
                x + w / 2, y + 13, 0xFFB9CBD5);
        // Balance row.
        String balance = CosmeticManager.accountLoaded()
                ? CosmeticManager.balance() + " NoiseAltın"
                : "NoiseAltın yükleniyor";
        g.method_27534(this.field_22793, class_2561.method_43470(balance),
                x + w / 2, y + 29, 0xFFF1C862);
        // The avatar rect is inset 13 from each side and starts 46 below the top, under the title
        // and balance rows. drawAvatar recomputes these same values.
        int ax0 = x + 13, ax1 = x + w - 13, ay0 = y + 46, ay1 = this.ncAvatarBottom;
        // Avatar frame behind the 3D model.
        Draw.roundedRect(g, ax0, ay0, ax1 - ax0, ay1 - ay0, 6, 0xFF0A1018);
        // One line per equipped cosmetic, as long as it fits the panel.
        int ey = ay1 + 9;
        Map<CosmeticManager.Slot, String> equipped = CosmeticManager.localEquipped();
        // An empty map shows a placeholder line instead of names.
        if (equipped.isEmpty()) {
            g.method_27534(this.field_22793,
                    class_2561.method_43470("Kozmetik kuşanılmadı"),
                    x + w / 2, ey, 0xFF8497A3);
        } else {
            for (var entry : equipped.entrySet()) {
                CosmeticManager.CosmeticInfo cosmetic =
                        CosmeticManager.catalogById().get(entry.getValue());
                // Unknown ids are skipped. Once ey passes 56 above the panel bottom, the loop
                // keeps iterating but draws nothing more, so names never reach the button that
                // starts 34 above the bottom.
                if (cosmetic == null || ey > y + h - 56) continue;
                // Names are trimmed to the panel width minus 26 pixels.
                String name = this.field_22793.method_27523(
                        cosmetic.name(), w - 26);
                g.method_27534(this.field_22793,
                        class_2561.method_43470(name), x + w / 2, ey, 0xFFD6E4E9);
                ey += 12;
            }
        }
        // The click handler hit-tests these same offsets: x + 12, y + h − 34, width w − 24, height
        // 23.
        int bh = 23, bx = x + 12, by = y + h - 34, bw = w - 24;
        // Hover only changes the button's fill colour.
        boolean hot = ncInside(mouseX, mouseY, bx, by, bw, bh);
        Draw.roundedRect(g, bx, by, bw, bh, 5, hot ? 0xFF44879A : 0xFF285C70);
        g.method_27534(this.field_22793, class_2561.method_43470("Kozmetikler"),
                x + w / 2, by + 7, 0xFFFFFFFF);
        // The model is drawn last so it lands on top of the avatar frame.
        noiseproof$drawAvatar(g);
    }

    /**
     * Draw the local player scaled to fit the panel's avatar rect. Any
     * renderer failure is logged.
     */
    private void noiseproof$drawAvatar(class_332 g) {
        // Uses the same width gate as the panel, and also needs a non-null player because the
        // model is built from it.
        if (this.ncPanelW < 125 || this.field_22787 == null
                || this.field_22787.field_1724 == null) return;
        // Start the entity pass on a cleared depth buffer.
        g.method_51452();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.clearDepth(1.0D);
        RenderSystem.clear(256);
        try {
            int ax0 = this.ncPanelX + 13, ax1 = this.ncPanelX + this.ncPanelW - 13;
            int ay0 = this.ncPanelY + 46, ay1 = this.ncAvatarBottom;
            float cx = (ax0 + ax1) / 2.0f, cy = (ay0 + ay1) / 2.0f;
            // The model size fits the smaller of height / 2.4 and width / 2.8, at least 1. A
            // 134×85 rect gives min(35.4, 47.9), rounded to 35.
            int size = Math.max(1, Math.round(Math.min(
                    (ay1 - ay0) / 2.4f, (ax1 - ax0) / 2.8f)));
            class_490.method_2486(g, ax0, ay0, ax1, ay1, size, 0.0625f, cx, cy,
                    this.field_22787.field_1724);
        } catch (Throwable t) {
            // The error is printed and swallowed, so the rest of the pause screen keeps rendering.
            System.err.println("[NoiseProof] pause-avatar failed: " + t);
            t.printStackTrace();
        }
    }

    /**
     * Left clicks on the panel button are consumed and return true, even when the client is null
     * and nothing opens. All other clicks go to the normal handling.
     */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Uses the same ≥125 width gate as rendering, so the button cannot be clicked while it is
        // not drawn.
        if (button == 0 && this.ncPanelW >= 125
                && ncInside(mouseX, mouseY, ncPanelX + 12,
                ncPanelY + ncPanelH - 34, ncPanelW - 24, 23)) {
            if (this.field_22787 != null)
                this.field_22787.method_1507(new CosmeticScreen(this));
            return true;
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    private static boolean ncInside(
            double mx, double my, int x, int y, int w, int h) {
        // Half-open rectangle: the left and top edges count as inside, while x + w and y + h fall
        // outside.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }
}
