/*
 * Signs in against the site backend and derives a per-user key from the returned account key,
 * keeping name and key in two static fields. Both login and resume POST JSON with the device id
 * and client versions, and fill sUser and sDkB64 on success, while logout clears them.
 * setupAccount writes a local launcher account and profile and then seeds the game folder, which
 * ends by writing the session file, so it needs a prior successful login or resume. Before a
 * launch, prepareGameDirForLaunch reseeds and verifies mods, ensureRuntimeForLaunch selects or
 * installs a Java runtime, and injectArgs passes flags and the key to the game JVM.
 */
package net.melretro;

import android.util.Base64;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * MelreTro giriş, oturum ve oyun başlatma yardımcıları (PojavLauncher üzerinde).
 */
public final class MelreTro {

    /** Giriş yapan kullanıcı ve ondan türetilen DK (base64); çıkışta null. */
    private static volatile String sUser;
    /**
     * Both fields are volatile, so values set by login or resume on one thread are visible to
     * launch code on another; isLoggedIn, injectArgs and writeSession all require both to be
     * non-null.
     */
    private static volatile String sDkB64;

    /**
     * addClientInfo sends both numbers with every auth request, and resume turns an HTTP 426
     * answer into an update-needed message.
     */
    public static final long   CLIENT_VERSION = 2026080804L;
    public static final long   BOOTSTRAP_VERSION = 2026080804L;
    public static final String SERVER_HOST = "play.game.example";
    public static final int    SERVER_PORT = 25565;
    public static final String SITE_URL = "https://game.example";
    /**
     * injectArgs hands this to the game as the noiseproof.backend system property; it is the same
     * value as the site root.
     */
    public static final String BACKEND_URL = SITE_URL;
    public static final String REGISTER_URL = SITE_URL + "/kayit";
    public static final String FORGOT_URL = SITE_URL + "/sifremi-unuttum";
    public static final String SHOP_URL = SITE_URL + "/magaza";
    public static final String DISCORD_URL = "https://discord.gg/example";
    /**
     * setupAccount writes this id into the profile's lastVersionId on every call, replacing
     * whatever version the profile had before.
     */
    public static final String FABRIC_VERSION = "fabric-loader-0.19.3-1.21.4";

    private MelreTro() {}

    public static boolean isLoggedIn() {
        // This is the same two-field test that injectArgs and writeSession use.
        return sUser != null && sDkB64 != null;
    }

    public static String getUsername() { return sUser; }

    /** Bellekteki oturumu siler; kayıtlı oturum kalır. */
    public static void logout() {
        sUser = null;
        sDkB64 = null;
    }

    /** Bellekteki ve kayıtlı oturumu siler. */
    public static void logoutAndForget(android.content.Context ctx) {
        logout();
        // The in-memory session is cleared first and then the stored record, so a later resume
        // finds nothing and returns its no-session message.
        MelreTroSession.temizle(ctx);
    }

