/*
 * Drives ModSettingsScreen and ColorPickerScreen in one StandInGame of 854 by 1300, started once
 * for the class over a shared temporary folder. It clicks at fixed pixel positions, types
 * characters and presses keys. Results are checked both in NoiseHud's static fields and in
 * config/noiseproof.properties read from disk. Helpers find controls by scanning one frame's draw
 * calls for text at known x positions, so every coordinate depends on the layout. The game, the
 * folder and NoiseHud's fields are not reset between tests.
 */
package net.melretro.noiseproof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lwjgl.glfw.GLFW;

import net.fabricmc.loader.impl.standin.StandInGame;
import net.melretro.noiseproof.hud.NoiseHud;
import net.melretro.noiseproof.screen.ColorPickerScreen;
import net.melretro.noiseproof.screen.ModSettingsScreen;
import net.melretro.noiseproof.settings.ModRegistry;
import net.melretro.noiseproof.settings.Setting;
import net.minecraft.class_332;

/** The mod settings screen and the colour picker, driven by clicks and keys in the stand-in game (854x1300). */
public class SettingsScreenTest {
    @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
    private static StandInGame game;
    private static Path dir;

    @BeforeClass
    public static void start() throws Exception {
        dir = tmp.newFolder().toPath();
        // Every coordinate below assumes this 854 by 1300 size; the colour picker is centred from
        // the 1300 height.
        game = Games.start(dir, 854, 1300);
    }

    private static ModSettingsScreen open() {
        // With a null parent, each call gets a fresh screen, drawn once before the first click.
        ModSettingsScreen screen = new ModSettingsScreen(null);
        game.openScreen(screen);
        game.frame();
        return screen;
    }

    /** Names in the mod list (drawn at 134, 82 + 47 × row). */
    private static List<String> listed() {
        // Keeps only text at x 134 whose y is 82 plus a multiple of 47, for example 82, 129 and
        // 176 for rows 0 to 2.
        return game.frame().stream().filter(d -> d.kind().equals("text") && d.x1() == 134 && (d.y1() - 82) % 47 == 0)
                .map(class_332.Drawn::what).toList();
    }

    /** Top of the setting row whose label is drawn at x 342. */
    private static int row(String label) {
        // Labels sit 7 below their row's top; callers add 10 to hit a field or button, or 30 for a
        // slider or option list. A missing label fails with its name.
        return game.frame().stream().filter(d -> d.kind().equals("text") && d.x1() == 342 && label.equals(d.what()))
                .findFirst().orElseThrow(() -> new AssertionError("no row " + label)).y1() - 7;
    }

    private static void type(String text) {
        for (char c : text.toCharArray()) game.typeChar(c);
    }

    private static void key(int key) {
        game.pressKey(key);
        game.releaseKey(key);
    }

    private static Properties saved() throws Exception {
        Properties p = new Properties();
        // Read from disk on each call, so assertions see what was written rather than the fields
        // in memory.
        try (InputStream in = Files.newInputStream(dir.resolve("config/noiseproof.properties"))) {
            p.load(in);
        }
        return p;
    }

    @Test
    public void searchCategoriesAndToggle() throws Exception {
        open();
        // The box at 100,50 is the search field, since typing there narrows the list to one
        // module.
        game.click(100, 50, 0);
        type("koordinat");
        assertEquals(List.of("Koordinatlar"), listed());

        open();
        game.click(30, 165, 0); // "Görsel"
        assertEquals(List.of("Nişangâh", "Tam Parlaklık", "Vuruş Rengi", "Hava ve Saat", "Hareket Bulanıklığı",
                "Eşya Fiziği", "Kendi Adın", "Blok Çerçevesi"), listed());
        // List rows start at y 75, so y 85 is row 0; its switch sits at x 297.
        game.click(297, 85, 0); // the first row's switch
        assertTrue(NoiseHud.CROSSHAIR.enabled);
        assertEquals("true", saved().getProperty("p1.crosshair.enabled"));
    }

