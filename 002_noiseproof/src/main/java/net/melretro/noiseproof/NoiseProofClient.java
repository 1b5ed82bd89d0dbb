/*
 * Establishes a launcher session identity (a username plus the 32-byte key dk) from JVM
 * properties, a one-shot session file, or a stdin JSON line. Outside a development environment it
 * halts the JVM with code 72 when none validates. The key then answers each login query on CHANNEL
 * with an HMAC login tag, an attestation blob and a second HMAC over that blob. The blob covers
 * JVM flags, known cheat classes, the mods folder and mod jar hashes. Also registered are HUDs,
 * cosmetics, skill keys that send nskill commands, and the window icon. Static volatile fields
 * carry session and connection state into tick and disconnect callbacks that halt the process once
 * play ends, except for GELISTIRICILER accounts.
 */
package net.melretro.noiseproof;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientLoginNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1007;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;
import net.minecraft.class_419;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_500;
import net.minecraft.class_742;
import net.melretro.noiseproof.skill.SkillHud;
import net.melretro.noiseproof.skill.SkillPayload;

/**
 * İstemci tarafı: NoiseLauncher oturumunu doğrular; doğrulanamazsa oyun kapanır.
 * Sunucu bağlantısı bitince ya da sunucu dışı menüde istemci kapanır.
 */
public class NoiseProofClient implements ClientModInitializer {

    /**
     * Login query channel id; the receiver registered in onInitializeClient answers queries on
     * this id only.
     */
    private static final class_2960 CHANNEL = class_2960.method_60655("noiseauth", "handshake");

    /** Launcher'dan gelen oturum. */
    private static volatile String username;
    /**
     * Raw key bytes; null means no source has yet produced a decodable key, which is the condition
     * for trying the next source.
     */
    private static volatile byte[] dk;
    /**
     * True only when the property or session-file path validated; the stdin path never sets it.
     */
    private static volatile boolean officialMobileLaunch;
    /** noiseproof.launch verilmiş miydi; özellik başlangıçta temizlendiği için burada tutulur. */
    private static volatile boolean launcherIleAcildi;

    /** Geliştirici hesapları: anti-hile kapatmaları atlanır. */
    private static final java.util.Set<String> GELISTIRICILER = java.util.Set.of("example_dev");
    /** Sunucuya bağlanıldı mı. */
    public static volatile boolean joinedServer = false;
    /** Bağlantı denendi mi; true ise başlık ve çoklu oyuncu menüsünde de istemci kapanır. */
    public static volatile boolean baglantiDenendi = false;

    /** Oyun penceresine ikon uygulandı mı. */
    public static volatile boolean iconApplied = false;
    /** İkon piksel tamponu (bir kez yüklenir). */
    private static org.lwjgl.glfw.GLFWImage.Buffer iconBuf;

