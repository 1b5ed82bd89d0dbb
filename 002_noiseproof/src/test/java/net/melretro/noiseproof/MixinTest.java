/*
 * Starts the game in a child JVM per test with a session and the backend address as system
 * properties, drives it with scripted actions passed as program arguments, and checks what the
 * game prints for the frame after one chosen action. Each test gets a fresh temporary folder as
 * its game directory, so config written for one run doesn't reach another.
 */
package net.melretro.noiseproof;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The mod's mixins as KnotClient applies them with Mixin, in a child JVM as the game starts the mod. */
public class MixinTest {
    /**
     * Expected right before a launcher user's name in the tab list, compared as a raw character.
     */
    private static final String BADGE = "\ue100";
    private static List<String> session;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void backend() {
        // Built after Games has loaded, which logs in at the backend to derive the session key.
        session = List.of("-Dnoiseproof.user=Ayse", "-Dnoiseproof.dk=" + Games.DK_B64,
                "-Dnoiseproof.backend=http://127.0.0.1:" + Games.BACKEND.port());
    }

    /** The lines printed for the frame after the action. */
    private static String frame(Games.Run run, String action) {
        String out = run.out();
        // A frame's section runs from its "[frame] action:" header to the next "[frame] " header
        // or the end of the output; searching from start + 1 skips the header itself.
        int start = out.indexOf("[frame] " + action + ":");
        assertTrue(out, start >= 0);
        int end = out.indexOf("[frame] ", start + 1);
        return out.substring(start, end < 0 ? out.length() : end);
    }

    @Test
    public void pauseMenuHasTheSettingsButtonAndTheCharacterPanel() throws Exception {
        // Actions run in order and each is logged under its own text, which is what frame() looks
        // up: a key given by its code, a wait, then a click at 427,220.
        Games.Run run = Games.run(tmp.newFolder().toPath(), session, Map.of(), null,
                "--press", "256", "--wait", "40", "--click", "427,220");
        String menu = frame(run, "--wait 40");
        assertTrue(menu, menu.contains(") Mod Ayarları\n"));
        assertTrue(menu, menu.contains(") KARAKTER\n"));
        assertTrue(menu, menu.contains(") 1250 NoiseAltın\n"));
        // The click on the pause menu opens the mod settings screen, whose title shows in the
        // frame after it.
        assertTrue(frame(run, "--click 427,220"), frame(run, "--click 427,220").contains(") MELRETRO / MOD AYARLARI\n"));
    }

    @Test
    public void tabListAndPlayersCarryBadgeCapeAndCosmetics() throws Exception {
        Games.Run run = Games.run(tmp.newFolder().toPath(), session, Map.of(), null,
                "--join", "--player", "Mert", "--wait", "100", "--press", "258", "--press", "294");
        String tab = frame(run, "--press 258");
        // Only the local player, who has a launcher session, gets the badge; the added player is
        // listed plainly.
        assertTrue(tab, tab.contains(") " + BADGE + "Ayse\n"));
        assertTrue(tab, tab.contains(") Mert\n"));
        assertTrue(tab, tab.contains("[world] player Mert no cape\n  [world]   colour #ffffffff\n  [world]   name tag Mert\n"
                + "  [world]   item minecraft:hat_crown\n"));
        String third = frame(run, "--press 294");
        // The cape texture id ends in 64 hex digits.
        assertTrue(third, third.matches("(?s).*\\[world] player Ayse cape noiseproof:capes/custom_[0-9a-f]{64}\n.*"));
        assertTrue(third, third.contains("[world]   item minecraft:hat_cowboy\n  [world]   item minecraft:wings_dragon\n"));
    }

    @Test
    public void visualModulesChangeTheWorldOnlyWhileOn() throws Exception {
        // The same actions run twice, once with six modules switched on in the config and once in
        // an empty folder, so each difference below is one module's effect.
        String[] actions = {"--attack", "3", "--press", "294", "--turn", "30"};
        Path on = tmp.newFolder().toPath();
        Files.createDirectories(on.resolve("config"));
        Files.writeString(on.resolve("config/noiseproof.properties"), "p1.hitcolor.enabled=true\np1.weather.enabled=true\n"
                + "p1.motionblur.enabled=true\np1.itemphysics.enabled=true\np1.ownname.enabled=true\np1.blockoutline.enabled=true\n");
        String world = frame(Games.run(on, session, Map.of(), null, actions), "--turn 30");
        // Outline, hit tint, own name tag, fixed time of day, dropped item orientation and blur
        // are checked here and shown absent or at their defaults in the second run.
        assertTrue(world, world.contains("block outline BlockPos{x=0, y=63, z=0} width 2.0 colour #ff4fc3f7\n"));
        assertTrue(world, world.contains("[world] player Target no cape\n  [world]   colour #a04fc3f7\n"));
        assertTrue(world, world.contains("[world]   name tag Ayse\n"));
        assertTrue(world, world.contains("time of day 6000\n"));
        assertTrue(world, world.contains("dropped item up (0.0, 0.0, 1.0)\n"));
        assertTrue(world, world.contains("[world] blur\n"));

        world = frame(Games.run(tmp.newFolder().toPath(), session, Map.of(), null, actions), "--turn 30");
        assertTrue(world, world.contains("block outline BlockPos{x=0, y=63, z=0} width 1.0 colour #66000000\n"));
        assertTrue(world, world.contains("[world] player Target no cape\n  [world]   colour #ffffffff\n"));
        assertTrue(world, world.contains("[world] player Ayse"));
        assertFalse(world, world.contains("name tag Ayse"));
        assertFalse(world, world.contains("time of day 6000\n"));
        assertTrue(world, world.contains("dropped item up (0.0, 1.0, 0.0)\n"));
        assertFalse(world, world.contains("blur"));
    }
}
