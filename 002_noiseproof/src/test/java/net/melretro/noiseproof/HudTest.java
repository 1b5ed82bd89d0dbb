/*
 * Drives the HUD in one shared game: it moves and equips the player, clicks, attacks and presses
 * keys, then reads the draw calls of a frame to check module texts, fills and colours. Module
 * settings live in static NoiseHud fields, so tests that change them set them back at the end or
 * in a finally block. Layout and colour rules are also checked on throwaway Module objects, and
 * the editor test checks that drags, nudges, resizes and reset reach config/noiseproof.properties.
 */
package net.melretro.noiseproof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lwjgl.glfw.GLFW;

import net.fabricmc.loader.impl.standin.StandInGame;
import net.melretro.noiseproof.hud.NoiseHud;
import net.melretro.noiseproof.screen.HudEditorScreen;
import net.melretro.noiseproof.screen.ModSettingsScreen;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_332;
import net.minecraft.class_746;

/** HUD modules drawn in the stand-in game from its state, their layout rules and the HUD editor. */
public class HudTest {
    @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
    private static StandInGame game;
    private static Path dir;

    @BeforeClass
    public static void start() throws Exception {
        dir = tmp.newFolder().toPath();
        game = Games.start(dir, 854, 480);
    }

    /** The texts of one frame, joined in drawing order. */
    private static String texts(List<class_332.Drawn> drawn) {
        // Joining with | keeps the boundaries between draw calls, so an expectation such as
        // "FPS|2" pins both the text and the order the pieces were drawn in.
        return drawn.stream().filter(d -> d.kind().equals("text")).map(class_332.Drawn::what).collect(Collectors.joining("|"));
    }

    @Test
    public void modulesDrawTheGameState() throws Exception {
        long end = System.currentTimeMillis() + 1100;
        while (System.currentTimeMillis() < end) game.frame(); // a second of frames for the frame rate
        class_746 player = game.client.field_1724;
        // Coordinates are shown floored: 12.7 gives 12, 70 stays 70 and -5.2 gives -6.
        player.method_5814(12.7, 70, -5.2);
        class_1799 helmet = new class_1799(class_1802.field_8805);
        helmet.method_7974(63);
        player.method_5673(class_1304.field_6169, helmet);
        player.method_5673(class_1304.field_6173, new class_1799(class_1802.field_8802));
        // Each press and release gets its own frame; the CPS text reads left count then right
        // count, "2 | 1".
        for (int button : new int[]{0, 0, 1}) { // two left clicks, one right
            game.mouseDown(10, 10, button);
            game.frame();
            game.mouseUp(10, 10, button);
            game.frame();
        }
        NoiseHud.COMBO.enabled = true;
        // After two attacks the combo module shows 2, and the 3.0 passed to attack shows as 3.00
        // blok.
        game.attack(3.0);
        game.attack(3.0);
        game.pressKey(GLFW.GLFW_KEY_W);
        List<class_332.Drawn> drawn = game.frame();
        game.releaseKey(GLFW.GLFW_KEY_W);

        String texts = texts(drawn);
        assertTrue(texts, texts.startsWith(game.client.method_47599() + "| FPS|2 | 1| CPS|X |12|  Y |70|  Z |-6|"));
        assertTrue(game.client.method_47599() > 0);
        assertTrue(texts, texts.contains("|2| kombo  |3.00| blok"));
        assertTrue(texts, texts.contains("|300|1561|")); // helmet 363 - 63, the sword in hand
        assertTrue(drawn.stream().anyMatch(d -> d.kind().equals("item") && d.what().contains("diamond_helmet")));
        // The forward key is lit with the module's (white) colour while held.
        class_332.Drawn w = drawn.stream().filter(d -> "W".equals(d.what())).findFirst().orElseThrow();
        // The fill must span the label horizontally and start at or above it; its colour is white
        // RGB with alpha 0xD9.
        assertTrue(drawn.stream().anyMatch(d -> d.kind().equals("fill") && d.color() == 0xD9FFFFFF
                && d.x1() <= w.x1() && d.x2() >= w.x2() && d.y1() <= w.y1()));
        // Taking a hit ends the combo.
        player.field_6235 = 10;
        // One tick with the value set is enough to end the combo; it is put back to 0 before the
        // next frame is read.
        game.tick(1);
        player.field_6235 = 0;
        assertTrue(texts(game.frame()).contains("|0| kombo  "));
        NoiseHud.COMBO.enabled = false;
    }

