/*
 * Launches the game through Games.run with JVM options, environment variables, optional stdin text
 * and program arguments, then judges each run by its exit code and printed output. It covers three
 * session routes: system properties, a session file in the run folder, and a JSON line on stdin
 * carrying a boot tag. A run without a valid session ends with 72 unless fabric.development is
 * true, and the dynamic agent flag ends it with 73. Joining, a server handshake and the title
 * screen decide whether the client closes. A separate listener process checks the frames the game
 * sends to a Discord IPC socket.
 */
package net.melretro.noiseproof;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The mod's start as the launcher runs the game: session routes, integrity checks, leaving the server, Discord. */
public class SessionTest {
    /**
     * The success line is matched by substring because a run prints other lines too.
     */
    private static final String OK = "launcher oturumu doğrulandı (Ayse).";
    /**
     * These pass the user name and key as system properties; the agent-flag test reuses both
     * entries and only adds the flag.
     */
    private static final List<String> SESSION = List.of("-Dnoiseproof.user=Ayse", "-Dnoiseproof.dk=" + Games.DK_B64);

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void sessionFromPropertiesStartsTheMod() throws Exception {
        Games.Run run = Games.run(tmp.newFolder().toPath(), SESSION, Map.of(), null);
        // Passing the output as the message makes a wrong exit code show what the game printed.
        assertEquals(run.out(), 0, run.exit());
        assertTrue(run.out(), run.out().contains(OK));
    }

    @Test
    public void sessionFileIsReadAndDeleted() throws Exception {
        Path dir = tmp.newFolder().toPath();
        // The file holds the name line, then the key line, each ending in a newline; after the run
        // the file must be gone, not just read.
        Files.writeString(dir.resolve("noiseproof.session"), "Ayse\n" + Games.DK_B64 + "\n");
        Games.Run run = Games.run(dir, List.of(), Map.of(), null);
        assertTrue(run.out(), run.out().contains(OK));
        assertFalse(Files.exists(dir.resolve("noiseproof.session")));
    }

    @Test
    public void stdinSessionNeedsItsBootProof() throws Exception {
        // A fixed nonce of 32 zero bytes in URL-safe Base64 lets the test compute the matching tag
        // itself.
        String nonce = Base64.getUrlEncoder().encodeToString(new byte[32]);
        String server = "play.game.example:25565";
        // The tag signs the boot prefix, the lower-cased user name, the server and the nonce,
        // joined by '|' and keyed with Games.DK, while the JSON below keeps the name's capitals.
        String tag = Base64.getUrlEncoder().encodeToString(Games.hmac(Games.DK,
                ("MELRETRO-MOD-BOOT-v1|ayse|" + server + "|" + nonce).getBytes(StandardCharsets.UTF_8)));
        // The %s takes the tag, so the good and forged runs differ only there.
        String json = "{\"username\":\"Ayse\",\"dk\":\"" + Games.DK_B64 + "\",\"server\":\"" + server
                + "\",\"bootNonce\":\"" + nonce + "\",\"bootTag\":\"%s\"}\n";
        // With -Dnoiseproof.launch=1 and no user property, the session comes from this stdin line.
        Games.Run good = Games.run(tmp.newFolder().toPath(), List.of("-Dnoiseproof.launch=1"), Map.of(), String.format(json, tag));
        assertTrue(good.out(), good.out().contains(OK));
        // This is well-formed Base64 of 32 bytes not derived from Games.DK, so the run fails on
        // the tag's value alone.
        String forged = Base64.getUrlEncoder().encodeToString(new byte[32]);
        Games.Run bad = Games.run(tmp.newFolder().toPath(), List.of("-Dnoiseproof.launch=1"), Map.of(), String.format(json, forged));
        // A bad tag ends with the same 72 as having no session at all.
        assertEquals(72, bad.exit());
    }

    @Test
    public void withoutSessionTheGameStopsUnlessInDevelopment() throws Exception {
        Games.Run none = Games.run(tmp.newFolder().toPath(), List.of(), Map.of(), null);
        assertEquals(72, none.exit());
        assertTrue(none.out(), none.out().contains("yalnız resmi NoiseLauncher ile çalışır"));
        // With fabric.development=true the game runs without a session and reaches its normal stop
        // with exit 0.
        Games.Run dev = Games.run(tmp.newFolder().toPath(), List.of("-Dfabric.development=true"), Map.of(), null);
        assertEquals(dev.out(), 0, dev.exit());
        assertTrue(dev.out(), dev.out().contains("[game] stopped"));
    }