    /**
     * Kayıtlı oturumu sunucuda yeniler.
     * Başarıda null, aksi halde kullanıcıya gösterilecek mesajı döner.
     */
    public static String resume(android.content.Context ctx) {
        // Every path returns either null or a message rather than throwing, and no request is made
        // when nothing is stored.
        MelreTroSession.Kayit k = MelreTroSession.oku(ctx);
        if (k == null) return "kayitli oturum yok";
        HttpURLConnection c = null;
        try {
            JsonObject j = new JsonObject();
            j.addProperty("username", k.username);
            j.addProperty("hwid", deviceHwid(ctx));
            j.addProperty("ak", k.ak);
            addClientInfo(j);
            c = (HttpURLConnection) new URL(SITE_URL + "/auth/resume").openConnection();
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/json");
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) { os.write(j.toString().getBytes(StandardCharsets.UTF_8)); }
            int code = c.getResponseCode();
            // The body is parsed before the status is checked, so an error body that is not a JSON
            // object throws into the catch and yields the no-connection message instead of the
            // status messages below.
            JsonObject r = JsonParser.parseString(readAll(code < 400
                    ? c.getInputStream() : c.getErrorStream())).getAsJsonObject();
            if (code >= 400) {
                // HTTP hatalarında kayıtlı oturum korunur
                return code == 429 ? "Çok sık denedin. Bir dakika bekleyip yeniden dene."
                        : code == 426 ? "Uygulama güncellenmeli. Güncellemeler bağlantısını kullan."
                        : "Oturum şu anda doğrulanamadı. Kaydın korundu; yeniden dene.";
            }
            // ok must be a real boolean before it is read, so a malformed success body keeps the
            // saved record; only an explicit false reaches the clearing branch.
            if (!r.has("ok") || !r.get("ok").isJsonPrimitive()
                    || !r.getAsJsonPrimitive("ok").isBoolean()) {
                return "Sunucudan geçerli yanıt alınamadı. Kaydın korundu; yeniden dene.";
            }
            if (!r.get("ok").getAsBoolean()) {
                MelreTroSession.temizle(ctx); // sunucu oturumu reddetti
                return "Oturum geçersiz, lütfen tekrar giriş yap.";
            }
            // The server may return its own form of the name; otherwise the stored one is used,
            // and the key is derived from whichever name ends up in sUser.
            String user = r.has("username") ? r.get("username").getAsString() : k.username;
            // A stored key that fails base64 decoding throws here and is caught as a connection
            // failure, which leaves the stored record in place.
            byte[] ak = Base64.decode(k.ak, Base64.NO_WRAP);
            // The key is HMAC-SHA256 under AK over "MELRETRO-DK-v3|" plus the trimmed,
            // lowercased name, so " Alice" and "alice" yield the same key. Locale.ROOT keeps "I"
            // from becoming a dotless "ı" on Turkish devices. This must stay identical to the
            // derivation in login.
            byte[] dk = hmac(ak, "MELRETRO-DK-v3|" + user.trim().toLowerCase(Locale.ROOT));
            // User and key are assigned only after derivation succeeds, so an earlier failure
            // leaves any previous in-memory session as it was.
            sUser = user;
            sDkB64 = Base64.encodeToString(dk, Base64.NO_WRAP);
            android.util.Log.i("MelreTro", "resume OK: " + sUser);
            return null;
        } catch (Exception e) {
            // Any exception, parse errors included, lands here and keeps the stored record, since
            // only the explicit rejection above clears it.
            android.util.Log.w("MelreTro", "resume basarisiz (ag?): " + e);
            return "baglanti yok";
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /**
     * Kullanıcı adı ve şifreyle giriş yapar.
     * Başarıda null, aksi halde hata mesajı döner.
     */
    public static String login(android.content.Context ctx, String user, String pass) {
        // Unlike resume, any failure returns the server's error text when there is one, and the
        // record is stored only after a full success.
        HttpURLConnection c = null;
        try {
            JsonObject j = new JsonObject();
            j.addProperty("username", user);
            j.addProperty("password", pass);
            j.addProperty("hwid", deviceHwid(ctx));
            addClientInfo(j);

            URL url = new URL(SITE_URL + "/auth/login");
            c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/json");
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) {
                os.write(j.toString().getBytes(StandardCharsets.UTF_8));
            }

            int code = c.getResponseCode();
            String resp = readAll(code < 400 ? c.getInputStream() : c.getErrorStream());
            JsonObject r = JsonParser.parseString(resp).getAsJsonObject();

            // An HTTP error and ok false are handled alike; for example a 401 body without an
            // error field returns "Giriş başarısız (HTTP 401)".
            if (code >= 400 || !r.has("ok") || !r.get("ok").getAsBoolean()) {
                return r.has("error") ? r.get("error").getAsString()
                                      : ("Giriş başarısız (HTTP " + code + ")");
            }

            // A success body must carry ak and username; if either is missing, get returns null,
            // the call throws, and the catch reports the server as unreachable.
            String akB64 = r.get("ak").getAsString();
            byte[] ak = Base64.decode(akB64, Base64.NO_WRAP);
            String username = r.get("username").getAsString();
            sUser = username;
            // Same prefix, trim and root-locale lowercasing as resume, applied to the name the
            // server returned rather than the user argument as typed.
            byte[] dk = hmac(ak, "MELRETRO-DK-v3|" + username.trim().toLowerCase(Locale.ROOT));
            sDkB64 = Base64.encodeToString(dk, Base64.NO_WRAP);
            // AK yalniz kalici oturum icin saklanir; DK JVM'e giden gecici secrettir
            int kv = r.has("keyVersion") ? r.get("keyVersion").getAsInt() : 1;
            // keyVersion defaults to 1 when the response omits it, and it is stored with the name
            // and the base64 key for later resume calls.
            MelreTroSession.kaydet(ctx, username, akB64, kv);
            android.util.Log.i("MelreTro", "login OK: " + sUser);
            return null;
        } catch (Exception e) {
            android.util.Log.e("MelreTro", "login", e);
            return "Sunucuya ulaşılamadı, bağlantını kontrol et.";
        } finally {
            if (c != null) c.disconnect();
        }
    }