    @Test
    public void visualModulesApplyAndUndo() {
        NoiseHud.CROSSHAIR.enabled = NoiseHud.FULLBRIGHT.enabled = NoiseHud.WEATHER_TIME.enabled = true;
        NoiseHud.CROSSHAIR.crosshairLength = 5;
        NoiseHud.CROSSHAIR.crosshairGap = 2;
        var gamma = game.client.field_1690.method_42473();
        // Gamma starts at 0.3 so it can be seen both forced to 1.0 and restored afterwards.
        gamma.method_41748(0.3);
        // The world value set to 1 here reads 0 while the weather module is on and 1 again once it
        // is off.
        game.client.field_1687.method_8519(1f);
        game.tick(1);
        // The left arm of the crosshair ends gap pixels before the centre, length long.
        assertTrue(game.frame().stream().anyMatch(d -> d.kind().equals("fill") && d.x1() == 427 - 2 - 5 && d.x2() == 427 - 2));
        assertEquals(1.0, gamma.method_41753(), 0);
        assertEquals(0f, game.client.field_1687.method_8430(1f), 0);
        NoiseHud.CROSSHAIR.enabled = NoiseHud.FULLBRIGHT.enabled = NoiseHud.WEATHER_TIME.enabled = false;
        game.tick(1);
        assertEquals(0.3, gamma.method_41753(), 0);
        assertEquals(1f, game.client.field_1687.method_8430(1f), 0);
    }

    @Test
    public void anchorsKeepAPositionAcrossWindowSizes() {
        NoiseHud.Module m = new NoiseHud.Module("t", "T", "", true, 0, 0);
        for (String anchor : List.of("TOP_LEFT", "CENTER", "BOTTOM_RIGHT")) {
            m.anchor = anchor;
            m.margin = 3;
            // setScreenPosition turns an absolute box position into offsets from the anchor and
            // screenX/screenY turn them back, so at the same window size every anchor returns 100,
            // 50 whatever the margin.
            m.setScreenPosition(100, 50, 854, 480, 40, 10);
            assertEquals(100, m.screenX(854, 40));
            assertEquals(50, m.screenY(480, 10));
        }
        // Bottom-right keeps its distance from the right and bottom edges in a bigger window.
        assertEquals(100 + 146, m.screenX(1000, 40));
        assertEquals(50 + 120, m.screenY(600, 10));
        m.anchor = "CENTER";
        m.setScreenPosition(100, 50, 854, 480, 40, 10);
        // A centred box moves by half the growth: 146 / 2 = 73.
        assertEquals(100 + 73, m.screenX(1000, 40));
    }

    @Test
    public void moduleColourFoldsRainbowAndOpacity() throws Exception {
        NoiseHud.Module m = new NoiseHud.Module("t", "T", "", true, 0, 0);
        m.color = 0xFF0000;
        m.opacity = 0.5f;
        assertEquals(0x80FF0000, NoiseHud.moduleColor(m));
        m.rainbow = "STATIC";
        m.rainbowSaturation = 0.5f;
        assertEquals(0x80FF7F7F, NoiseHud.moduleColor(m)); // hue of red, half saturation
        m.rainbow = "ANIMATED";
        m.rainbowSpeed = 5f;
        // With ANIMATED the colour depends on time: two reads 120 ms apart at speed 5 differ.
        int before = NoiseHud.moduleColor(m);
        Thread.sleep(120);
        assertNotEquals(before, NoiseHud.moduleColor(m));
    }

