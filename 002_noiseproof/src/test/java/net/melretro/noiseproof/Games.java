package net.melretro.noiseproof;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.google.gson.JsonParser;

import net.fabricmc.loader.impl.launch.knot.KnotClient;
import net.fabricmc.loader.impl.standin.StandInGame;
import net.melretro.standin.BackendServer;

/** Test helpers: the stand-in game with this mod, in a child JVM as the launcher starts it, and backend logins. */
final class Games {
    /** The backend stand-in of this test JVM. */
    static final BackendServer BACKEND = BackendServer.start(0);
    /** Ayse's session key, from a login at the backend stand-in as the launcher derives it. */
    static final byte[] DK = login("Ayse", "ayse123");
    static final String DK_B64 = Base64.getEncoder().encodeToString(DK);

    record Run(int exit, String out) {}

    private Games() {}

    /** KnotClient with the mod (found on the class path by its fabric.mod.json) in a child JVM. */
    static Run run(Path gameDir, List<String> jvm, Map<String, String> env, String stdin, String... args)
            throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--enable-native-access=ALL-UNNAMED"));
        cmd.addAll(jvm);
        cmd.addAll(List.of("-cp", System.getProperty("java.class.path"), KnotClient.class.getName(),
                "--gameDir", gameDir.toString(), "--ticks", "2"));
        cmd.addAll(List.of(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        pb.environment().putAll(env);
        Process p = pb.start();
        try (OutputStream in = p.getOutputStream()) {
            if (stdin != null) in.write(stdin.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p.getInputStream().transferTo(out);
        if (!p.waitFor(60, TimeUnit.SECONDS)) p.destroyForcibly();
        return new Run(p.exitValue(), out.toString(StandardCharsets.UTF_8));
    }

    /** The stand-in game in this JVM, with the mod and a session for Ayse. */
    static StandInGame start(Path gameDir, int width, int height) throws IOException {
        System.setProperty("noiseproof.user", "Ayse");
        System.setProperty("noiseproof.dk", DK_B64);
        StandInGame game = StandInGame.start(gameDir, List.of(), width, height);
        game.tick(1);
        return game;
    }

    /** HMAC-SHA256 of the parts, in order. */
    static byte[] hmac(byte[] key, byte[]... parts) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        for (byte[] part : parts) mac.update(part);
        return mac.doFinal();
    }

    /** Logs a backend stand-in user in as the launcher does; the user's DK. */
    static byte[] login(String user, String password) {
        try {
            HttpResponse<String> res = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                    URI.create("http://127.0.0.1:" + BACKEND.port() + "/auth/login"))
                    .POST(HttpRequest.BodyPublishers.ofString("{\"username\":\"" + user + "\",\"password\":\"" + password
                            + "\",\"hwid\":\"test\",\"clientVersion\":2026080804}")).build(), HttpResponse.BodyHandlers.ofString());
            byte[] ak = Base64.getDecoder().decode(JsonParser.parseString(res.body()).getAsJsonObject().get("ak").getAsString());
            return hmac(ak, ("MELRETRO-DK-v3|" + user.toLowerCase()).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
