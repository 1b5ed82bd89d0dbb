/*
 * Keeps a client-side cache of a cosmetics catalog and of the cosmetics each player has equipped,
 * read from an HTTP backend whose base URL comes from the noiseproof.backend system property. init
 * loads the catalog on a background thread. When that load finishes, refreshAccount pulls the
 * local player's owned items, balance, favorites and profiles, and refreshEquipped may then fetch
 * other players' slots, at most once every three seconds. Calls that change the local account are
 * HMAC-SHA256 signed with the key passed to setLocalAuth, and their responses are written back
 * into the shared maps. Rendering code reads the merged result through forPlayer, which can
 * overlay a local preview item.
 */
package net.melretro.noiseproof.cosmetic;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * <h2>CosmeticManager</h2>
 *
 * <p>Kozmetik katalogunu, oyuncuların kuşandığı kozmetikleri ve yerel oyuncunun
 * hesap durumunu (sahiplik, bakiye, favoriler, profiller) backend üzerinden yönetir.</p>
 *
 * <p>Sorumluluklar:</p>
 * <ul>
 *   <li><b>Katalog:</b> {@code /api/cosmetics} çağrılır; türlere göre öğe listesi ve id → öğe haritası kurulur.</li>
 *   <li><b>Kuşanılanlar:</b> {@code /api/cosmetics/equipped?users=..} çağrılır; oyuncu başına yuva → kozmetik eşlemesi tutulur.</li>
 *   <li><b>Önizleme:</b> Seçilen öğe yerel oyuncunun üzerinde gösterilir.</li>
 * </ul>
 */
public final class CosmeticManager {

    /**
     * One client is shared by every request. The 4-second limit covers only connecting; each
     * request sets its own longer overall timeout.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(4)).build();
    /**
     * Trailing slashes are stripped so that appending paths such as "/api/cosmetics" gives exactly
     * one slash; a value ending in "//" loses both. When the property is unset this is empty, and
     * every network method checks isBlank first and does nothing.
     */
    private static final String BACKEND =
            System.getProperty("noiseproof.backend", "").replaceAll("/+$", "");

    /**
     * item falls back to the part of id after its first ':' when the server sends no "item" field.
     * Every record kept in the catalog has a price greater than zero.
     */
    public record CosmeticInfo(String id, String item, String name, String type, Slot slot, int price) {}

    /** tür → o türdeki katalog öğeleri (sunucunun gönderdiği sırayla). */
    private static final java.util.LinkedHashMap<String, List<CosmeticInfo>> BY_TYPE =
            new java.util.LinkedHashMap<>();

    /**
     * Written on the catalog loader thread from the "_slotByType" metadata; entries win over the
     * built-in type table in slotForType.
     */
    private static final Map<String, Slot> SLOT_BY_TYPE = new ConcurrentHashMap<>();

    /** Türün yuvası: önce sunucudan gelen eşleme, yoksa bilinen türler. */
    private static Slot slotForType(String type) {
        Slot s = SLOT_BY_TYPE.get(type);  // site metadata (authoritative)
        if (s != null) return s;
        // Fallback table used only for these exact type names; any other type, including one that
        // differs only in case, maps to NONE.
        return switch (type) {
            case "Şapka", "3B Miğfer", "Kafa" -> Slot.HEAD;
            case "Hale" -> Slot.HALO;
            case "Kanat" -> Slot.WINGS;
            case "Sırt", "Sırt Çantası", "Pelerin", "Ok Kılıfı" -> Slot.BACK;
            case "El Efekti", "Meşale", "Buket" -> Slot.HAND;
            case "Balon" -> Slot.BALLOON;
            case "Ölüm Efekti" -> Slot.EFFECT;
            default -> Slot.NONE;
        };
    }

    /**
     * Maps keyed by Slot are EnumMaps, so forPlayer lists items in this declaration order.
     */
    public enum Slot { HEAD, HALO, WINGS, BACK, HAND, BALLOON, EFFECT, NONE }

    /** key: cosmeticId */
    private static final Map<String, CosmeticInfo> CATALOG = new ConcurrentHashMap<>();

