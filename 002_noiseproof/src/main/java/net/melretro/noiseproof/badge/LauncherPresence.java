/*
 * Tracks which players are online through the launcher and prefixes their nameplates with a badge
 * glyph. start stores the username, a copy of the key and a trimmed backend root, then schedules
 * refresh on one daemon thread. setConnected either empties the online set or queues an extra
 * refresh on that same thread. refresh posts an HMAC-tagged beat, and only after a 2xx reply
 * fetches and parses the list into the volatile online set. isLauncherUser and decorateNameplate
 * read that set from render code without locking.
 */
package net.melretro.noiseproof.badge;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_5250;

/**
 * Launcher ile giriş yapmış oyuncuların tespiti ve ad etiketine rozet eklenmesi.
 *
 * İstemci periyodik olarak backend'e HMAC etiketli bir varlık bildirimi gönderir,
 * ardından çevrimiçi launcher kullanıcılarının listesini çeker. Rozet yalnız bu
 * listedeki oyunculara çizilir.
 */
public final class LauncherPresence {

    /**
     * Font id applied to the glyph, so the badge is drawn with this font and not the nameplate's.
     */
    private static final class_2960 BADGE_FONT = class_2960.method_60655("noiseproof", "badge");
    private static final String BADGE_GLYPH = "\ue100";

    /** Sunucu yanıtından kullanıcı adlarını ayıklar. */
    private static final Pattern USERNAME = Pattern.compile("\\\"([A-Za-z0-9_]{3,16})\\\"");

    /** Etiketin zaman dilimi uzunluğu (ms). */
    private static final long BUCKET_MS = 30_000L;

    /**
     * The 5-second limit covers only connection setup; each request in refresh adds its own
     * 6-second timeout.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(5)).build();

    /** 12 saniyede bir beat + GET. */
    private static final ScheduledExecutorService EXEC = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "nc-launcher-presence");
        // Daemon thread, so the scheduler never keeps the JVM running after the game exits.
        t.setDaemon(true);
        return t;
    });

    /**
     * Holds lowercase names and is always swapped for a whole new immutable set, never changed in
     * place, so render-thread readers see either the old list or the new one.
     */
    private static volatile Set<String> online = Set.of();
    private static volatile String username;
    private static volatile byte[] secret;
    private static volatile String backend;
    private static volatile boolean connected;
    private static volatile boolean started;

    private LauncherPresence() {}

    /**
     * Girişten sonra bir kez çağrılır. {@code secret}: HMAC için 32 baytlık anahtar.
     * {@code backendUrl}: presence API'sinin kök adresi.
     */
    public static synchronized void start(String username, byte[] secret, String backendUrl) {
        // Later calls are ignored, so the first username, key and backend stay for the life of the
        // process and only one schedule exists.
        if (started) return;
        started = true;
        LauncherPresence.username = username;
        // The copy keeps later changes to the caller's array from altering the key.
        LauncherPresence.secret = secret == null ? null : secret.clone();
        backend = backendUrl == null ? "" : backendUrl.replaceAll("/+$", "");
        // The delay counts from the end of the previous run, so a slow request pushes the next
        // tick back instead of overlapping it.
        EXEC.scheduleWithFixedDelay(LauncherPresence::refresh, 0, 12, TimeUnit.SECONDS);
    }

    /**
     * Bağlantı kesilince çevrimiçi liste temizlenir; bağlanınca hemen yenilenir.
     */
    public static void setConnected(boolean connected) {
        LauncherPresence.connected = connected;
        // Disconnecting hides badges at once. Connecting queues refresh on the single executor
        // thread, so it never runs at the same time as a scheduled one.
        if (!connected) online = Set.of();
        else EXEC.execute(LauncherPresence::refresh);
    }

    /** @return ad çevrimiçi launcher kullanıcıları listesindeyse true. */
    public static boolean isLauncherUser(String name) {
        // Lowercased to match the stored set, so "Steve" and "steve" both match.
        return name != null && online.contains(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Adın önüne özel fontlu rozet glifi eklenir.
     */
    public static class_2561 decorateNameplate(class_2561 original, String playerName) {
        if (original == null || !isLauncherUser(playerName)) return original;
        // Stops a second badge from being added when the text was already decorated.
        if (original.getString().startsWith(BADGE_GLYPH)) return original; // zaten rozetli
        final class_5250 badge = class_2561.method_43470(BADGE_GLYPH).method_10862(
            class_2583.field_24360.method_27704(BADGE_FONT).method_36139(0xFFFFFF).method_10978(false));
        // The badge and a copy of the original are both appended to an empty root, so the badge's
        // style stays on the glyph and the original keeps its own.
        return class_2561.method_43473().method_10852(badge).method_10852(original.method_27661());
    }

    private static void refresh() {
        // Every tick is skipped silently until connected, a username is set, the key is exactly 32
        // bytes and a backend is given.
        if (!connected || username == null || secret == null || secret.length != 32 || backend.isBlank()) return;
        try {
            // Integer division gives 30-second buckets, e.g. 95,000 ms gives bucket 3, and so does
            // any time up to 119,999 ms.
            long bucket = System.currentTimeMillis() / BUCKET_MS;
            String tag = Base64.getEncoder().encodeToString(tag(bucket));
            String body = "{\"username\":\"" + username + "\",\"bucket\":" + bucket
                + ",\"tag\":\"" + tag + "\"}";
            HttpRequest beat = HttpRequest.newBuilder(URI.create(backend + "/api/launcher-presence"))
                .timeout(Duration.ofSeconds(6))
                .header("content-type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)).build();
            // Beat başarısızsa liste çekilmez.
            if ((HTTP.send(beat, HttpResponse.BodyHandlers.ofString()).statusCode() / 100) != 2) return;
            // Same endpoint as the beat, fetched with GET; no-cache asks intermediaries not to
            // serve a stored list.
            HttpRequest get = HttpRequest.newBuilder(URI.create(backend + "/api/launcher-presence"))
                .timeout(Duration.ofSeconds(6)).header("cache-control", "no-cache").GET().build();
            var response = HTTP.send(get, HttpResponse.BodyHandlers.ofString());
            // A non-2xx reply leaves the previous list in place.
            if (response.statusCode() / 100 == 2) online = parseUsers(response.body());
        } catch (Throwable ignored) {
            // Hata olursa mevcut liste korunur.
        }
    }

    /** Kullanıcı adı ve zaman dilimi üzerinden HMAC-SHA256 etiketi. */
    private static byte[] tag(long bucket) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        // The signed text is a fixed prefix, the trimmed lowercase username and the bucket joined
        // by '|'. For example, " Steve " in bucket 3 ends in "|steve|3".
        return mac.doFinal(("MELRETRO-PRESENCE-v1|"
            + username.trim().toLowerCase(Locale.ROOT) + "|" + bucket)
            .getBytes(StandardCharsets.UTF_8));
    }

    private static Set<String> parseUsers(String json) {
        // Only the first bracketed run is scanned.
        int start = json == null ? -1 : json.indexOf('[');
        int end = start < 0 ? -1 : json.indexOf(']', start + 1);
        // With no '[', or no ']' after it, the result is empty, and refresh then clears the online
        // list.
        if (start < 0 || end < 0) return Set.of();
        // Only quoted names of 3 to 16 letters, digits or underscores count, e.g. ["Steve","a","x
        // y"] yields just "steve".
        Matcher matcher = USERNAME.matcher(json.substring(start + 1, end));
        var result = new HashSet<String>();
        while (matcher.find()) result.add(matcher.group(1).toLowerCase(Locale.ROOT));
        return Set.copyOf(result);
    }
}