    /**
     * Order matters: the identity is resolved and checked before any handler that signs with dk is
     * registered.
     */
    @Override
    public void onInitializeClient() {
        // Registered before any connection so incoming SkillPayload packets can be decoded.
        PayloadTypeRegistry.playS2C().register(
                SkillPayload.ID, SkillPayload.CODEC);
        // Boş kalmış mods/ klasörünü sil.
        try {
            // An empty mods folder is deleted; a folder with files is kept, and collectAttestation
            // later flags its regular files.
            java.nio.file.Path mods = FabricLoader.getInstance().getGameDir().resolve("mods");
            if (java.nio.file.Files.isDirectory(mods)) {
                try (java.util.stream.Stream<java.nio.file.Path> s = java.nio.file.Files.list(mods)) {
                    if (s.findAny().isEmpty()) java.nio.file.Files.delete(mods);
                }
            }
        } catch (Throwable ignored) {}
        // Öncelik: JVM sistem özellikleri
        //   -Dnoiseproof.dk=<b64>  -Dnoiseproof.user=<ad>
        boolean launchOk = false;
        String propDk = System.getProperty("noiseproof.dk");
        String propUser = System.getProperty("noiseproof.user");
        // Both properties are needed and the user must be non-blank; otherwise the session file is
        // tried.
        if (propDk != null && propUser != null && !propUser.isBlank()) {
            NoiseProofClient.username = propUser;
            try {
                // Malformed Base64 throws here, leaving dk null so the file is consulted; a key
                // that decodes but fails validIdentity stays non-null, which skips the later
                // sources and leads to the halt.
                NoiseProofClient.dk = java.util.Base64.getDecoder().decode(propDk);
                launchOk = validIdentity(NoiseProofClient.username, NoiseProofClient.dk);
                officialMobileLaunch = launchOk;
            } catch (IllegalArgumentException e) { NoiseProofClient.dk = null; }
            // Okunduktan sonra özellikleri temizle.
            System.clearProperty("noiseproof.dk");
            System.clearProperty("noiseproof.user");
        }
        // Oturum dosyası: ilk satır kullanıcı adı, ikinci satır dk; okunduktan sonra silinir.
        if (NoiseProofClient.dk == null) {
            try {
                java.nio.file.Path sf = FabricLoader.getInstance()
                        .getGameDir().resolve("noiseproof.session");
                if (java.nio.file.Files.exists(sf)) {
                    java.util.List<String> l =
                            java.nio.file.Files.readAllLines(sf, StandardCharsets.UTF_8);
                    // At least two lines are required and extra lines are ignored; the second line
                    // uses standard Base64, not the URL variant.
                    if (l.size() >= 2 && !l.get(0).isBlank()) {
                        NoiseProofClient.username = l.get(0).trim();
                        NoiseProofClient.dk = java.util.Base64.getDecoder().decode(l.get(1).trim());
                        launchOk = validIdentity(NoiseProofClient.username, NoiseProofClient.dk);
                        officialMobileLaunch = launchOk;
                    }
                    // Deleted after a normal read even when the content was unusable, so each file
                    // serves one start.
                    java.nio.file.Files.deleteIfExists(sf);
                }
            } catch (Throwable ignored) { NoiseProofClient.dk = null; }
        }
        // Son yol: launcher stdin'e JSON yazdıysa onu oku; boot kanıtı da doğrulanır.
        if (NoiseProofClient.dk == null && System.getProperty("noiseproof.launch") != null) {
            SessionData sd = readStdin();
            if (sd != null) {
                NoiseProofClient.username = sd.username();
                try {
                    NoiseProofClient.dk = Base64.getDecoder().decode(sd.dk());
                    // Unlike the other sources, this one also requires the boot proof and leaves
                    // officialMobileLaunch false.
                    launchOk = validIdentity(NoiseProofClient.username, NoiseProofClient.dk)
                            && verifyBootProof(sd, NoiseProofClient.dk);
                } catch (IllegalArgumentException e) { NoiseProofClient.dk = null; }
            }
        }
        // Captured before clearing so collectAttestation can still tell later; verifyBootProof has
        // already read the property above, which is why this must come after it.
        launcherIleAcildi = System.getProperty("noiseproof.launch") != null;
        System.clearProperty("noiseproof.launch");

        // A development environment continues even with a null dk; halt skips shutdown hooks.
        if (!launchOk && !FabricLoader.getInstance().isDevelopmentEnvironment()) {
            System.err.println("[MelreTro] Bu istemci bileşeni yalnız resmi NoiseLauncher ile çalışır.");
            Runtime.getRuntime().halt(72);
            return;
        }
        System.out.println("[NoiseProof] launcher oturumu doğrulandı (" + NoiseProofClient.username + ").");

        // Geliştirici hesabında bütünlük monitörü atlanır.
        if (gelistiriciMi()) {
            System.out.println("[NoiseProof] geliştirici anti-hile test modu etkin; istemci bütünlük kapatması atlandı.");
        } else {
            // The integrity monitor runs only for non-developer accounts.
            IntegrityMonitor.start();
        }

        // The backend address defaults to an empty string when the property is absent.
        net.melretro.noiseproof.badge.LauncherPresence.start(
                NoiseProofClient.username, NoiseProofClient.dk,
                System.getProperty("noiseproof.backend", ""));

        // Login sorgusuna yanıt ("noiseauth:handshake").
        // Payload düzeni: loginTag · att uzunluğu (VarInt) · att blob · attestTag.
        ClientLoginNetworking.registerGlobalReceiver(CHANNEL,
                (client, handler, buf, synchronizer) -> {
                    // Set on the first login query, so from now on the title and multiplayer
                    // screens also trigger the halt.
                    baglantiDenendi = true;
                    // The whole readable remainder of the query buffer is the nonce.
                    byte[] nonce = new byte[buf.readableBytes()];
                    buf.method_52979(nonce);
                    // Çağrı anındaki oturum verisinin kopyası.
                    byte[] key = NoiseProofClient.dk;
                    String user = NoiseProofClient.username;
                    class_2540 out = PacketByteBufs.create();
                    // Without a key, for example in a development run with no session, an empty
                    // reply is sent.
                    if (key != null && user != null) {
                        byte[] loginTag = loginTag(key, user, nonce);
                        byte[] att = collectAttestation();
                        byte[] attestTag = attestTag(key, user, nonce, att);
                        // Layout example: with two jar hashes att is 3 + 32 = 35 bytes, so the
                        // reply is 32 + 1 (VarInt 35) + 35 + 32 = 100 bytes; the tags carry no
                        // length prefix.
                        out.method_52983(loginTag);
                        out.method_10804(att.length);
                        out.method_52983(att);
                        out.method_52983(attestTag);
                    }
                    // Attestation, including hashing every mod jar, runs synchronously inside this
                    // handler before the future completes.
                    return CompletableFuture.completedFuture(out);
                });

        net.melretro.noiseproof.hud.NoiseHud.register();
        // Skill cooldown HUD.
        SkillHud.register();

        // Menü kısayolu: oyundayken ve açık ekran yokken ayarlar ekranını açar.
        boolean[] menuDown = {false};
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
                .END_CLIENT_TICK.register(client -> {
                    // A key code of zero or below disables the shortcut.
                    int key = net.melretro.noiseproof.settings.ModRegistry.menuKey;
                    boolean down = client.method_22683() != null && key > 0
                            && org.lwjgl.glfw.GLFW.glfwGetKey(
                                client.method_22683().method_4490(), key) == org.lwjgl.glfw.GLFW.GLFW_PRESS;
                    // Compared with the previous tick's state, so holding the key opens the screen
                    // once, not every tick.
                    if (down && !menuDown[0] && client.field_1724 != null
                            && client.field_1755 == null) {
                        client.method_1507(new net.melretro.noiseproof.screen.ModSettingsScreen(null));
                    }
                    // Stored every tick so the next tick can detect a fresh press.
                    menuDown[0] = down;
                });
        net.melretro.noiseproof.cosmetic.CosmeticAlignment.init();
        net.melretro.noiseproof.cosmetic.CosmeticManager.init();
        // In a development run without a session, username and dk may be null here.
        net.melretro.noiseproof.cosmetic.CosmeticManager.setLocalAuth(username, dk);
        // Oyuncu renderer'larına kozmetik katmanını ekle.
        net.fabricmc.fabric.api.client.rendering.v1.LivingEntityFeatureRendererRegistrationCallback.EVENT
                .register((type, renderer, registration, context) -> {
                    // Only renderers of type class_1007 receive the cosmetic layer.
                    if (renderer instanceof class_1007 pr) {
                        registration.register(new net.melretro.noiseproof.cosmetic
                                .CosmeticFeatureRenderer(pr));
                    }
                });
        // Her tick dünyadaki oyuncuların kozmetik ve pelerinlerini tazele.
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
                .END_CLIENT_TICK.register(client -> {
                    // Nothing to refresh while field_1687 is null.
                    if (client.field_1687 == null) return;
                    java.util.List<String> names = new java.util.ArrayList<>();
                    for (class_742 p
                            : client.field_1687.method_18456()) {
                        names.add(p.method_7334().getName());
                    }
                    // Both managers are called only when at least one player name was collected.
                    if (!names.isEmpty()) {
                        net.melretro.noiseproof.cosmetic.CosmeticManager.refreshEquipped(names);
                        net.melretro.noiseproof.cape.CapeManager.refreshEquipped(names);
                    }
                });
        // Skill tuşları: sunucudayken /nskill 1..5 komutunu gönderir.
        int[] skillDefaults = {org.lwjgl.glfw.GLFW.GLFW_KEY_Z, org.lwjgl.glfw.GLFW.GLFW_KEY_X,
                org.lwjgl.glfw.GLFW.GLFW_KEY_C, org.lwjgl.glfw.GLFW.GLFW_KEY_V, org.lwjgl.glfw.GLFW.GLFW_KEY_B};
        // Five bindings with ids key.melretro.skill1 to skill5; fixSkillKeys relies on that prefix
        // to skip them.
        class_304[] skillKeys = new class_304[skillDefaults.length];
        for (int i = 0; i < skillDefaults.length; i++) {
            skillKeys[i] = KeyBindingHelper.registerKeyBinding(
                    new class_304(
                            "key.melretro.skill" + (i + 1),
                            class_3675.class_307.field_1668,
                            skillDefaults[i], "key.categories.melretro"));
        }
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
                .END_CLIENT_TICK.register(client -> {
                    if (client.field_1724 == null || client.method_1562() == null) return;
                    for (int i = 0; i < skillKeys.length; i++) {
                        // The loop drains every queued press, so two presses within one tick send
                        // the command twice.
                        while (skillKeys[i].method_1436()) {
                            // Sent without a slash; the third key sends "nskill 3".
                            client.method_1562().method_45730("nskill " + (i + 1));
                        }
                    }
                });

        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents
                .CLIENT_STARTED.register(client -> {
                    // Applied at most once here; iconApplied stays false if no icon could be
                    // loaded.
                    if (!iconApplied) applyGlfwIcon(client);
                    // Skill tuş çakışmalarını temizle, anlatıcı kısayolunu kapat.
                    fixSkillKeys(client);
                    net.melretro.noiseproof.discord.DiscordPresence.start();
                });
        // Kapanırken Discord bağlantısını kapat.
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents
                .CLIENT_STOPPING.register(client -> net.melretro.noiseproof.discord.DiscordPresence.close());

        // Marks the connection live for this class and the launcher.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            joinedServer = true;
            // Canlı sunucu bağlantısını launcher'a bildir.
            net.melretro.noiseproof.badge.LauncherPresence.setConnected(true);
        });

        // Sunucu bağlantısı bitince istemci hemen kapanır; geliştirici hesabı menüde kalır.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            joinedServer = false;
            net.melretro.noiseproof.badge.LauncherPresence.setConnected(false);
            // Developer accounts stay in the menu instead of exiting.
            if (gelistiriciMi()) {
                System.out.println("[NoiseProof] baglanti bitti; gelistirici hesabi, ana menude kaliniyor.");
                return;
            }
            System.out.println("[NoiseProof] sunucu baglantisi bitti, aninda kapaniyor.");
            // halt ends the JVM at once, so the CLIENT_STOPPING callback and shutdown hooks do not
            // run.
            Runtime.getRuntime().halt(0);
        });

        // Sunucu dışı menüde kapan: bağlantı kesildi ekranında her zaman; bağlantı
        // denendiyse başlık ve çoklu oyuncu ekranında da. Geliştiriciler muaf.
        net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
                .END_CLIENT_TICK.register(client -> {
                    if (gelistiriciMi()) return;
                    class_437 s = client.field_1755;
                    if (s == null) return;
                    boolean kapat;
                    // A class_419 screen always triggers the halt; class_442 and class_500 trigger
                    // it only after a login query was seen.
                    if (s instanceof class_419) {
                        kapat = true;
                    } else if (baglantiDenendi && (s instanceof class_442
                            || s instanceof class_500)) {
                        kapat = true;
                    } else kapat = false;
                    if (kapat) {
                        System.out.println("[NoiseProof] sunucu disi menu, kapaniyor.");
                        Runtime.getRuntime().halt(0);
                    }
                });
    }

    /**
     * Skill tuşlarıyla çakışan diğer tuş bağlamalarını boşaltır ve
     * Ctrl+B anlatıcı kısayolunu kapatır.
     */
    private static void fixSkillKeys(class_310 client) {
        // Any failure is only logged, so startup continues with the bindings as they were.
        try {
            // Must stay in step with skillDefaults in onInitializeClient, since only conflicts
            // with these codes are cleared.
            int[] defs = {org.lwjgl.glfw.GLFW.GLFW_KEY_Z, org.lwjgl.glfw.GLFW.GLFW_KEY_X,
                    org.lwjgl.glfw.GLFW.GLFW_KEY_C, org.lwjgl.glfw.GLFW.GLFW_KEY_V, org.lwjgl.glfw.GLFW.GLFW_KEY_B};
            boolean yapildi = false;
            // Skill tuşlarından birini kullanan diğer bağlamaların tuşunu boşalt.
            for (class_304 k : client.field_1690.field_1839) {
                // The mod's own skill bindings are skipped by their id prefix.
                if (k.method_1431().startsWith("key.melretro.skill")) continue;
                for (int d : defs) {
                    // A binding matching one of the codes is set to field_16237 and the inner loop
                    // stops, since one reset is enough.
                    if (k.method_1417(d, -1)) { k.method_1422(class_3675.field_16237); yapildi = true; break; }
                }
            }
            // Bağlama değiştiyse tuş tablosunu yenile.
            if (yapildi) class_304.method_1426();
            // Ctrl+B anlatıcı kısayolunu kapat.
            client.field_1690.method_53530().method_41748(false);
            // Options are saved on every start, including when nothing changed.
            client.field_1690.method_1640(); // options.txt'ye yaz
            System.out.println("[NoiseProof] skill tus cakismalari temizlendi + Ctrl+B narrator kapatildi.");
        } catch (Throwable t) {
            System.out.println("[NoiseProof] tus duzeltme hatasi: " + t.getMessage());
        }
    }

    /** Oyun penceresine ikonu uygular. */
    private static void applyGlfwIcon(class_310 client) {
        // Returns quietly while there is no window yet.
        if (client == null || client.method_22683() == null) return;
        applyGlfwIconToHandle(client.method_22683().method_4490());
    }

    /** Verilen GLFW penceresine ikonu uygular. */
    public static void applyGlfwIconToHandle(long handle) {
        // A zero handle is ignored.
        if (handle == 0L) return;
        try {
            org.lwjgl.glfw.GLFWImage.Buffer buf = iconBuffer();
            if (buf != null) {
                org.lwjgl.glfw.GLFW.glfwSetWindowIcon(handle, buf);
                // Set only when an icon buffer exists, so a missing icon leaves the flag false.
                iconApplied = true;
            }
        } catch (Throwable t) {
            System.out.println("[NoiseProof] ikon hatasi: " + t.getMessage());
        }
    }

    /** resources/assets/noiseproof altındaki PNG boyutlarını yükler (bir kez). */
    private static synchronized org.lwjgl.glfw.GLFWImage.Buffer iconBuffer() {
        // Cached after the first success; synchronized so concurrent callers build it once, while
        // a failed build leaves iconBuf null and is retried on the next call.
        if (iconBuf != null) return iconBuf;
        int[] sizes = {16, 24, 32, 48, 64, 256};
        java.util.List<java.nio.ByteBuffer> pixels = new java.util.ArrayList<>();
        java.util.List<int[]> dims = new java.util.ArrayList<>();
        for (int s : sizes) loadIconSize("/assets/noiseproof/icon_" + s + ".png", pixels, dims);
        // The single fallback icon is read only when none of the sized PNGs loaded.
        if (pixels.isEmpty()) loadIconSize("/assets/noiseproof/icon.png", pixels, dims);
        if (pixels.isEmpty()) return null;
        // Native buffer with one entry per decoded image; pixels and dims share indexes.
        org.lwjgl.glfw.GLFWImage.Buffer b = org.lwjgl.glfw.GLFWImage.malloc(pixels.size());
        for (int i = 0; i < pixels.size(); i++) {
            b.position(i).width(dims.get(i)[0]).height(dims.get(i)[1]).pixels(pixels.get(i));
        }
        // Position is reset so GLFW reads from the first entry.
        b.position(0);
        iconBuf = b;
        return iconBuf;
    }

    private static void loadIconSize(String res, java.util.List<java.nio.ByteBuffer> pixels,
                                     java.util.List<int[]> dims) {
        java.nio.ByteBuffer raw = null;
        try (java.io.InputStream in = NoiseProofClient.class.getResourceAsStream(res)) {
            // A missing resource is skipped silently, so absent sizes are simply left out.
            if (in == null) return;
            byte[] data = in.readAllBytes();
            // The bytes are copied into native memory because the STB decoder reads a direct
            // buffer.
            raw = org.lwjgl.system.MemoryUtil.memAlloc(data.length);
            raw.put(data).flip();
            try (org.lwjgl.system.MemoryStack stack = org.lwjgl.system.MemoryStack.stackPush()) {
                java.nio.IntBuffer w = stack.mallocInt(1), h = stack.mallocInt(1), c = stack.mallocInt(1);
                // The last argument forces four channels per pixel whatever the PNG stores.
                java.nio.ByteBuffer img = org.lwjgl.stb.STBImage.stbi_load_from_memory(raw, w, h, c, 4);
                // The decoded image is kept in the list and is separate from raw, so freeing raw
                // below does not affect it.
                if (img != null) { pixels.add(img); dims.add(new int[]{w.get(0), h.get(0)}); }
            }
        } catch (Throwable t) {
            System.out.println("[NoiseProof] ikon yukleme hatasi (" + res + "): " + t.getMessage());
        } finally {
            // Runs on every path, including decode failure, so the encoded copy is always
            // released.
            if (raw != null) org.lwjgl.system.MemoryUtil.memFree(raw);
        }
    }

    /** Oturum bir geliştirici hesabına mı ait? */
    public static boolean gelistiriciMi() {
        String u = username;
        // Trimmed and lowercased with the root locale, so " Example_Dev" matches; a null name is
        // never a developer.
        return u != null && GELISTIRICILER.contains(u.trim().toLowerCase(java.util.Locale.ROOT));
    }

    /** Oturum sistem özellikleri ya da oturum dosyasıyla doğrulandı mı? */
    static boolean resmiMobilOturumMu() {
        return officialMobileLaunch;
    }

    /** Login etiketi: HMAC-SHA256(dk, önek | ad | nonce). */
    private static byte[] loginTag(byte[] key, String user, byte[] nonce) {
        // On any failure an empty array is returned, so the reply then starts directly with the
        // attestation length.
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            // The name is trimmed and lowercased, so " Steve" signs "MELRETRO-LOGIN-v3|steve|"
            // followed by the raw nonce bytes.
            mac.update(("MELRETRO-LOGIN-v3|" + user.trim().toLowerCase(java.util.Locale.ROOT) + "|")
                    .getBytes(StandardCharsets.UTF_8));
            mac.update(nonce);
            return mac.doFinal();
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /** Attestation bayrakları. */
    private static final int ATT_AGENT      = 0x01; // -javaagent / -agentpath
    private static final int ATT_NO_ATTACH  = 0x02; // +DisableAttachMechanism EKSİK
    private static final int ATT_DYN_AGENT  = 0x04; // dinamik ajan yükleme kapatılmamış
    private static final int ATT_CHEAT_CLASS= 0x08; // bilinen hile sınıfı yüklü
    private static final int ATT_DEBUGGER   = 0x10; // JDWP / hata ayıklayıcı
    private static final int ATT_TAMPER     = 0x20;
    private static final int ATT_MODS_DIR   = 0x40; // mods/ klasöründe dosya var
    /** Jar taramasından hariç tutulan mod kimlikleri. */
    private static final java.util.Set<String> ATT_HARIC = java.util.Set.of(
            "minecraft", "java", "fabricloader", "fabric-loader");

    /** Taranan en fazla mod jar sayısı. */
    private static final int ATT_MAKS_MOD = 60;

    /**
     * Flags accumulate in f and end up in one byte; the largest flag is 0x40, so any combination
     * fits.
     */
    private static byte[] collectAttestation() {
        int f = 0;
        try {
            java.util.List<String> args = java.lang.management.ManagementFactory
                    .getRuntimeMXBean().getInputArguments();
            boolean launchedWithOfficialAttach = false;
            boolean launchedWithOfficialDynamicPolicy = false;
            for (String a : args) {
                String s = a.trim();
                // && binds tighter than ||, so the flag is set for an untrusted -javaagent or for
                // any -agentpath at all.
                if (s.startsWith("-javaagent") && !IntegrityMonitor
                        .isTrustedPlatformAgent(s) || s.startsWith("-agentpath")) f |= ATT_AGENT;
                // Any argument containing "jdwp" sets the debugger flag, not only the agentlib
                // form.
                if (s.startsWith("-agentlib:jdwp") || s.equals("-Xdebug")
                        || s.contains("jdwp")) f |= ATT_DEBUGGER;
                if (s.equals("-XX:+DisableAttachMechanism")) launchedWithOfficialAttach = true;
                if (s.equals("-XX:-EnableDynamicAgentLoading")) launchedWithOfficialDynamicPolicy = true;
                if (s.equals("-XX:+EnableDynamicAgentLoading")) f |= ATT_DYN_AGENT;
            }
            // Example: with only "-XX:+DisableAttachMechanism" among the arguments, f ends as
            // 0x04, because the dynamic-agent flag is set whenever the exact disabling option is
            // absent.
            if (!launchedWithOfficialAttach) f |= ATT_NO_ATTACH;
            // If reading the arguments throws, neither absence flag is set, since the catch skips
            // both lines.
            if (!launchedWithOfficialDynamicPolicy) f |= ATT_DYN_AGENT;
        } catch (Throwable ignored) {}
        ClassLoader cl = NoiseProofClient.class.getClassLoader();
        for (String c : CHEAT_CLASSES) {
            // Classes are looked up without initializing them; the first one found sets the flag
            // and the loop stops.
            try { Class.forName(c, false, cl); f |= ATT_CHEAT_CLASS; break; } catch (Throwable ignored) {}
        }
        // Launcher ile açıldıysa mods/ klasöründe dosya olup olmadığını işaretle.
        try {
            // The mods check runs only when noiseproof.launch was present at start.
            if (launcherIleAcildi) {
                java.nio.file.Path mods = FabricLoader.getInstance().getGameDir().resolve("mods");
                if (java.nio.file.Files.isDirectory(mods)) {
                    try (java.util.stream.Stream<java.nio.file.Path> s = java.nio.file.Files.list(mods)) {
                        if (s.anyMatch(java.nio.file.Files::isRegularFile)) f |= ATT_MODS_DIR;
                    }
                }
            }
        } catch (Throwable ignored) {}

        // Düzen: [3][bayraklar u8][hash sayısı u8][hash sayısı × 16 bayt jar SHA-256 öneki]
        java.util.List<byte[]> hashes = modJarOnekleri();
        // Example: two hashes give 3 + 2 × 16 = 35 bytes, with tail[0] = 3 and tail[2] = 2; the
        // count fits a byte because modJarOnekleri stops at 60.
        byte[] tail = new byte[3 + hashes.size() * 16];
        tail[0] = 3; tail[1] = (byte) f; tail[2] = (byte) hashes.size();
        for (int i = 0; i < hashes.size(); i++) System.arraycopy(hashes.get(i), 0, tail, 3 + i * 16, 16);

        return tail;
    }

    /** Bilinen hile istemcilerinin sınıf adları. */
    private static final String[] CHEAT_CLASSES = {
        "net.wurstclient.WurstClient", "meteordevelopment.meteorclient.MeteorClient",
        "baritone.api.BaritoneAPI", "me.rigamortis.seppuku.Seppuku",
        "dev.tigermc.tigerhack.TigerHack",
        "net.java.ag",
        "net.java.m",
    };

    /** Dosya yolu kökenli mod jar'larının SHA-256 ilk 16 baytı; benzersiz ve hex sırasına göre dizili. */
    private static java.util.List<byte[]> modJarOnekleri() {
        // Keyed by the lowercase hex of each prefix, so identical jars collapse to one entry and
        // values come out in hex order.
        java.util.TreeMap<String, byte[]> map = new java.util.TreeMap<>();
        try {
            // Normalized absolute paths dedupe a jar shared by several mods while keeping
            // discovery order.
            java.util.LinkedHashSet<java.nio.file.Path> gorunur = new java.util.LinkedHashSet<>();
            for (net.fabricmc.loader.api.ModContainer mod : net.fabricmc.loader.api.FabricLoader
                    .getInstance().getAllMods()) {
                String kid = mod.getMetadata().getId();
                if (ATT_HARIC.contains(kid)) continue;
                // Only mods loaded from filesystem paths are hashed; other origin kinds are
                // skipped.
                if (mod.getOrigin().getKind() != net.fabricmc.loader.api.metadata.ModOrigin.Kind.PATH) continue;
                for (java.nio.file.Path p : mod.getOrigin().getPaths()) {
                    if (!java.nio.file.Files.isRegularFile(p)) continue;
                    String ad = p.getFileName().toString().toLowerCase(java.util.Locale.ROOT);
                    // Only regular files whose name ends in .jar, in any case, are hashed.
                    if (ad.endsWith(".jar")) gorunur.add(p.toAbsolutePath().normalize());
                }
            }
            for (java.nio.file.Path jar : gorunur) {
                // Unreadable jars are skipped rather than failing the scan.
                byte[] h = sha256(jar); if (h == null) continue;
                byte[] k = java.util.Arrays.copyOf(h, 16);
                StringBuilder sb = new StringBuilder(32);
                // Two lowercase hex digits per byte, so 0xA3 becomes "a3".
                for (byte b : k) sb.append(Character.forDigit((b >> 4) & 0xf, 16))
                                  .append(Character.forDigit(b & 0xf, 16));
                map.put(sb.toString(), k);
                // Stops at 60 distinct prefixes; which jars are included then depends on
                // getAllMods order.
                if (map.size() >= ATT_MAKS_MOD) break;
            }
        } catch (Throwable t) {
            System.out.println("[NoiseProof] mod taramasi basarisiz: " + t.getMessage());
        }
        // After a failure, whatever was collected before it is still returned.
        return new java.util.ArrayList<>(map.values());
    }

    private static byte[] sha256(java.nio.file.Path p) {
        // The file is streamed in 16 KiB chunks; any error yields null.
        try (java.io.InputStream in = java.nio.file.Files.newInputStream(p)) {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[16384]; int r;
            while ((r = in.read(buf)) != -1) md.update(buf, 0, r);
            return md.digest();
        } catch (Throwable t) { return null; }
    }

    /** Attestation etiketi: HMAC-SHA256(dk, önek | ad | nonce | att). */
    private static byte[] attestTag(byte[] key, String user, byte[] nonce, byte[] att) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            // A separate prefix keeps this tag distinct from the login tag, and att is included,
            // so changing any attestation byte changes the tag.
            mac.update(("MELRETRO-ATTEST-v1|" + user.trim().toLowerCase(java.util.Locale.ROOT) + "|")
                    .getBytes(StandardCharsets.UTF_8));
            mac.update(nonce);
            mac.update(att);
            return mac.doFinal();
        } catch (Exception e) { return new byte[0]; }
    }

    /**
     * Fields hold the raw JSON strings; dk and bootNonce are decoded only by their callers.
     */
    private record SessionData(String username, String dk, String server,
                               String bootNonce, String bootTag) {}

    private SessionData readStdin() {
        try {
            BufferedReader br = new BufferedReader(
                    new InputStreamReader(System.in, StandardCharsets.UTF_8));
            // Exactly one line is read; end of stream returns null.
            String line = br.readLine();
            if (line == null || line.isBlank()) return null;
            String dk = extract(line, "dk");
            String username = extract(line, "username");
            String server = extract(line, "server");
            String bootNonce = extract(line, "bootNonce");
            String bootTag = extract(line, "bootTag");
            // All five keys are required, even though only dk and username become session state.
            if (dk == null || username == null || server == null
                    || bootNonce == null || bootTag == null) return null;
            return new SessionData(username, dk, server, bootNonce, bootTag);
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean validIdentity(String username, byte[] dkBytes) {
        // The name must be 3 to 16 letters, digits or underscores, and the key exactly 32 bytes;
        // "ab" or a 16-byte key fails.
        return username != null && username.matches("[A-Za-z0-9_]{3,16}")
                && dkBytes != null && dkBytes.length == 32;
    }

    private static boolean verifyBootProof(SessionData session, byte[] dkBytes) {
        try {
            // Requires the value "1"; the mere presence of the property, which was enough to read
            // stdin, is not enough here.
            if (!"1".equals(System.getProperty("noiseproof.launch"))) return false;
            // Uses the URL-safe Base64 alphabet, unlike the standard decoder applied to dk.
            byte[] nonce = Base64.getUrlDecoder().decode(session.bootNonce());
            byte[] actual = Base64.getUrlDecoder().decode(session.bootTag());
            // The nonce and tag must each decode to 32 bytes, and the server string is limited to
            // 255 characters.
            if (nonce.length != 32 || actual.length != 32 || session.server().length() > 255) return false;
            // The signed text holds the nonce as its encoded string, not the decoded bytes, and
            // the server untrimmed; only the name is normalized.
            String msg = "MELRETRO-MOD-BOOT-v1|" + session.username().trim()
                    .toLowerCase(java.util.Locale.ROOT) + "|" + session.server()
                    + "|" + session.bootNonce();
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(dkBytes, "HmacSHA256"));
            byte[] expected = mac.doFinal(msg.getBytes(StandardCharsets.UTF_8));
            // Both length and every byte must match.
            return MessageDigest.isEqual(expected, actual);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static String extract(String json, String key) {
        // Finds the first occurrence of the quoted key anywhere in the line and returns the text
        // between the next two quotes after the following colon.
        String needle = "\"" + key + "\"";
        int i = json.indexOf(needle);
        if (i < 0) return null;
        int colon = json.indexOf(':', i + needle.length());
        if (colon < 0) return null;
        int q1 = json.indexOf('"', colon + 1);
        if (q1 < 0) return null;
        int q2 = json.indexOf('"', q1 + 1);
        if (q2 < 0) return null;
        // For {"username":"Steve","dk":"AAA"}, the key dk yields "AAA"; escape sequences are not
        // interpreted, so the value ends at the first quote after its opening quote.
        return json.substring(q1 + 1, q2);
    }
}