    /** lowercased oyuncu → aktif öğeler */
    private static final Map<String, Map<Slot, String>> EQUIPPED = new ConcurrentHashMap<>();

    /**
     * Set once the catalog loads and never reset. refreshEquipped and setLocalAuth's account
     * refresh both wait for it.
     */
    private static volatile boolean catalogLoaded = false;
    /**
     * Epoch milliseconds of the last equipped fetch; the starting 0 lets the first call through.
     */
    private static volatile long lastFetch = 0;

    /** Sunucuya gönderilmeyen yerel önizleme. */
    private static volatile String previewId;
    /**
     * When true, forPlayer shows the local player wearing only the preview item, hiding everything
     * equipped.
     */
    private static volatile boolean previewOnly;

    /** Yerel sahiplik/bakiye/tercih durumu. */
    private static volatile Set<String> owned = Set.of();
    /**
     * The balance and the flag below are only updated by a successful account response; failures
     * leave the old values.
     */
    private static volatile int balance = 0;
    private static volatile boolean accountLoaded = false;
    private static volatile Set<String> favorites = Set.of();
    /**
     * Keys are profile indexes 1 to 3; applyPreferences keeps no other keys.
     */
    private static volatile Map<Integer, Map<Slot, String>> profiles = Map.of();

    /** İmzalı istekler için yerel hesap bilgisi. */
    private static volatile String localUser;
    /**
     * Raw HMAC key bytes, used directly for every signed request.
     */
    private static volatile byte[] localDk;

    private CosmeticManager() {}

    /** Katalogu arka planda yükler; backend ayarlı değilse hiçbir şey yapmaz. */
    public static void init() {
        // With no backend nothing is loaded, so ready() stays false.
        if (BACKEND.isBlank()) return;
        // A daemon thread, so a slow or hanging request cannot keep the JVM alive.
        Thread t = new Thread(CosmeticManager::loadCatalog, "nc-cosmetic-catalog");
        t.setDaemon(true);
        t.start();
    }

    private static void loadCatalog() {
        try {
            HttpResponse<String> res = HTTP.send(HttpRequest.newBuilder(URI.create(BACKEND + "/api/cosmetics"))
                    .timeout(Duration.ofSeconds(6)).GET().build(), HttpResponse.BodyHandlers.ofString());
            // A non-200 status leaves catalogLoaded false; nothing here retries the load.
            if (res.statusCode() != 200) return;
            JsonObject root = JsonParser.parseString(res.body()).getAsJsonObject();
            // "_" önekli anahtarlar metadata; diğerleri tür → öğe dizisi.
            if (root.has("_slotByType") && root.get("_slotByType").isJsonObject()) {
                // This runs before the type loop so slotForType already sees the server's
                // mappings. A value that is not a Slot name is dropped without an error.
                for (var e : root.getAsJsonObject("_slotByType").entrySet())
                    try { SLOT_BY_TYPE.put(e.getKey(), Slot.valueOf(e.getValue().getAsString())); }
                    catch (Exception ignored) {}
            }
            for (var e : root.entrySet()) {
                String type = e.getKey();
                if (type.startsWith("_")) continue;
                if (!e.getValue().isJsonArray()) continue;
                java.util.List<CosmeticInfo> lst = new java.util.ArrayList<>();
                // The try wraps a single element, so one malformed entry, such as a non-numeric
                // "fiyat", is skipped without losing the rest of its type.
                for (JsonElement el : e.getValue().getAsJsonArray()) try{
                    if (!el.isJsonObject()) continue;
                    JsonObject o = el.getAsJsonObject();
                    String id = optionalString(o, "id", null);
                    if (id == null || id.isBlank()) continue;
                    // Example: id "hat:crown" with no "item" gives item "crown"; an id with no ':'
                    // is used whole.
                    String itemId = optionalString(o, "item", id.contains(":") ? id.substring(id.indexOf(':') + 1) : id);
                    // Removes two-character colour and format codes that start with & or §, so
                    // "&6Gold §lCrown" becomes "Gold Crown". If nothing is left, the item id is
                    // used as the name.
                    String name = optionalString(o, "ad", itemId).replaceAll("[&§][0-9a-fk-orA-FK-OR]", "").trim();
                    if (name.isBlank()) name = itemId;
                    // Geçersiz ya da eksik slot değerinde türün yuvası kullanılır.
                    String slotStr = optionalString(o, "slot", null);
                    Slot slot;
                    if (slotStr != null) {
                        // An explicit slot on the item wins over the type's slot; an unknown slot
                        // name falls back to the type.
                        try { slot = Slot.valueOf(slotStr); }
                        catch (Exception ex) { slot = slotForType(type); }
                    } else {
                        slot = slotForType(type);
                    }
                    // Fiyatı olmayan (0 veya eksik) öğeler katalogdan çıkarılır.
                    int price = o.has("fiyat") ? o.get("fiyat").getAsInt() : 0;
                    if (price <= 0) continue;
                    CosmeticInfo ci = new CosmeticInfo(id, itemId, name, type, slot, price);
                    CATALOG.put(id, ci);
                    lst.add(ci);
                } catch (Exception ignored) {}
                // Written under the BY_TYPE lock because catalogByType copies the map from other
                // threads under the same lock.
                synchronized (BY_TYPE) { BY_TYPE.put(type, lst); }
            }
            // Set before refreshAccount, so any setLocalAuth call from now on starts its own
            // refresh. The refresh here runs on this loader thread for a user who was already set.
            catalogLoaded = true;
            refreshAccount();
            System.out.println("[NoiseProof] " + CATALOG.size() + " kozmetik katalogu yuklendi.");
        } catch (Exception ex) {
            System.out.println("[NoiseProof] kozmetik katalog cekilemedi: " + ex.getMessage());
        }
    }