    @Test
    public void everySettingKindIsSetAndSaved() throws Exception {
        open(); // FPS is selected first
        game.click(400, row("Önek") + 10, 0);
        type("Kare ");
        key(GLFW.GLFW_KEY_ENTER);
        game.click(400, row("Büyük Harf") + 10, 0);
        // With 88 px being 40 % of the track starting at 580, the value is 0.5 + 0.4 × 2.5 = 1.5.
        game.click(580 + 88, row("Ölçek") + 30, 0); // 40 % along the 0.5..3 slider
        // This is the left edge at the new 1.5 scale under the old anchor, kept to compare after
        // the anchor changes.
        int left = NoiseHud.FPS.screenX(854, (int) (NoiseHud.width(game.client, NoiseHud.FPS) * NoiseHud.FPS.scale));
        int anchor = row("Sabit Nokta");
        game.click(400, anchor + 10, 0);
        game.frame();
        // Options open at row + 30, plus 3 px padding, each 20 high; + 5 lands inside index 2, so
        // the click is at anchor + 78.
        game.click(700, anchor + 30 + 3 + 2 * 20 + 5, 0); // third choice
        assertTrue(NoiseHud.FPS.uppercase);
        assertEquals(1.5f, NoiseHud.FPS.scale, 0.001f);
        assertEquals("TOP_RIGHT", NoiseHud.FPS.anchor);
        // The module keeps its place on screen when its anchor changes.
        assertEquals(left, NoiseHud.FPS.screenX(854, (int) (NoiseHud.width(game.client, NoiseHud.FPS) * 1.5f)));
        assertEquals("Kare ", NoiseHud.FPS.prefix);

        // Row 10 of the unfiltered list: 75 + 470 + 15 = 560.
        game.click(200, 75 + 10 * 47 + 15, 0); // Hareket Bulanıklığı
        // Clicking 12 px into the track moves only the lower end to 10, so the file holds
        // 10.0:180.0.
        game.click(592, row("Dönüş Hızı Aralığı") + 30, 0); // near the low end: 10°
        game.click(200, 75 + 4 * 47 + 15, 0); // Zırh
        int slots = row("Gösterilen Eşyalar");
        game.click(400, slots + 10, 0);
        game.frame();
        // Index 4 toggles HAND off, leaving the four armour slots asserted below.
        game.click(700, slots + 30 + 3 + 4 * 20 + 5, 0); // HAND off
        key(GLFW.GLFW_KEY_ESCAPE); // a multi-select stays open until closed
        game.click(200, 75 + 15 * 47 + 15, 0); // İstemci
        game.click(400, row("Mod Menüsü Tuşu") + 10, 0);
        key(GLFW.GLFW_KEY_K);

        Properties p = saved();
        assertEquals("true", p.getProperty("p1.fps.uppercase"));
        assertEquals("1.5", p.getProperty("p1.fps.scale"));
        assertEquals("TOP_RIGHT", p.getProperty("p1.fps.anchor"));
        assertEquals("Kare ", p.getProperty("p1.fps.prefix"));
        assertEquals("10.0:180.0", p.getProperty("p1.motionblur.speedRange"));
        assertEquals(Set.of("HEAD", "CHEST", "LEGS", "FEET"), NoiseHud.ARMOR.armorSlots);
        assertEquals(Set.of("HEAD", "CHEST", "LEGS", "FEET"), Set.of(p.getProperty("p1.armor.slots").split(",")));
        assertEquals("75", p.getProperty("p1.client.menuKey"));

        // The reset action returns the module's settings (but not its switch) to their defaults.
        game.click(200, 75 + 15, 0);
        // The first list row, clicked just before, is FPS; the reset must also write uppercase
        // false to disk.
        game.click(600, row("Mod Ayarlarını Sıfırla") + 10, 0);
        assertFalse(NoiseHud.FPS.uppercase);
        assertEquals("false", saved().getProperty("p1.fps.uppercase"));
        // A default on the step grid (3 × 0.1) is still the default after a reset.
        double[] value = {0};
        // Default 0.3 in 0..1 with step 0.1: in doubles 3 × 0.1 is 0.30000000000000004, yet
        // isDefault must hold after reset.
        Setting<Double> ratio = Setting.number("ratio", "Oran", "", 0.3, 0, 1, 0.1, "", null, () -> value[0], v -> value[0] = v);
        ratio.reset();
        assertTrue(String.valueOf(value[0]), ratio.isDefault());
    }

    @Test
    public void profilesKeepTheirOwnSettings() throws Exception {
        open();
        NoiseHud.COORDS.uppercase = true;
        NoiseHud.save();
        // Profile buttons sit at y 20, profile 1 at x 742 and profile 2 at x 769.
        game.click(769, 20, 0); // profile 2, never saved: defaults
        assertEquals(2, NoiseHud.activeProfile());
        assertFalse(NoiseHud.COORDS.uppercase);
        game.click(742, 20, 0); // back to 1, read from the file
        assertTrue(NoiseHud.COORDS.uppercase);
        assertEquals("1", saved().getProperty("profile"));
        assertEquals(ModRegistry.byId("coords").settings.stream().filter(s -> s.id.equals("uppercase")).findFirst()
                .orElseThrow().get(), true);
    }

    @Test
    public void colourPickerSetsAChannelAndATypedHexValue() throws Exception {
        open();
        game.click(400, row("Metin Rengi") + 10, 0);
        assertTrue(game.client.field_1755 instanceof ColorPickerScreen);
        // The picker is centred, so its top is (1300 − 178) / 2 = 561, and its left is 277.
        int x = 277, y = (1300 - 178) / 2;
        game.frame();
        // 90 px into the red bar is half way, which gives 128 of 255.
        game.click(x + 100 + 90, y + 47 + 4, 0); // red bar, half way
        assertEquals(128, NoiseHud.FPS.color >> 16 & 0xFF);
        game.click(x + 30, y + 178 - 30, 0); // hex field
        type("ff8800");
        key(GLFW.GLFW_KEY_ENTER);
        key(GLFW.GLFW_KEY_ESCAPE);
        assertTrue(game.client.field_1755 instanceof ModSettingsScreen);
        // The six typed digits become an opaque colour with alpha FF, and the file stores all
        // eight digits in upper case.
        assertEquals(0xFFFF8800, NoiseHud.FPS.color);
        assertEquals("FFFF8800", saved().getProperty("p1.fps.color"));
    }
}