    @Test
    public void boxSettingsChangeWhatIsDrawn() {
        NoiseHud.Module m = NoiseHud.COORDS;
        m.background = "SOLID";
        m.backgroundColor = 0x101820;
        m.backgroundOpacity = 0.5f;
        m.border = true;
        m.borderColor = 0x00FF00;
        m.uppercase = true;
        m.prefix = "pos: ";
        m.suffix = "!";
        m.autoSize = false;
        m.fixedWidth = 200;
        m.alignment = "RIGHT";
        m.paddingX = 4;
        // The finally block puts COORDS' background, border, case, prefix, suffix, auto size and
        // padding back, since the editor test measures this same static module.
        try {
            List<class_332.Drawn> drawn = game.frame();
            int left = m.screenX(854, 200);
            // Background opacity 0.5 folds into alpha 0x80 over 0x101820, the border is fully
            // opaque, and both fills start at the box's left edge from screenX with the fixed
            // width of 200.
            assertTrue(drawn.stream().anyMatch(d -> d.kind().equals("fill") && d.color() == 0x80101820 && d.x1() == left));
            assertTrue(drawn.stream().anyMatch(d -> d.kind().equals("fill") && d.color() == 0xFF00FF00 && d.x1() == left));
            String texts = texts(drawn);
            // Uppercase applies to the prefix as well, and the prefix is drawn before the module's
            // own text.
            assertTrue(texts, texts.contains("|POS: |X |"));
            class_332.Drawn last = drawn.stream().filter(d -> "!".equals(d.what())).findFirst().orElseThrow();
            // Right alignment puts the end of the suffix at the box's right edge minus paddingX:
            // left + 200 - 4.
            assertEquals(left + 200 - 4, last.x2());
        } finally {
            m.background = "NONE";
            m.border = m.uppercase = false;
            m.prefix = m.suffix = "";
            m.autoSize = true;
            m.paddingX = 0;
        }
    }

    @Test
    public void editorDragSnapResizeKeysAndResetAreSaved() throws Exception {
        game.openScreen(new ModSettingsScreen(null));
        game.frame();
        game.click(50, 440, 0); // "HUD Düzeni"
        assertTrue(game.client.field_1755 instanceof HudEditorScreen);
        game.frame();
        NoiseHud.Module fps = NoiseHud.FPS, coords = NoiseHud.COORDS;
        int w = Math.max(14, (int) (NoiseHud.width(game.client, fps) * fps.scale));
        int x = fps.screenX(854, w), y = fps.screenY(480, 9);
        // Dropped 2 px off the screen's middle, the box snaps onto it.
        game.drag(x + 2, y + 2, 0, 427 - w / 2 - x + 2, 200);
        assertEquals(427 - w / 2, fps.screenX(854, w));
        // An arrow key moves the box 1 px after the snap without snapping it back.
        game.pressKey(GLFW.GLFW_KEY_RIGHT);
        game.releaseKey(GLFW.GLFW_KEY_RIGHT);
        assertEquals(427 - w / 2 + 1, fps.screenX(854, w));
        int cw = NoiseHud.width(game.client, coords);
        int cx = coords.screenX(854, cw), cy = coords.screenY(480, 8);
        // Grabbing the bottom-right pixel and dragging cw + 1 to the right about doubles the
        // width, hence scale 2.0 within 0.05.
        game.drag(cx + cw - 1, cy + 8 - 1, 0, cw + 1, 0); // the resize handle, one width to the right
        assertEquals(2.0f, coords.scale, 0.05f);
        Properties p = new Properties();
        // The file is read while the editor is still open, so changes are written as they happen,
        // under keys of the form p1.<module>.<field>.
        try (InputStream in = Files.newInputStream(dir.resolve("config/noiseproof.properties"))) { p.load(in); }
        assertEquals(Integer.toString(fps.x), p.getProperty("p1.fps.x"));
        assertEquals(Float.toString(coords.scale), p.getProperty("p1.coords.scale"));

        // Reset sits near the bottom centre; after it fps.x is 4, the coords scale is 1.0 and the
        // file holds the reset values too.
        game.click(427, 480 - 16 - 6 + 4, 0); // Sıfırla
        assertEquals(4, fps.x);
        assertEquals(1.0f, coords.scale, 0f);
        p.clear();
        try (InputStream in = Files.newInputStream(dir.resolve("config/noiseproof.properties"))) { p.load(in); }
        assertEquals("4", p.getProperty("p1.fps.x"));
        game.openScreen(null);
    }
}