    // ── launch ────────────────────────────────────────────────────────────

    /**
     * Giriş yapan kullanıcı için yerel hesabı ve Fabric profilini hazırlar,
     * ardından oyun dizinini doldurur.
     */
    public static void setupAccount(android.content.Context ctx) {
        try {
            net.kdt.pojavlaunch.value.MinecraftAccount acc =
                    new net.kdt.pojavlaunch.value.MinecraftAccount();
            // A completed login or resume is expected here; without one, writeSession throws
            // inside seedGameDir, which only logs the error.
            acc.username = sUser;
            // The access token is a fixed literal; the per-user key reaches the game through
            // injectArgs and the session file, not through this token.
            acc.accessToken = "melretro";
            acc.expiresAt = 4102444800000L; // 2100-01-01 UTC
            acc.save();
            net.kdt.pojavlaunch.PojavProfile.setCurrentProfile(ctx, sUser);

            // Profiles are reloaded from disk before the map is read, so the edits below apply to
            // current data, and write at the end persists them.
            net.kdt.pojavlaunch.value.launcherprofiles.LauncherProfiles.load();
            java.util.Map<String, net.kdt.pojavlaunch.value.launcherprofiles.MinecraftProfile> profiles =
                    net.kdt.pojavlaunch.value.launcherprofiles.LauncherProfiles.mainProfileJson.profiles;

            String currentKey = net.kdt.pojavlaunch.prefs.LauncherPreferences
                    .DEFAULT_PREF.getString("currentProfile", "");
            net.kdt.pojavlaunch.value.launcherprofiles.MinecraftProfile prof;
            // Reuses the current profile if its key still exists; otherwise it adds a profile
            // named MelreTro under a free key and makes it current.
            if (currentKey.isEmpty() || profiles.get(currentKey) == null) {
                prof = net.kdt.pojavlaunch.value.launcherprofiles.MinecraftProfile.getDefaultProfile();
                prof.name = "MelreTro";
                // getFreeProfileKey keeps an existing entry from being replaced; saving the key to
                // preferences lets later calls take the else branch and reuse this profile.
                String key = net.kdt.pojavlaunch.value.launcherprofiles.LauncherProfiles.getFreeProfileKey();
                profiles.put(key, prof);
                net.kdt.pojavlaunch.prefs.LauncherPreferences.DEFAULT_PREF.edit()
                        .putString("currentProfile", key).apply();
            } else {
                prof = profiles.get(currentKey);
            }
           
            // The version is forced on every call, but the renderer is set only when it is blank,
            // so a renderer the user chose is kept.
            prof.lastVersionId = FABRIC_VERSION;
            if (prof.pojavRendererName == null || prof.pojavRendererName.trim().isEmpty()) {
                prof.pojavRendererName = "vulkan_zink";
            }
            net.kdt.pojavlaunch.value.launcherprofiles.LauncherProfiles.write();

            // Seeding runs after the profile is written, so a seeding failure, which seedGameDir
            // only logs, does not undo the profile change.
            seedGameDir(ctx, new java.io.File(net.kdt.pojavlaunch.Tools.DIR_GAME_NEW));
            android.util.Log.i("MelreTro", "setupAccount tamam: " + sUser
                    + " → " + FABRIC_VERSION);
        } catch (Exception e) {
            android.util.Log.e("MelreTro", "setupAccount", e);
        }
    }

    /** assets/melretro içeriğini oyun dizinine kopyalar; hatalar yalnız loglanır. */
    public static void seedGameDir(android.content.Context ctx, java.io.File gameDir) {
        try {
            seedGameDirChecked(ctx, gameDir);
        } catch (Exception e) { android.util.Log.e("MelreTro", "seedGameDir", e); }
    }