    @Test
    public void agentLoadingFlagStopsTheGameWith73() throws Exception {
        Games.Run run = Games.run(tmp.newFolder().toPath(),
                List.of(SESSION.get(0), SESSION.get(1), "-XX:+EnableDynamicAgentLoading"), Map.of(), null);
        // The session here is valid, so 73 rather than 72 tells an integrity failure apart from a
        // missing session.
        assertEquals(run.out(), 73, run.exit());
        assertTrue(run.out().contains("İstemci bütünlüğü doğrulanamadı"));
    }

    @Test
    public void manualMapCheckPrintsItsVerdict() {
        // main writes its verdict to System.out; the stream is restored in finally so a throw
        // cannot leave later tests writing into this buffer.
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            WindowsManualMapMonitor.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        assertEquals("MANUAL-MAP TEST CLEAN", out.toString(StandardCharsets.UTF_8).trim());
    }

    @Test
    public void leavingTheServerStopsTheClientButNotADeveloper() throws Exception {
        // Joining and then leaving ends the process at once, with exit 0 and without the normal
        // stop line.
        Games.Run player = Games.run(tmp.newFolder().toPath(), SESSION, Map.of(), null, "--join");
        assertEquals(0, player.exit());
        assertTrue(player.out(), player.out().contains("sunucu baglantisi bitti, aninda kapaniyor."));
        assertFalse(player.out().contains("[game] stopped"));
        // Without a prior handshake, the title screen does not close the client, and the game
        // reaches its normal stop.
        Games.Run title = Games.run(tmp.newFolder().toPath(), SESSION, Map.of(), null, "--screen", "net.minecraft.class_442");
        assertTrue(title.out(), title.out().contains("[game] stopped"));
        // After a handshake, the same screen counts as a menu off the server and closes the client
        // at once.
        Games.Run tried = Games.run(tmp.newFolder().toPath(), SESSION, Map.of(), null,
                "--handshake", "--screen", "net.minecraft.class_442");
        assertEquals(0, tried.exit());
        assertTrue(tried.out(), tried.out().contains("sunucu disi menu, kapaniyor."));
        assertFalse(tried.out().contains("[game] stopped"));
        // A developer account, keyed by Games.login in standard Base64, gets all three triggers
        // yet stays on the menu and stops normally.
        Games.Run dev = Games.run(tmp.newFolder().toPath(),
                List.of("-Dnoiseproof.user=example_dev", "-Dnoiseproof.dk="
                        + Base64.getEncoder().encodeToString(Games.login("example_dev", "dev123"))), Map.of(), null,
                "--handshake", "--screen", "net.minecraft.class_442", "--join");
        assertTrue(dev.out(), dev.out().contains("gelistirici hesabi, ana menude kaliniyor."));
        assertTrue(dev.out().contains("[game] stopped"));
    }

    @Test
    public void discordPresenceReachesTheIpcSocket() throws Exception {
        Path dir = tmp.newFolder().toPath();
        // This runs DiscordIpcListener.java as a single-file source program on this JVM, with a
        // path relative to the working folder, and gives it dir to listen in.
        Process discord = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                Path.of("..", "stubs", "discord", "DiscordIpcListener.java").toString(), dir.toString())
                .redirectErrorStream(true).start();
        try {
            BufferedReader lines = new BufferedReader(new InputStreamReader(discord.getInputStream(), StandardCharsets.UTF_8));
            // Waiting for its first line makes sure the socket is listening before the game
            // starts.
            assertTrue(lines.readLine().startsWith("discord ipc stand-in on"));
            // XDG_RUNTIME_DIR points the game's socket lookup at dir.
            Games.run(tmp.newFolder().toPath(), SESSION, Map.of("XDG_RUNTIME_DIR", dir.toString()), null, "--ticks", "20");
            // The expected frames, in order: op 0 with version 1 and a client id, then a
            // SET_ACTIVITY command, then op 2, the close opcode.
            assertTrue(lines.readLine().startsWith("frame op=0 {\"v\":1,\"client_id\""));
            assertTrue(lines.readLine().contains("\"cmd\":\"SET_ACTIVITY\""));
            assertTrue(lines.readLine().startsWith("frame op=2"));
        } finally {
            // The listener is destroyed in finally so it does not outlive a failed assertion.
            discord.destroy();
        }
    }
}
