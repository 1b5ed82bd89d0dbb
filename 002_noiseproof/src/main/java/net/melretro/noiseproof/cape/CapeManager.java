/*
 * Resolves which cape each player wears and loads its texture lazily. refreshEquipped asks the
 * backend, at most once every 3 seconds, on a fresh daemon thread and stores a validated token per
 * lowercase name in EQUIPPED. textureFor reads that map from render code and returns the id
 * registered in TEXTURES, or null while requestTexture downloads, checks and registers the image.
 * LOADING marks tokens with a download in progress so one worker handles a token at a time, and
 * every failure path clears it so later calls retry.
 */
package net.melretro.noiseproof.cape;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Oyuncuların takılı pelerinleri: hangi pelerinin takılı olduğu backend'den çekilir,
 * dokular Laby'den veya backend'den (özel pelerinler) yüklenir.
 */
public final class CapeManager {

    private static final HttpClient HTTP = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(4)).build();

    /** Backend kök adresi; "noiseproof.backend" sistem özelliğinden okunur. */
    private static final String BACKEND = System.getProperty("noiseproof.backend", "")
        .replaceAll("/+$", "");

    /** 32-hex = Laby; custom:64-hex = MelreTro özel pelerini. */
    private static final String CAPE_TOKEN_RE = "(?:[a-f0-9]{32}|custom:[a-f0-9]{64})";

    /**
     * Lowercase player name to a token that matched CAPE_TOKEN_RE.
     */
    private static final Map<String, String> EQUIPPED = new ConcurrentHashMap<>();
    /**
     * Token to registered texture id; entries are never removed, so each texture is fetched once
     * per session.
     */
    private static final Map<String, class_2960> TEXTURES = new ConcurrentHashMap<>();
    private static final Set<String> LOADING = ConcurrentHashMap.newKeySet();
    /**
     * Time in ms of the last fetch that passed the throttle.
     */
    private static volatile long lastFetch;

    private CapeManager() {}

    /**
     * Verilen oyuncuların takılı pelerinlerini arka planda backend'den çeker.
     */
    public static void refreshEquipped(Collection<String> users) {
        // An empty backend property turns cape lookup off entirely.
        if (BACKEND.isBlank() || users.isEmpty()) return;
        long now = System.currentTimeMillis();
        // Calls inside the window are dropped, not queued, e.g. calls at 1,000 ms and 2,500 ms
        // send only the first.
        if (now - lastFetch < 3_000L) return; // en fazla 3 saniyede bir
        lastFetch = now;
        // Names are joined with commas and the whole string is URL-encoded, so each comma is sent
        // as %2C.
        String query = String.join(",", users);
        Thread worker = new Thread(() -> {
            try {
                var response = HTTP.send(HttpRequest.newBuilder(URI.create(BACKEND
                        + "/api/capes/equipped?users=" + URLEncoder.encode(query, StandardCharsets.UTF_8)))
                    .timeout(Duration.ofSeconds(5)).GET().build(), HttpResponse.BodyHandlers.ofString());
                // Anything other than exactly 200 leaves all current entries untouched.
                if (response.statusCode() != 200) return;
                JsonObject equipped = JsonParser.parseString(response.body()).getAsJsonObject()
                    .getAsJsonObject("equipped");
                // The loop runs over the requested names, not the reply's keys, so a player
                // missing from the reply loses any cape recorded earlier.
                for (String user : users) {
                    String key = user.toLowerCase(Locale.ROOT);
                    // A missing or null entry becomes "", which fails the pattern below.
                    String token = equipped.has(key) && !equipped.get(key).isJsonNull()
                        ? equipped.get(key).getAsString().toLowerCase(Locale.ROOT) : "";
                    // Only 32 hex digits, or "custom:" followed by 64 hex digits, are kept;
                    // anything else removes the player's cape.
                    if (!token.matches(CAPE_TOKEN_RE)) {
                        EQUIPPED.remove(key);
                        continue;
                    }
                    EQUIPPED.put(key, token);
                    // Starts the download early so the texture may be ready by the first frame
                    // that needs it.
                    requestTexture(token);
                }
            } catch (Exception ignored) {}
        }, "nc-capes-equipped");
        worker.setDaemon(true);
        worker.start();
    }

    public static class_2960 textureFor(String name) {
        if (name == null) return null;
        String token = EQUIPPED.get(name.toLowerCase(Locale.ROOT));
        if (token == null) return null;
        class_2960 texture = TEXTURES.get(token);
        // The first call for a token returns null and starts the download; later frames find the
        // id once it is registered.
        if (texture == null) requestTexture(token);
        return texture;
    }

    private static void requestTexture(String token) {
        // A token already registered, or already in LOADING, starts no second worker.
        if (TEXTURES.containsKey(token) || !LOADING.add(token)) return;
        Thread worker = new Thread(() -> {
            try {
                // Custom tokens load from the backend using the 64-hex part; plain tokens load
                // from the external texture host.
                URI source = token.startsWith("custom:")
                    ? URI.create(BACKEND + "/api/capes/texture/" + token.substring("custom:".length()) + ".png")
                    : URI.create("https://laby.net/api/v3/texture/" + token + "/cape.png");
                var response = HTTP.send(HttpRequest.newBuilder(source)
                    .timeout(Duration.ofSeconds(8)).GET().build(), HttpResponse.BodyHandlers.ofByteArray());
                // Bodies over 1 << 20 = 1,048,576 bytes are rejected.
                if (response.statusCode() != 200 || response.body().length > 1 << 20) {
                    LOADING.remove(token); // sonraki istekte yeniden denenir
                    return;
                }
                class_1011 image = class_1011.method_4309(new ByteArrayInputStream(response.body()));
                // Images whose method_4307 is not 64 or whose method_4323 is not 32 are closed and
                // dropped.
                if (image.method_4307() != 64 || image.method_4323() != 32) {
                    image.close();
                    LOADING.remove(token);
                    return;
                }
                // The colon is replaced, giving a path like "capes/custom_<hex>".
                class_2960 id = class_2960.method_60655("noiseproof",
                    "capes/" + token.replace(':', '_'));
                class_310 client = class_310.method_1551();
                // Registration runs on the client thread through client.execute, and the token
                // stays in LOADING until that task finishes.
                client.execute(() -> {
                    try {
                        client.method_1531().method_4616(id,
                            new class_1043(image));
                        TEXTURES.put(token, id);
                    } catch (Exception ignored) {
                        // The image is closed here only when registration fails.
                        image.close();
                    } finally {
                        LOADING.remove(token);
                    }
                });
            } catch (Exception ignored) {
                LOADING.remove(token);
            }
        }, "nc-cape-texture-" + Integer.toUnsignedString(token.hashCode(), 16));
        worker.setDaemon(true);
        worker.start();
    }
}