    private static void seedGameDirChecked(android.content.Context ctx, java.io.File gameDir)
            throws Exception {
        // assets/melretro/{versions,libraries,mods} → gameDir/{versions,libraries,mods}
        copyAssetDir(ctx, "melretro/versions", new java.io.File(gameDir, "versions"), false);
        copyAssetDir(ctx, "melretro/libraries", new java.io.File(gameDir, "libraries"), false);
        java.io.File modsDir = new java.io.File(gameDir, "mods");
        // isDirectory is checked first because mkdirs returns false when the folder already
        // exists, which would otherwise throw.
        if (!modsDir.isDirectory() && !modsDir.mkdirs())
            throw new java.io.IOException("Mod klasörü oluşturulamadı.");
        // Fabric API ve NoiseProof her seferinde üzerine yazılır.
        copyAssetFile(ctx, "melretro/mods/noiseproof.jar", new java.io.File(modsDir, "noiseproof.jar"), true);
        copyAssetFile(ctx, "melretro/mods/fabric-api.jar", new java.io.File(modsDir, "fabric-api.jar"), true);
        // The session file is written last; with no session this throws after every copy above has
        // already been done.
        writeSession(gameDir);
    }

    /** Oyunu başlatmadan önce kurulumu ve mod bütünlüğünü doğrular. */
    public static void prepareGameDirForLaunch(android.content.Context ctx, java.io.File gameDir)
            throws Exception {
        // Unlike seedGameDir, this lets seeding errors propagate, so a launch stops when the
        // assets or the session file cannot be written.
        seedGameDirChecked(ctx, gameDir);
        try {
            MelreTroMods.Rapor rapor = MelreTroMods.dogrulaVeTemizle(ctx, gameDir);
            if (!rapor.karantina.isEmpty())
                android.util.Log.w("MelreTro", "Karantinaya alınan mod: " + rapor.karantina.size());
        } catch (Exception e) {
            // Any verification failure is rethrown as an IOException whose message is the
            // user-facing text followed by the cause's message.
            throw new java.io.IOException("Oyun modları doğrulanamadı. Bağlantını kontrol edip yeniden dene. "
                    + e.getMessage(), e);
        }
    }

