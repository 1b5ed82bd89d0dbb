/*
 * Checks the client mod end to end in one shared game started with a launcher session: the login
 * handshake reply and its attestation, skill packets feeding the HUD and the skill keys, the menu
 * key and the window icon. The game is started once for the whole class, so key bindings and mod
 * state carry over between tests, and each test begins with any screen closed. The handshake test
 * also starts a child JVM to see how launcher properties and a mods folder set the attestation
 * flags.
 */
package net.melretro.noiseproof;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lwjgl.glfw.GLFW;

import net.fabricmc.loader.impl.standin.StandInGame;
import net.melretro.noiseproof.screen.ModSettingsScreen;
import net.melretro.noiseproof.skill.SkillPayload;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_332;
import net.minecraft.class_634;

/** The mod in the running stand-in game with a launcher session: handshake, skills, menu key, window icon. */
public class ClientTest {
    @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
    private static StandInGame game;

    @BeforeClass
    public static void start() throws Exception {
        game = Games.start(tmp.newFolder().toPath(), 854, 480);
    }

    @Before
    public void noScreen() {
        // Closes whatever screen an earlier test left open, so each test starts in the world view
        // whatever order JUnit runs them in.
        game.openScreen(null);
    }

    @Test
    public void handshakeReplyCarriesBothTagsUnderTheSessionKey() throws Exception {
        byte[] nonce = new byte[32];
        new SecureRandom().nextBytes(nonce);
        // The reply is read back in order: a 32-byte login tag, then an attestation whose length
        // method_10816 reads first, then every remaining byte as the attestation tag.
        class_2540 reply = new class_2540().method_52983(game.loginQuery(class_2960.method_60655("noiseauth", "handshake"), nonce));
        byte[] loginTag = new byte[32];
        reply.method_52979(loginTag);
        byte[] att = new byte[reply.method_10816()];
        reply.method_52979(att);
        byte[] attestTag = new byte[reply.readableBytes()];
        reply.method_52979(attestTag);
        // Both tags are HMAC-SHA256 under the session key; the login label ends with the user name
        // in lower case, and this tag covers only the nonce after it.
        assertArrayEquals(Games.hmac(Games.DK, "MELRETRO-LOGIN-v3|ayse|".getBytes(StandardCharsets.UTF_8), nonce), loginTag);
        // [3][flags][count][count × 16-byte jar hash prefix]
        assertEquals(3, att[0]);
        // Three header bytes plus 16 per counted jar: a count of 2 gives 3 + 32 = 35 bytes.
        assertEquals(3 + 16 * att[2], att.length);
        // The attestation tag uses a different label and covers the nonce followed by the
        // attestation bytes, so it differs from the login tag for the same nonce.
        assertArrayEquals(Games.hmac(Games.DK, "MELRETRO-ATTEST-v1|ayse|".getBytes(StandardCharsets.UTF_8), nonce, att), attestTag);
        // A launcher start (noiseproof.launch) with a file in mods/ marks the mods-folder flag (0x40).
        Path dir = tmp.newFolder().toPath();
        Files.createDirectories(dir.resolve("mods"));
        Files.writeString(dir.resolve("mods/extra.jar"), "x");
        Games.Run run = Games.run(dir, List.of("-Dnoiseproof.launch=1", "-Dnoiseproof.user=Ayse",
                "-Dnoiseproof.dk=" + Games.DK_B64), Map.of(), null, "--handshake");
        // The captured group is the flags byte, as two hex digits, right after version 03 in the
        // printed attestation.
        Matcher flags = Pattern.compile("attestation 03([0-9a-f]{2})").matcher(run.out());
        assertTrue(run.out(), flags.find());
        assertEquals(0x40, Integer.parseInt(flags.group(1), 16) & 0x40);
    }

    @Test
    public void skillPacketFillsTheHudAndSkillKeysSendCommands() throws Exception {
        class_634 server = game.join();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A count byte, then per skill: texture id and name as writeUTF strings, then remaining
        // and total cooldown in milliseconds, so the first skill is halfway through its 5000 ms.
        out.writeByte(2);
        out.writeUTF("noiseproof:textures/skill/dash.png"); out.writeUTF("Atılma"); out.writeInt(2500); out.writeInt(5000);
        out.writeUTF("noiseproof:textures/skill/heal.png"); out.writeUTF("Şifa"); out.writeInt(0); out.writeInt(8000);
        game.receivePlay(new SkillPayload(bytes.toByteArray()));
        game.tick(1);
        List<class_332.Drawn> drawn = game.frame();
        assertTrue(drawn.stream().anyMatch(d -> "noiseproof:textures/skill/dash.png".equals(d.what())));
        // 2.5 s of cooldown left shows as 3 on the first icon, key labels beside both.
        assertTrue(drawn.stream().anyMatch(d -> d.kind().equals("text") && "3".equals(d.what())));
        assertTrue(drawn.stream().anyMatch(d -> d.kind().equals("text") && "X".equals(d.what())));

        int[] keys = {GLFW.GLFW_KEY_Z, GLFW.GLFW_KEY_X, GLFW.GLFW_KEY_C, GLFW.GLFW_KEY_V, GLFW.GLFW_KEY_B};
        for (int key : keys) {
            game.pressKey(key);
            game.tick(1);
            game.releaseKey(key);
        }
        // Five keys send five commands numbered from 1, although the packet described only two
        // skills.
        assertEquals(List.of("nskill 1", "nskill 2", "nskill 3", "nskill 4", "nskill 5"), server.commands);
        // The creative toolbar keys (C, X) clashed with skill keys and were cleared.
        for (class_304 k : game.client.field_1690.field_1839) {
            if (k.method_1431().contains("Toolbar")) assertTrue(k.toString(), k.method_1415());
        }
    }

    @Test
    public void menuKeyOpensTheSettingsScreen() {
        // The mod polls the window's key state, which GLFW reports for a real X11 key event.
        game.pressKey(GLFW.GLFW_KEY_RIGHT_SHIFT);
        // The key is polled during the tick, so it must still be down here; releasing it
        // afterwards keeps it from staying down for later tests.
        game.tick(1);
        game.releaseKey(GLFW.GLFW_KEY_RIGHT_SHIFT);
        assertTrue(String.valueOf(game.client.field_1755), game.client.field_1755 instanceof ModSettingsScreen);
    }

    @Test
    public void windowIconIsApplied() {
        assertTrue(NoiseProofClient.iconApplied);
    }
}