    /** Belirtilen oyuncular (kullanıcı adı) için aktif kozmetikleri toplu çek; 3sn'de en fazla bir kez. */
    public static void refreshEquipped(java.util.Collection<String> usernames) {
        if (BACKEND.isBlank() || !catalogLoaded || usernames.isEmpty()) return;
        long now = System.currentTimeMillis();
        // Calls within 3000 ms of the last accepted call are dropped, not queued. With lastFetch
        // at 10000, a call at 12500 returns and one at 13000 proceeds. The timestamp is taken
        // before the request, so a failed fetch still counts.
        if (now - lastFetch < 3000) return;
        lastFetch = now;
        // All names travel as one comma-separated value, which is then URL-encoded as a whole.
        String csv = String.join(",", usernames);
        Thread t = new Thread(() -> {
            try {
                String q = java.net.URLEncoder.encode(csv, java.nio.charset.StandardCharsets.UTF_8);
                HttpResponse<String> res = HTTP.send(HttpRequest.newBuilder(URI.create(BACKEND + "/api/cosmetics/equipped?users=" + q))
                        .timeout(Duration.ofSeconds(5)).GET().build(), HttpResponse.BodyHandlers.ofString());
                if (res.statusCode() != 200) return;
                JsonObject root = JsonParser.parseString(res.body()).getAsJsonObject().getAsJsonObject("equipped");
                // Only the requested names are updated. A name missing from the response, or with
                // no valid slots, has its entry removed, so that player stops rendering cosmetics.
                for (String u : usernames) {
                    String key = u.toLowerCase(Locale.ROOT);
                    if (!root.has(key) || !root.get(key).isJsonObject()) { EQUIPPED.remove(key); continue; }
                    Map<Slot, String> slots = parseSlots(root.getAsJsonObject(key));
                    if (slots.isEmpty()) EQUIPPED.remove(key); else EQUIPPED.put(key, slots);
                }
            } catch (Exception ignored) {}
        }, "nc-cosmetic-equipped");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Bir oyuncu için çizilecek aktif kozmetik öğelerini döndürür. Yerel oyuncuda önizleme
     * öğesi (varsa) kendi yuvasındaki öğenin yerine geçer; yalnız önizleme modunda sadece
     * önizleme öğesi döner.
     */
    public static List<CosmeticInfo> forPlayer(String username) {
        if (username == null) return List.of();
        Map<Slot, String> slots = EQUIPPED.get(username.toLowerCase(Locale.ROOT));
        String pid = previewId;
        // The preview applies only when one is set and the name matches localUser ignoring case.
        boolean local = pid != null && username.equalsIgnoreCase(localUser);
        if (!local && (slots == null || slots.isEmpty())) return List.of();

        // An isolated preview ignores equipped items; a preview id that is not in the catalog
        // gives an empty list.
        if (local && previewOnly) {
            CosmeticInfo preview = CATALOG.get(pid);
            return preview == null ? List.of() : List.of(preview);
        }

        Map<Slot, String> effective = new EnumMap<>(Slot.class);
        if (slots != null) effective.putAll(slots);
        if (local) {
            CosmeticInfo info = CATALOG.get(pid);
            // The preview replaces whatever sits in its own slot. Example: with HEAD=a and BACK=c
            // equipped, a preview b for HEAD yields b and c.
            if (info != null) effective.put(info.slot(), pid);
        }

        List<CosmeticInfo> out = new ArrayList<>(effective.size());
        // Ids that are not in the catalog, such as unpriced or unknown items, are left out of the
        // result.
        for (String itemId : effective.values()) {
            CosmeticInfo ci = CATALOG.get(itemId);
            if (ci != null) out.add(ci);
        }
        return out;
    }

    /**
     * Clears isolated mode; passing null removes the preview.
     */
    public static void setPreview(String cosmeticId) { previewOnly = false; previewId = cosmeticId; }
    public static void setIsolatedPreview(String cosmeticId) {
        // A null id turns off both the preview and isolated mode.
        previewOnly = cosmeticId != null;
        previewId = cosmeticId;
    }
    public static boolean ready() { return catalogLoaded; }

    public static boolean owns(String id) { return owned.contains(id); }
    public static boolean favorite(String id) { return favorites.contains(id); }
    public static boolean profileExists(int index) { return profiles.containsKey(index); }
    public static int balance() { return balance; }
    public static boolean accountLoaded() { return accountLoaded; }

    public static void refreshAccountAsync() {
        Thread thread = new Thread(CosmeticManager::refreshAccount, "nc-cosmetic-account");
        thread.setDaemon(true);
        thread.start();
    }

    public static void refreshAccount() {
        // Returns silently until setLocalAuth has supplied both a user and a key.
        if (BACKEND.isBlank() || localUser == null || localDk == null) return;
        try {
            JsonObject root = signedRequest("/api/cosmetics/account", "ACCOUNT", "");
            if (root == null) return;
            Set<String> next = ConcurrentHashMap.newKeySet();
            // The new set is built in full and then swapped in, so readers never see it half
            // filled. If "bakiye" is missing, the exception is caught after owned was already
            // replaced, and accountLoaded stays unchanged.
            for (JsonElement e : root.getAsJsonArray("owned")) next.add(e.getAsString());
            owned = next;
            balance = root.get("bakiye").getAsInt();
            applyPreferences(root);
            // An account response without an "equipped" object removes the local player's equipped
            // entry.
            applyLocalFromResponse(root.toString());
            accountLoaded = true;
        } catch (Exception ignored) {}
    }

    public static URI storeUri(String id) {
        // Only catalog ids are accepted. The id is URL-encoded as a query parameter.
        if (id == null || !CATALOG.containsKey(id)) throw new IllegalArgumentException("Unknown cosmetic");
        return URI.create("https://shop.example/magaza-kozmetik?urun="
                + java.net.URLEncoder.encode(id, StandardCharsets.UTF_8));
    }

    private static void applyPreferences(JsonObject root) {
        // Each field is replaced only when it is present with the expected shape, so a response
        // without "favorites" keeps the previous set.
        if (root.has("favorites") && root.get("favorites").isJsonArray()) {
            Set<String> next = ConcurrentHashMap.newKeySet();
            for (JsonElement e : root.getAsJsonArray("favorites")) next.add(e.getAsString());
            favorites = next;
        }
        if (root.has("profiles") && root.get("profiles").isJsonObject()) {
            Map<Integer, Map<Slot, String>> next = new LinkedHashMap<>();
            for (var e : root.getAsJsonObject("profiles").entrySet()) {
                try {
                    int i = Integer.parseInt(e.getKey());
                    // Only indexes 1 to 3 are kept, and non-numeric keys are skipped through the
                    // caught NumberFormatException. The whole map is replaced, so profiles missing
                    // from the object disappear.
                    if (i >= 1 && i <= 3 && e.getValue().isJsonObject())
                        next.put(i, parseSlots(e.getValue().getAsJsonObject()));
                } catch (RuntimeException ignored) {}
            }
            profiles = next;
        }
    }

    /**
     * Runs on the caller's thread. Any failure, including a missing key or user, returns false
     * instead of throwing.
     */
    public static boolean toggleFavorite(String id) {
        try {
            JsonObject root = signedRequest("/api/cosmetics/favorite", "FAVORITE", id);
            if (root == null || !root.get("ok").getAsBoolean()) return false;
            applyPreferences(root);
            return true;
        } catch (Exception ignored) { return false; }
    }

    /**
     * save selects the save operation and false selects apply. The index is signed as its decimal
     * string, and the equipped slots in the response update the local player.
     */
    public static boolean profile(int index, boolean save) {
        try {
            JsonObject root = signedRequest("/api/cosmetics/profile",
                    save ? "PROFILE_SAVE" : "PROFILE_APPLY", Integer.toString(index));
            if (root == null || !root.get("ok").getAsBoolean()) return false;
            applyPreferences(root);
            applyLocalFromResponse(root.toString());
            return true;
        } catch (Exception ignored) { return false; }
    }

    /** HMAC imzalı POST; 200 dışındaki yanıtlarda null döner. */
    private static JsonObject signedRequest(String path, String operation, String argument)
            throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(localDk, "HmacSHA256"));
        // The signed text joins a fixed prefix, the lowercased username, the operation and the
        // argument with '|'. The server must rebuild the same string for the tag to match.
        String payload = "EXAMPLENET-COSMETIC-v2|" + localUser.toLowerCase(Locale.ROOT)
                + "|" + operation + "|" + argument;
        String tag = Base64.getEncoder().encodeToString(
                mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
        // The operation travels in the "slot" field and the argument in "cosmeticId", the same
        // field names post uses.
        String body = "{\"username\":\"" + escapeJson(localUser) + "\",\"tag\":\"" + tag
                + "\",\"slot\":\"" + operation + "\",\"cosmeticId\":\"" + escapeJson(argument) + "\"}";
        HttpResponse<String> res = HTTP.send(HttpRequest.newBuilder(URI.create(BACKEND + path))
                .header("Content-Type", "application/json").timeout(Duration.ofSeconds(8))
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)).build(),
                HttpResponse.BodyHandlers.ofString());
        // Callers treat a null result as failure.
        return res.statusCode() == 200 ? JsonParser.parseString(res.body()).getAsJsonObject() : null;
    }

    /** Yerel oyuncunun kimliğini ve imza anahtarını ayarlar; katalog hazırsa hesabı yeniler. */
    public static void setLocalAuth(String username, byte[] dk) {
        // The user and key are stored before the refresh so the background thread reads the new
        // values.
        localUser = username;
        localDk = dk;
        // If the catalog is not loaded yet, loadCatalog calls refreshAccount itself when it
        // finishes.
        if (catalogLoaded) refreshAccountAsync();
    }

    public static String localUsername() { return localUser; }

    /** Yerel oyuncunun kuşanılanları. */
    public static Map<Slot, String> localEquipped() {
        if (localUser == null) return Map.of();
        Map<Slot, String> m = EQUIPPED.get(localUser.toLowerCase(Locale.ROOT));
        // Returns a copy, so callers cannot change the cached map.
        return m == null ? Map.of() : new EnumMap<>(m);
    }

    public static String localEquippedId(Slot slot) { return localEquipped().get(slot); }

    /** Yerel oyuncunun bir yuvasına kozmetik kuşanır/çıkarır (cosmeticId=null). */
    public static boolean equip(Slot slot, String cosmeticId) {
        if (BACKEND.isBlank() || localUser == null || localDk == null || slot == null) return false;
        // Unequipping signs an empty string but sends JSON null as cosmeticId.
        return post(slot.name(), cosmeticId == null ? "" : cosmeticId, cosmeticId != null);
    }

    /** Yerel oyuncunun tüm yuvalarını boşaltır. */
    public static boolean clearAll() {
        if (BACKEND.isBlank() || localUser == null || localDk == null) return false;
        // "ALL" stands in for a slot name, both in the signature and in the body.
        return post("ALL", "", false);
    }

    /** {@code /api/cosmetics/equip} çağrılır (çıkarmada imzada {@code cosmeticId=""}). */
    private static boolean post(String slot, String cosmeticId, boolean hasCosmetic) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(localDk, "HmacSHA256"));
            // Same signed-text format as signedRequest, with the slot name used as the operation.
            String payload = "EXAMPLENET-COSMETIC-v2|" + localUser.toLowerCase(Locale.ROOT) + "|" + slot + "|" + cosmeticId;
            String tag = Base64.getEncoder().encodeToString(
                    mac.doFinal(payload.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
            String body = "{\"username\":\"" + escapeJson(localUser) + "\",\"tag\":\"" + tag + "\",\"slot\":\"" + slot
                    + "\",\"cosmeticId\":" + (hasCosmetic ? "\"" + escapeJson(cosmeticId) + "\"" : "null") + "}";
            HttpResponse<String> res = HTTP.send(HttpRequest.newBuilder(URI.create(BACKEND + "/api/cosmetics/equip"))
                    .header("Content-Type", "application/json").timeout(Duration.ofSeconds(8))
                    .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)).build(),
                    HttpResponse.BodyHandlers.ofString());
            if (res.statusCode() != 200) return false;
            // The equipped slots in the response become the local player's entry right away,
            // without waiting for refreshEquipped.
            applyLocalFromResponse(res.body());
            return true;
        } catch (Exception ex) { return false; }
    }

    /** Yanıttaki "equipped" nesnesini yerel oyuncunun kuşanılanları olarak uygular. */
    private static void applyLocalFromResponse(String body) {
        if (localUser == null) return;
        try {
            JsonObject root = JsonParser.parseString(body).getAsJsonObject();
            String key = localUser.toLowerCase(java.util.Locale.ROOT);
            if (root.has("equipped") && root.get("equipped").isJsonObject()) {
                Map<Slot, String> slots = parseSlots(root.getAsJsonObject("equipped"));
                // An empty result removes the entry, so forPlayer returns nothing for the player
                // unless a preview applies.
                if (slots.isEmpty()) EQUIPPED.remove(key); else EQUIPPED.put(key, slots);
            } else EQUIPPED.remove(key);
        } catch (Exception ignored) {}
    }

    /** id → katalog öğesi haritası. */
    public static Map<String, CosmeticInfo> catalogById() { return CATALOG; }

    /** Türe göre katalogun kopyasını döndürür. */
    public static java.util.LinkedHashMap<String, List<CosmeticInfo>> catalogByType() {
        // The lists are copied under the lock, so callers get a snapshot that a catalog reload
        // cannot change while they iterate.
        synchronized (BY_TYPE) {
            java.util.LinkedHashMap<String, List<CosmeticInfo>> out = new java.util.LinkedHashMap<>();
            for (var e : BY_TYPE.entrySet()) out.put(e.getKey(), new ArrayList<>(e.getValue()));
            return out;
        }
    }

    private static String escapeJson(String s) {
        // Backslashes are escaped first so the backslashes added before quotes are not doubled.
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String optionalString(JsonObject object, String key, String fallback) {
        // A missing key or JSON null gives the fallback; any other value is read with getAsString.
        return object.has(key) && !object.get(key).isJsonNull()
                ? object.get(key).getAsString() : fallback;
    }

    private static Map<Slot, String> parseSlots(JsonObject o) {
        EnumMap<Slot, String> m = new EnumMap<>(Slot.class);
        for (var e : o.entrySet()) {
            // Keys that are not Slot names are skipped, and so are empty slots (JSON null).
            if (e.getValue().isJsonNull()) continue;
            // Keys must match Slot names exactly, in upper case; the values are kept as sent.
            try { m.put(Slot.valueOf(e.getKey()), e.getValue().getAsString()); } catch (IllegalArgumentException ignored) {}
        }
        return m;
    }
}