    /**
     * Seçili sürüm için gerekli Java ortamını açık bilgi vererek hazırlar.
     * Önce uygun kurulu sürümü kullanır; yoksa paketlenmiş Java 21 ARM64 ortamını kurar.
     */
    public static synchronized String ensureRuntimeForLaunch(android.content.Context ctx,
                                                             net.kdt.pojavlaunch.value.launcherprofiles.MinecraftProfile profile,
                                                             int requiredJavaVersion) throws java.io.IOException {
        int arch = net.kdt.pojavlaunch.Architecture.getDeviceArchitecture();
        String renderer = profile.pojavRendererName;
        // The renderer check runs before any runtime work, so a zink renderer on a device that
        // reports no Vulkan support fails at once.
        if (renderer != null && renderer.toLowerCase(Locale.ROOT).contains("zink")
                && !net.kdt.pojavlaunch.Tools.checkVulkanSupport(ctx.getPackageManager())) {
            throw new java.io.IOException("Seçili Zink çizicisi Vulkan gerektiriyor; cihazın bu desteği bildirmiyor. Launcher ayarlarındaki çizici seçeneklerini kontrol et.");
        }
        try {
            // Runtimes are tried in order: the profile's selected one if usable, then the lowest
            // qualifying installed version, then the bundled archive.
            String selected = net.kdt.pojavlaunch.Tools.getSelectedRuntime(profile);
            if (selected != null && runtimeUsable(
                    net.kdt.pojavlaunch.multirt.MultiRTUtils.forceReread(selected), requiredJavaVersion, arch)) {
                return selected;
            }
            net.kdt.pojavlaunch.multirt.Runtime best = null;
            for (net.kdt.pojavlaunch.multirt.Runtime rt :
                    net.kdt.pojavlaunch.multirt.MultiRTUtils.getInstalledRuntimes()) {
                // The smallest qualifying version wins; with 17 required and runtimes 17 and 21
                // installed, 17 is returned.
                if (runtimeUsable(rt, requiredJavaVersion, arch)
                        && (best == null || rt.javaVersion < best.javaVersion)) {
                    best = rt;
                }
            }
            if (best != null) return best.name;

            if (arch != net.kdt.pojavlaunch.Architecture.ARCH_ARM64) {
                throw new java.io.IOException("Bu cihazın mimarisine uygun Java "
                        + requiredJavaVersion + "+ bulunamadı. Gömülü Java yalnız ARM64 içindir. Launcher ayarlarından cihazına uygun bir Java ortamı yükleyip yeniden dene.");
            }
            // The bundled archive is Java 21, so it can only meet requirements up to 21; a
            // requirement of 22 needs a runtime the user installs.
            if (requiredJavaVersion > 21) {
                throw new java.io.IOException("Bu oyun sürümü Java "
                        + requiredJavaVersion + " istiyor. Launcher ayarlarından uygun Java ortamını yükle.");
            }
            String name = "melretro-jre21";
            // Picks the first free name: melretro-jre21, then melretro-jre21-1, -2 and so on,
            // so an existing runtime is never overwritten.
            for (int i = 1; new java.io.File(net.kdt.pojavlaunch.Tools.MULTIRT_HOME, name).exists(); i++) {
                name = "melretro-jre21-" + i;
            }
            try (java.io.InputStream in =
                    ctx.getAssets().open("melretro/runtime/jre21-arm64.tar.xz")) {
                net.kdt.pojavlaunch.multirt.MultiRTUtils.installRuntimeNamed(
                        net.kdt.pojavlaunch.Tools.NATIVE_LIB_DIR, in, name);
            }
            net.kdt.pojavlaunch.multirt.MultiRTUtils.postPrepare(name);
            // The new install is reread and checked like any other, so a missing libjvm.so or a
            // wrong architecture after extraction is reported instead of used.
            if (!runtimeUsable(net.kdt.pojavlaunch.multirt.MultiRTUtils.forceReread(name),
                    requiredJavaVersion, arch)) {
                throw new java.io.IOException("Kurulan Java ortamı eksik veya cihazla uyumsuz.");
            }
            return name;
        } catch (java.io.IOException e) {
            // IOExceptions raised above already carry user-facing text and pass through unchanged;
            // any other exception is wrapped with the storage hint.
            throw e;
        } catch (Exception e) {
            throw new java.io.IOException("Java ortamı hazırlanamadı. Boş depolama alanını ve Launcher Java ayarlarını kontrol edip yeniden dene.", e);
        }
    }

    /**
     * A runtime is usable when its metadata is present, its Java version meets the requirement,
     * its architecture matches the device, and both libjava.so and server/libjvm.so exist under
     * lib or lib/<arch>, so an entry whose libraries are absent is rejected.
     */
    private static boolean runtimeUsable(net.kdt.pojavlaunch.multirt.Runtime runtime,
                                         int requiredJavaVersion, int arch) {
        if (runtime == null || runtime.versionString == null || runtime.arch == null
                || runtime.javaVersion < requiredJavaVersion
                || net.kdt.pojavlaunch.Architecture.archAsInt(runtime.arch) != arch) return false;
        java.io.File base = new java.io.File(net.kdt.pojavlaunch.Tools.MULTIRT_HOME, runtime.name);
        String[] roots = new String[]{"lib", "lib/" + runtime.arch};
        for (String root : roots) {
            java.io.File libDir = new java.io.File(base, root);
            if (new java.io.File(libDir, "libjava.so").isFile()
                    && new java.io.File(libDir, "server/libjvm.so").isFile()) return true;
        }
        return false;
    }

    // ── helpers ───────────────────────────────────────────────────────────
    /** Cihaz kimliği: "android-" + ANDROID_ID. */
    public static String hwid(android.content.Context ctx) { return deviceHwid(ctx); }

