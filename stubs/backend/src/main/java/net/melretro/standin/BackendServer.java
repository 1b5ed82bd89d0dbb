// Stands in for the MelreTro backend (site, auth, status, presence, capes, cosmetics, icons, launcher update) and Modrinth's API v2 and CDN.
package net.melretro.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * One HTTP server on 127.0.0.1 for every host the code calls. Answers are worked out from the
 * request and from the JSON files in {@link #dataDir()}, read again on each request; logins and
 * cosmetic changes are written back to users.json. Jars, the APK and capes are generated there at
 * start.
 */
public final class BackendServer {

    private static final String[] DATA = {"users.json", "cosmetics.json", "status.json", "launcher.json", "mods.json"};
    private static final Set<String> SLOTS = Set.of("HEAD", "HALO", "WINGS", "BACK", "HAND", "BALLOON", "EFFECT");
    private static final long BUCKET_MS = 30_000L;
    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().serializeNulls().disableHtmlEscaping().create();

    private record Reply(int code, String type, byte[] body) {}

    private final HttpServer server;
    private final Path data;
    private final SecureRandom random = new SecureRandom();
    /** lowercased name -> [server's spelling, time of the last valid beat]. */
    private final Map<String, Object[]> beats = new HashMap<>();

    private BackendServer(HttpServer server, Path data) {
        this.server = server;
        this.data = data;
    }

    public static BackendServer start(int port) {
        try {
            Path dir = Files.createTempDirectory("melretro-backend");
            for (String name : DATA) {
                try (InputStream in = BackendServer.class.getResourceAsStream("/backend/" + name)) {
                    Files.copy(in, dir.resolve(name));
                }
            }
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            BackendServer s = new BackendServer(http, dir);
            s.generateFiles();
            http.createContext("/", s::handle);
            http.start();
            System.setProperty("melretro.backend.port", String.valueOf(s.port()));
            System.setProperty("melretro.backend.data", dir.toString());
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() { return server.getAddress().getPort(); }

    public Path dataDir() { return data; }

    public void stop() {
        server.stop(0);
        if (String.valueOf(port()).equals(System.getProperty("melretro.backend.port"))) {
            System.clearProperty("melretro.backend.port");
            System.clearProperty("melretro.backend.data");
        }
    }

    public static void main(String[] args) {
        int port = 8765;
        for (int i = 0; i + 1 < args.length; i++) if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
        BackendServer s = start(port);
        System.out.println("backend stand-in on http://127.0.0.1:" + s.port());
        System.out.println("data folder: " + s.dataDir());
    }

    // ── request handling ───────────────────────────────────────────────

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            String method = ex.getRequestMethod();
            JsonObject body = null;
            if (method.equals("POST")) {
                String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                body = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            }
            synchronized (this) {
                r = route(method, ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()), body);
            }
        } catch (RuntimeException e) {
            r = json(400, fail("Geçersiz istek: " + e.getMessage()));
        } catch (IOException e) {
            r = json(500, fail(e.toString()));
        }
        try {
            // No rate-limit headers are sent, unlike Modrinth, whose API answers carry
            // X-Ratelimit-Limit, -Remaining and -Reset.
            ex.getResponseHeaders().set("Content-Type", r.type());
            ex.sendResponseHeaders(r.code(), r.body().length == 0 ? -1 : r.body().length);
            if (r.body().length > 0) ex.getResponseBody().write(r.body());
        } finally {
            ex.close();
        }
    }

    private Reply route(String method, String path, Map<String, String> q, JsonObject b) throws IOException {
        switch (method + " " + path) {
            case "POST /auth/login": return login(b);
            case "POST /auth/resume": return resume(b);
            case "GET /api/status": return status();
            case "POST /api/launcher-presence": return beat(b);
            case "GET /api/launcher-presence": {
                JsonObject r = new JsonObject();
                r.add("users", online());
                return json(200, r);
            }
            case "GET /api/capes/equipped": return equippedOf(q.get("users"), "cape");
            case "GET /api/cosmetics": {
                JsonObject cat = read("cosmetics.json");
                cat.remove("_comment");
                return json(200, cat);
            }
            case "GET /api/cosmetics/equipped": return equippedOf(q.get("users"), "equipped");
            case "POST /api/cosmetics/account", "POST /api/cosmetics/favorite",
                 "POST /api/cosmetics/profile", "POST /api/cosmetics/equip":
                return cosmetic(path.substring("/api/cosmetics/".length()), b);
            case "GET /api/launcher/android": {
                JsonObject l = read("launcher.json");
                JsonObject r = new JsonObject();
                r.addProperty("versionCode", l.get("versionCode").getAsLong());
                r.addProperty("url", "https://game.example/downloads/" + str(l, "file"));
                return json(200, r);
            }
            case "GET /v2/search": return search(q);
            default: break;
        }
        if (method.equals("GET")) {
            if (path.matches("/api/capes/texture/[a-f0-9]{64}\\.png"))
                return file("capes", path.substring("/api/capes/texture/".length()), "image/png");
            if (path.startsWith("/downloads/")) return file("downloads", path.substring(11), "application/vnd.android.package-archive");
            if (path.startsWith("/data/")) return file("data", path.substring(6), "application/java-archive");
            if (path.startsWith("/api/mods/icon/") && path.endsWith(".png")) {
                JsonObject p = project(path.substring("/api/mods/icon/".length(), path.length() - 4));
                if (p != null) return new Reply(200, "image/png", png(icon(str(p, "id"))));
            }
            String[] part = path.split("/");
            if (part.length == 4 && part[1].equals("v2") && part[2].equals("project")) return projectInfo(part[3]);
            if (part.length == 5 && part[1].equals("v2") && part[2].equals("project") && part[4].equals("version"))
                return versions(part[3], q);
            if (part.length == 4 && part[1].equals("v2") && part[2].equals("version_file"))
                return versionFile(part[3], q.getOrDefault("algorithm", "sha1"));
        }
        return json(404, fail("Bulunamadı."));
    }

    // ── auth, status, presence ─────────────────────────────────────────

    private Reply login(JsonObject b) throws IOException {
        if (outdated(b)) return json(426, fail("Uygulama güncellenmeli."));
        JsonObject users = read("users.json");
        JsonObject u = user(users, str(b, "username"));
        if (u == null || !str(u, "password").equals(str(b, "password")))
            return json(401, fail("Kullanıcı adı veya şifre hatalı."));
        byte[] ak = new byte[32];
        random.nextBytes(ak);
        String akB64 = Base64.getEncoder().encodeToString(ak);
        u.addProperty("ak", akB64);
        write("users.json", users);
        JsonObject r = ok();
        r.addProperty("username", str(u, "name"));
        r.addProperty("ak", akB64);
        r.addProperty("keyVersion", 3);
        return json(200, r);
    }

    private Reply resume(JsonObject b) throws IOException {
        if (outdated(b)) return json(426, fail("Uygulama güncellenmeli."));
        JsonObject u = user(read("users.json"), str(b, "username"));
        if (u == null || str(u, "ak").isEmpty() || !str(u, "ak").equals(str(b, "ak"))) return json(200, fail(null));
        JsonObject r = ok();
        r.addProperty("username", str(u, "name"));
        return json(200, r);
    }

    private boolean outdated(JsonObject b) throws IOException {
        JsonObject l = read("launcher.json");
        long min = l.has("minClientVersion") ? l.get("minClientVersion").getAsLong() : 0;
        return (b.has("clientVersion") ? b.get("clientVersion").getAsLong() : 0) < min;
    }

    private Reply status() throws IOException {
        JsonObject s = read("status.json");
        JsonObject r = new JsonObject();
        r.addProperty("up", !s.has("up") || s.get("up").getAsBoolean());
        r.addProperty("online", online().size());
        r.addProperty("max", s.get("max").getAsInt());
        return json(200, r);
    }

    private Reply beat(JsonObject b) throws IOException {
        JsonObject u = user(read("users.json"), str(b, "username"));
        long bucket = b.get("bucket").getAsLong();
        long now = System.currentTimeMillis() / BUCKET_MS;
        if (u == null || (bucket != now && bucket != now - 1)
                || !signed(u, "MELRETRO-PRESENCE-v1|" + key(str(u, "name")) + "|" + bucket, str(b, "tag")))
            return json(403, fail("Geçersiz imza."));
        beats.put(key(str(u, "name")), new Object[]{str(u, "name"), System.currentTimeMillis()});
        return json(200, ok());
    }

    /** Names with a valid beat in the last 30 s. */
    private JsonArray online() {
        JsonArray a = new JsonArray();
        long since = System.currentTimeMillis() - BUCKET_MS;
        for (Object[] beat : beats.values()) if ((Long) beat[1] > since) a.add((String) beat[0]);
        return a;
    }

    // ── capes and cosmetics ────────────────────────────────────────────

    /** {"equipped": {"<lower name>": user[field]}} for the names in csv; unknown names answer null. */
    private Reply equippedOf(String csv, String field) throws IOException {
        JsonObject users = read("users.json");
        JsonObject eq = new JsonObject();
        for (String name : (csv == null ? "" : csv).split(",")) {
            if (name.isBlank()) continue;
            JsonObject u = user(users, name);
            eq.add(key(name), u == null || !u.has(field) ? JsonNull.INSTANCE : u.get(field));
        }
        JsonObject r = new JsonObject();
        r.add("equipped", eq);
        return json(200, r);
    }

    private Reply cosmetic(String op, JsonObject b) throws IOException {
        JsonObject users = read("users.json");
        JsonObject u = user(users, str(b, "username"));
        String slot = str(b, "slot");
        String arg = str(b, "cosmeticId");
        if (u == null || !signed(u, "EXAMPLENET-COSMETIC-v2|" + str(b, "username").toLowerCase(Locale.ROOT)
                + "|" + slot + "|" + arg, str(b, "tag")))
            return json(403, fail("Geçersiz imza."));
        JsonObject cat = read("cosmetics.json");
        JsonObject r = ok();
        switch (op + ":" + slot) {
            case "account:ACCOUNT" -> {
                r.add("owned", u.get("owned"));
                r.add("bakiye", u.get("bakiye"));
            }
            case "favorite:FAVORITE" -> {
                if (itemSlot(cat, arg) == null) return json(404, fail("Kozmetik bulunamadı."));
                JsonArray fav = u.getAsJsonArray("favorites");
                if (!fav.remove(new JsonPrimitive(arg))) fav.add(arg);
            }
            case "profile:PROFILE_SAVE", "profile:PROFILE_APPLY" -> {
                if (!arg.matches("[123]")) return json(400, fail("Geçersiz profil."));
                JsonObject profiles = u.getAsJsonObject("profiles");
                if (slot.equals("PROFILE_SAVE")) {
                    profiles.add(arg, u.getAsJsonObject("equipped").deepCopy());
                } else {
                    if (!profiles.has(arg)) return json(404, fail("Profil boş."));
                    JsonObject eq = new JsonObject();
                    for (var e : profiles.getAsJsonObject(arg).entrySet())
                        if (u.getAsJsonArray("owned").contains(e.getValue())) eq.add(e.getKey(), e.getValue());
                    u.add("equipped", eq);
                }
            }
            case "equip:ALL" -> u.add("equipped", new JsonObject());
            default -> {
                if (!op.equals("equip") || !SLOTS.contains(slot)) return json(400, fail("Geçersiz işlem."));
                JsonObject eq = u.getAsJsonObject("equipped");
                if (b.get("cosmeticId") == null || b.get("cosmeticId").isJsonNull()) {
                    eq.remove(slot);
                } else if (!u.getAsJsonArray("owned").contains(b.get("cosmeticId"))) {
                    return json(403, fail("Bu kozmetiğe sahip değilsin."));
                } else if (!slot.equals(itemSlot(cat, arg))) {
                    return json(400, fail("Bu kozmetik " + slot + " yuvasına takılamaz."));
                } else {
                    eq.addProperty(slot, arg);
                }
            }
        }
        if (!op.equals("equip")) {
            r.add("favorites", u.get("favorites"));
            r.add("profiles", u.get("profiles"));
        }
        if (!op.equals("favorite")) r.add("equipped", u.get("equipped"));
        if (!op.equals("account")) write("users.json", users);
        return json(200, r);
    }

    /** The slot of a catalogue item: its own "slot", else its type's; "" without one, null when unknown. */
    private static String itemSlot(JsonObject cat, String id) {
        for (var type : cat.entrySet()) {
            if (type.getKey().startsWith("_") || !type.getValue().isJsonArray()) continue;
            for (JsonElement e : type.getValue().getAsJsonArray()) {
                JsonObject item = e.getAsJsonObject();
                if (!str(item, "id").equals(id)) continue;
                if (item.has("slot")) return str(item, "slot");
                JsonObject byType = cat.getAsJsonObject("_slotByType");
                return byType != null && byType.has(type.getKey()) ? str(byType, type.getKey()) : "";
            }
        }
        return null;
    }

    /** tag == base64 HMAC-SHA256(DK of the user's last AK, text). */
    private static boolean signed(JsonObject u, String text, String tag) {
        if (str(u, "ak").isEmpty()) return false;
        byte[] dk = hmac(Base64.getDecoder().decode(str(u, "ak")), "MELRETRO-DK-v3|" + key(str(u, "name")));
        String want = Base64.getEncoder().encodeToString(hmac(dk, text));
        return MessageDigest.isEqual(want.getBytes(StandardCharsets.UTF_8), tag.getBytes(StandardCharsets.UTF_8));
    }

    // ── Modrinth API v2 ────────────────────────────────────────────────

    private Reply search(Map<String, String> q) throws IOException {
        // Modrinth's search is full-text and tolerates typos; here every space-separated query
        // word must appear as a substring of title, description or slug, so a misspelt word finds
        // nothing.
        String query = q.getOrDefault("query", "").trim().toLowerCase(Locale.ROOT);
        String facets = q.getOrDefault("facets", "");
        List<JsonObject> hits = new ArrayList<>();
        for (JsonElement e : read("mods.json").getAsJsonArray("projects")) {
            JsonObject p = e.getAsJsonObject();
            String text = (str(p, "title") + " " + str(p, "description") + " " + str(p, "slug")).toLowerCase(Locale.ROOT);
            boolean match = true;
            for (String word : query.split("\\s+")) match &= text.contains(word);
            // facets: outer array AND, inner arrays OR, each "key:value"
            if (!facets.isBlank()) for (JsonElement group : JsonParser.parseString(facets).getAsJsonArray()) {
                boolean any = false;
                for (JsonElement f : group.getAsJsonArray()) any |= facet(p, f.getAsString());
                match &= any;
            }
            if (match) hits.add(p);
        }
        Comparator<JsonObject> byDownloads = Comparator.comparingLong(p -> -p.get("downloads").getAsLong());
        hits.sort(switch (q.getOrDefault("index", "relevance")) {
            // follows sorts by downloads here, where Modrinth sorts by follower count; newest and
            // updated both use the latest version date, while Modrinth orders newest by the
            // project's creation date.
            case "downloads", "follows" -> byDownloads;
            case "newest", "updated" -> Comparator.comparing(BackendServer::latestDate).reversed();
            // Relevance here puts titles containing the whole query first, then more downloads;
            // Modrinth ranks by its search engine's score instead.
            default -> Comparator.<JsonObject>comparingInt(p -> str(p, "title").toLowerCase(Locale.ROOT).contains(query) ? 0 : 1)
                    .thenComparing(byDownloads);
        });
        int offset = Math.max(0, Integer.parseInt(q.getOrDefault("offset", "0")));
        int limit = Math.max(0, Math.min(100, Integer.parseInt(q.getOrDefault("limit", "10"))));
        JsonArray out = new JsonArray();
        for (int i = offset; i < Math.min(hits.size(), offset + limit); i++) {
            // Hits carry only these fields; Modrinth's also include author, follows, creation and
            // modification dates, latest_version and client_side and server_side.
            JsonObject p = hits.get(i), h = new JsonObject();
            h.addProperty("project_id", str(p, "id"));
            // This is always mod, unlike Modrinth, which also serves modpacks, resource packs and
            // shaders.
            h.addProperty("project_type", "mod");
            h.addProperty("slug", str(p, "slug"));
            h.addProperty("title", str(p, "title"));
            h.addProperty("description", str(p, "description"));
            h.add("categories", toArray(categories(p)));
            h.add("versions", toArray(union(p, "game_versions")));
            h.add("downloads", p.get("downloads"));
            // Modrinth's icon_url points at its own CDN; here icons come from this server's
            // /api/mods/icon route.
            h.addProperty("icon_url", "https://icons.example/api/mods/icon/" + str(p, "id") + ".png");
            out.add(h);
        }
        JsonObject r = new JsonObject();
        r.add("hits", out);
        r.addProperty("offset", offset);
        r.addProperty("limit", limit);
        r.addProperty("total_hits", hits.size());
        return json(200, r);
    }

    private static boolean facet(JsonObject p, String f) {
        int i = f.indexOf(':');
        String k = f.substring(0, Math.max(i, 0)), v = f.substring(i + 1);
        return switch (k) {
            case "categories" -> categories(p).contains(v);
            case "versions" -> union(p, "game_versions").contains(v);
            case "project_type" -> v.equals("mod");
            case "project_id" -> v.equals(str(p, "id"));
            default -> false;
        };
    }

    /** The project's categories plus the loaders of its versions, as Modrinth lists them. */
    private static Set<String> categories(JsonObject p) {
        Set<String> s = new LinkedHashSet<>();
        for (JsonElement c : p.getAsJsonArray("categories")) s.add(c.getAsString());
        s.addAll(union(p, "loaders"));
        return s;
    }

    private static Set<String> union(JsonObject p, String field) {
        Set<String> s = new LinkedHashSet<>();
        for (JsonElement v : p.getAsJsonArray("versions"))
            for (JsonElement x : v.getAsJsonObject().getAsJsonArray(field)) s.add(x.getAsString());
        return s;
    }

    private static String latestDate(JsonObject p) {
        String d = "";
        for (JsonElement v : p.getAsJsonArray("versions"))
            if (str(v.getAsJsonObject(), "date").compareTo(d) > 0) d = str(v.getAsJsonObject(), "date");
        return d;
    }

    private JsonObject project(String idOrSlug) throws IOException {
        for (JsonElement e : read("mods.json").getAsJsonArray("projects")) {
            JsonObject p = e.getAsJsonObject();
            if (str(p, "id").equals(idOrSlug) || str(p, "slug").equalsIgnoreCase(idOrSlug)) return p;
        }
        return null;
    }

    /** GET /v2/project/<id or slug>: the project without its versions' details. */
    private Reply projectInfo(String idOrSlug) throws IOException {
        JsonObject p = project(idOrSlug);
        if (p == null) return json(404, fail("Bulunamadı."));
        JsonObject r = new JsonObject();
        // This is a subset; Modrinth's project also carries body, team, published, updated and
        // more.
        for (String k : new String[]{"id", "slug", "title", "description", "downloads", "categories"}) r.add(k, p.get(k));
        r.addProperty("project_type", "mod");
        r.add("game_versions", toArray(union(p, "game_versions")));
        r.add("loaders", toArray(union(p, "loaders")));
        r.addProperty("icon_url", "https://icons.example/api/mods/icon/" + str(p, "id") + ".png");
        JsonArray versions = new JsonArray();
        for (JsonElement v : p.getAsJsonArray("versions")) versions.add(str(v.getAsJsonObject(), "id"));
        r.add("versions", versions);
        return json(200, r);
    }

    private Reply versions(String idOrSlug, Map<String, String> q) throws IOException {
        JsonObject p = project(idOrSlug);
        if (p == null) return json(404, fail("Bulunamadı."));
        // Modrinth also accepts a featured filter on this route, which this stub ignores.
        JsonArray loaders = q.containsKey("loaders") ? JsonParser.parseString(q.get("loaders")).getAsJsonArray() : null;
        JsonArray games = q.containsKey("game_versions") ? JsonParser.parseString(q.get("game_versions")).getAsJsonArray() : null;
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : p.getAsJsonArray("versions")) {
            JsonObject v = e.getAsJsonObject();
            if (overlaps(loaders, v.getAsJsonArray("loaders")) && overlaps(games, v.getAsJsonArray("game_versions")))
                list.add(version(p, v));
        }
        list.sort(Comparator.comparing((JsonObject v) -> str(v, "date_published")).reversed());
        JsonArray out = new JsonArray();
        list.forEach(out::add);
        return json(200, out);
    }

    private static boolean overlaps(JsonArray wanted, JsonArray have) {
        if (wanted == null) return true;
        for (JsonElement w : wanted) if (have.contains(w)) return true;
        return false;
    }

    private Reply versionFile(String hash, String algorithm) throws IOException {
        for (JsonElement e : read("mods.json").getAsJsonArray("projects")) {
            JsonObject p = e.getAsJsonObject();
            for (JsonElement v : p.getAsJsonArray("versions")) {
                JsonObject ver = version(p, v.getAsJsonObject());
                for (JsonElement f : ver.getAsJsonArray("files")) {
                    JsonObject hashes = f.getAsJsonObject().getAsJsonObject("hashes");
                    // Returns the first match only; Modrinth's multiple=true, which lists every
                    // version holding that file, is not read.
                    if (hashes.has(algorithm) && str(hashes, algorithm).equalsIgnoreCase(hash)) return json(200, ver);
                }
            }
        }
        return json(404, fail("Bulunamadı."));
    }

    /** A version as Modrinth answers it; size and hashes come from the jar in the data folder. */
    private JsonObject version(JsonObject p, JsonObject v) throws IOException {
        String pid = str(p, "id"), vid = str(v, "id");
        JsonObject o = new JsonObject();
        o.addProperty("id", vid);
        o.addProperty("project_id", pid);
        o.addProperty("name", str(p, "title") + " " + str(v, "version_number"));
        o.addProperty("version_number", str(v, "version_number"));
        // This is always release, whereas Modrinth also reports beta and alpha versions.
        o.addProperty("version_type", "release");
        o.addProperty("date_published", str(v, "date"));
        o.add("loaders", v.get("loaders"));
        o.add("game_versions", v.get("game_versions"));
        JsonArray files = new JsonArray();
        for (JsonElement n : v.getAsJsonArray("files")) {
            Path jar = data.resolve("data/" + pid + "/versions/" + vid + "/" + n.getAsString());
            if (!Files.isRegularFile(jar)) continue;
            byte[] bytes = Files.readAllBytes(jar);
            JsonObject f = new JsonObject(), hashes = new JsonObject();
            hashes.addProperty("sha1", digest("SHA-1", bytes));
            hashes.addProperty("sha512", digest("SHA-512", bytes));
            f.add("hashes", hashes);
            f.addProperty("url", "https://cdn.modrinth.com/data/" + pid + "/versions/" + vid + "/" + n.getAsString());
            f.addProperty("filename", n.getAsString());
            f.addProperty("primary", files.isEmpty());
            f.addProperty("size", bytes.length);
            files.add(f);
        }
        o.add("files", files);
        JsonArray deps = new JsonArray();
        if (v.has("dependencies")) for (JsonElement d : v.getAsJsonArray("dependencies")) {
            JsonObject dep = new JsonObject();
            dep.add("project_id", d.getAsJsonObject().get("project_id"));
            dep.add("version_id", d.getAsJsonObject().has("version_id") ? d.getAsJsonObject().get("version_id") : JsonNull.INSTANCE);
            dep.add("file_name", JsonNull.INSTANCE);
            dep.add("dependency_type", d.getAsJsonObject().get("dependency_type"));
            deps.add(dep);
        }
        o.add("dependencies", deps);
        return o;
    }

    // ── generated files ────────────────────────────────────────────────

    /** Capes of users.json, the APK of launcher.json and the jars of mods.json, written into the data folder. */
    private void generateFiles() throws IOException {
        for (JsonElement e : read("users.json").getAsJsonArray("users")) {
            String cape = str(e.getAsJsonObject(), "cape");
            if (cape.startsWith("custom:")) writeFile("capes/" + cape.substring(7) + ".png", png(cape(cape)));
        }
        JsonObject l = read("launcher.json");
        writeFile("downloads/" + str(l, "file"), zip(Map.of("AndroidManifest.xml",
                "<manifest package=\"net.kdt.pojavlaunch\" android:versionCode=\"" + str(l, "versionCode") + "\"/>\n")));
        Map<String, String> slugs = new HashMap<>();
        JsonArray projects = read("mods.json").getAsJsonArray("projects");
        for (JsonElement e : projects) slugs.put(str(e.getAsJsonObject(), "id"), str(e.getAsJsonObject(), "slug"));
        for (JsonElement e : projects) {
            JsonObject p = e.getAsJsonObject();
            for (JsonElement ve : p.getAsJsonArray("versions")) {
                JsonObject v = ve.getAsJsonObject();
                JsonObject depends = new JsonObject();
                depends.addProperty("minecraft", v.getAsJsonArray("game_versions").get(0).getAsString());
                if (v.has("dependencies")) for (JsonElement d : v.getAsJsonArray("dependencies"))
                    if (str(d.getAsJsonObject(), "dependency_type").equals("required"))
                        depends.addProperty(slugs.get(str(d.getAsJsonObject(), "project_id")), "*");
                JsonObject mod = new JsonObject();
                mod.addProperty("schemaVersion", 1);
                mod.addProperty("id", str(p, "slug"));
                mod.addProperty("version", str(v, "version_number"));
                mod.addProperty("name", str(p, "title"));
                mod.addProperty("description", str(p, "description"));
                mod.add("depends", depends);
                String meta = v.getAsJsonArray("loaders").contains(new JsonPrimitive("fabric"))
                        ? "fabric.mod.json" : "META-INF/neoforge.mods.toml";
                String text = meta.endsWith(".json") ? PRETTY.toJson(mod)
                        : "modLoader=\"javafml\"\n[[mods]]\nmodId=\"" + str(p, "slug") + "\"\nversion=\"" + str(v, "version_number") + "\"\n";
                for (JsonElement n : v.getAsJsonArray("files"))
                    writeFile("data/" + str(p, "id") + "/versions/" + str(v, "id") + "/" + n.getAsString(), zip(Map.of(meta, text)));
            }
        }
    }

    private void writeFile(String rel, byte[] bytes) throws IOException {
        Path f = data.resolve(rel);
        Files.createDirectories(f.getParent());
        Files.write(f, bytes);
    }

    /** A file below data/folder; 404 for anything else. */
    private Reply file(String folder, String rel, String type) throws IOException {
        Path base = data.resolve(folder), f = base.resolve(rel).normalize();
        if (!f.startsWith(base) || !Files.isRegularFile(f)) return json(404, fail("Bulunamadı."));
        return new Reply(200, type, Files.readAllBytes(f));
    }

    private static byte[] zip(Map<String, String> entries) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bo)) {
            for (var e : entries.entrySet()) {
                ZipEntry ze = new ZipEntry(e.getKey());
                ze.setTime(1735689600000L); // fixed time: same bytes on every start
                z.putNextEntry(ze);
                z.write(e.getValue().getBytes(StandardCharsets.UTF_8));
                z.closeEntry();
            }
        }
        return bo.toByteArray();
    }

    /** A 64x32 cape texture: the cape's front, back and edges in a colour taken from the token. */
    private static BufferedImage cape(String token) {
        BufferedImage img = new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        Color c = new Color(token.hashCode() | 0xFF000000, true);
        g.setColor(c.darker());
        g.fillRect(0, 0, 22, 17);
        g.setColor(c);
        g.fillRect(1, 1, 10, 16);
        g.dispose();
        return img;
    }

    /** A 64x64 project icon: a square in a colour taken from the id, with a lighter inner square. */
    private static BufferedImage icon(String id) {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        Color c = Color.getHSBColor((id.hashCode() & 0xFFFF) / 65535f, 0.5f, 0.6f);
        g.setColor(c);
        g.fillRect(0, 0, 64, 64);
        g.setColor(c.brighter());
        g.fillRect(16, 16, 32, 32);
        g.dispose();
        return img;
    }

    private static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bo);
        return bo.toByteArray();
    }

    // ── small helpers ──────────────────────────────────────────────────

    private JsonObject read(String name) throws IOException {
        return JsonParser.parseString(Files.readString(data.resolve(name))).getAsJsonObject();
    }

    private void write(String name, JsonObject o) throws IOException {
        Files.writeString(data.resolve(name), PRETTY.toJson(o));
    }

    private static JsonObject user(JsonObject users, String name) {
        for (JsonElement e : users.getAsJsonArray("users"))
            if (key(str(e.getAsJsonObject(), "name")).equals(key(name))) return e.getAsJsonObject();
        return null;
    }

    private static String key(String name) { return name.trim().toLowerCase(Locale.ROOT); }

    /** The member as a string; "" when missing or null. */
    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    private static JsonArray toArray(Set<String> s) {
        JsonArray a = new JsonArray();
        s.forEach(a::add);
        return a;
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("ok", true);
        return o;
    }

    private static JsonObject fail(String error) {
        JsonObject o = new JsonObject();
        o.addProperty("ok", false);
        if (error != null) o.addProperty("error", error);
        return o;
    }

    private static Reply json(int code, JsonElement e) {
        return new Reply(code, "application/json; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static byte[] hmac(byte[] key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String digest(String algorithm, byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(bytes));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