    private static String deviceHwid(android.content.Context ctx) {
        String id = android.provider.Settings.Secure.getString(
                ctx.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        // A null or empty ANDROID_ID becomes "android-unknown", so every such device reports the
        // same id.
        return "android-" + ((id == null || id.isEmpty()) ? "unknown" : id);
    }

    private static void addClientInfo(JsonObject j) {
        j.addProperty("clientPlatform", "android");
        j.addProperty("clientVersion", CLIENT_VERSION);
        j.addProperty("bootstrapVersion", BOOTSTRAP_VERSION);
    }

    /**
     * A new Mac is built on each call, so no Mac state is shared between calls; names are hashed
     * as their UTF-8 bytes.
     */
    private static byte[] hmac(byte[] key, String msg) throws Exception {
        javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
        mac.init(new javax.crypto.spec.SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(msg.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A null stream, which getErrorStream can return, gives an empty string that the callers then
     * fail to parse as an object; bytes are decoded only once all reads are done, so a multibyte
     * character split across 4096-byte reads stays intact.
     */
    static String readAll(InputStream in) throws IOException {
        if (in == null) return "";
        java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
        return bo.toString("UTF-8");
    }

    /** assets alt ağacını dosya sistemine kopyala; boş ya da olmayan dizin dosya sayılır. */
    private static void copyAssetDir(android.content.Context ctx, String assetPath,
                                     java.io.File dest, boolean overwrite) throws java.io.IOException {
        String[] list = ctx.getAssets().list(assetPath);
        // Recursion stops at entries with no listing; for example melretro/versions/x/x.json has
        // none, so it is copied to versions/x/x.json under the game folder.
        if (list == null || list.length == 0) { copyAssetFile(ctx, assetPath, dest, overwrite); return; }
        dest.mkdirs();
        for (String n : list) copyAssetDir(ctx, assetPath + "/" + n, new java.io.File(dest, n), overwrite);
    }

    private static void copyAssetFile(android.content.Context ctx, String assetPath,
                                      java.io.File dest, boolean overwrite) throws java.io.IOException {
        // overwrite=false: yoksa kopyala, varsa elleme (versions/libraries).
        // overwrite=true : her seferinde üzerine yaz (Fabric API/NoiseProof).
        if (dest.exists() && !overwrite) return;
        // Parent folders are created so that one file can be copied into a fresh tree; when
        // overwrite is true, the output stream truncates the existing file.
        if (dest.getParentFile() != null) dest.getParentFile().mkdirs();
        try (InputStream in = ctx.getAssets().open(assetPath);
             java.io.OutputStream out = new java.io.FileOutputStream(dest)) {
            byte[] buf = new byte[8192]; int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
    }

    /**
     * JVM argümanlarına güvenlik bayraklarını, backend adresini ve
     * oturum açıksa DK ile kullanıcı adını ekler.
     */
    public static void injectArgs(java.util.List<String> jvm) {
        // Çalışan JVM'e agent bağlanmasını engelle
        jvm.add("-XX:+DisableAttachMechanism");
        jvm.add("-XX:-EnableDynamicAgentLoading");
        // These flags are added on every call, even without a session; PerfDisableSharedMem also
        // stops the JVM from publishing its performance counters in shared memory.
        jvm.add("-XX:+PerfDisableSharedMem");

        jvm.add("-Dnoiseproof.backend=" + BACKEND_URL);

        // The key and name are passed only when both are set; without a session the game receives
        // only the flags and the backend address.
        if (sUser != null && sDkB64 != null) {
            jvm.add("-Dnoiseproof.dk=" + sDkB64);
            jvm.add("-Dnoiseproof.user=" + sUser);
            android.util.Log.i("MelreTro", "dk enjekte edildi: " + sUser);
        }
    }

    private static void writeSession(java.io.File gameDir) throws Exception {
        if (sUser == null || sDkB64 == null) {
            throw new java.io.IOException("Oturum bulunamadı. Yeniden giriş yap.");
        }
        java.io.File f = new java.io.File(gameDir, "noiseproof.session");
        // The format is two newline-terminated lines, the name and then the base64 key; NO_WRAP
        // encoding has no line breaks, so the key stays on one line.
        byte[] b = (sUser + "\n" + sDkB64 + "\n").getBytes(StandardCharsets.UTF_8);
        // FileOutputStream replaces any earlier session file, so a new login overwrites the
        // previous user's name and key.
        try (java.io.OutputStream os = new java.io.FileOutputStream(f)) { os.write(b); }
        android.util.Log.i("MelreTro", "noiseproof.session yazıldı: " + sUser); // dk loglanmaz
    }
}
