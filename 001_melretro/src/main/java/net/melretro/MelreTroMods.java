package net.melretro;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Minimal Modrinth-style mod discovery: MelreTro'nun başlattığı Fabric sürümü için arama, kurulum
 * (gerekli bağımlılıklarla), kurulu liste ve başlatma öncesi doğrulama.
 */
public final class MelreTroMods {

    private static final String API = "https://api.modrinth.com/v2";
    /** "fabric-loader-0.19.3-1.21.4" → "1.21.4" */
    static final String OYUN_SURUMU = MelreTro.FABRIC_VERSION.substring(MelreTro.FABRIC_VERSION.lastIndexOf('-') + 1);
    /** Sunucunun yasakladığı mod türleri (hile, x-ray, radar, freecam); mağazada gösterilmez. */
    private static final String[] YASAK = {"cheat", "hack client", "xray", "x-ray", "radar", "freecam", "free cam"};
    /** Launcher'ın kendi koyduğu jarlar; doğrulamaya girmez. */
    private static final String[] PAKETLI = {"noiseproof.jar", "fabric-api.jar"};
    private static final String KAYIT = "melretro_mods.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Object KILIT = new Object();

    private MelreTroMods() {}

    public static final class Hit {
        public String id, title, description;
        public long downloads;
    }

    /** Kayıt dosyasındaki bir mod; auto: bağımlılık olarak kuruldu. */
    public static final class Kurulu {
        public String projectId, title, versionNumber, file, sha512;
        public long size;
        public boolean auto;
    }

    public static final class Rapor {
        /** Karantinaya taşınan dosya adları. */
        public final List<String> karantina = new ArrayList<>();
    }

    // ── arama ──────────────────────────────────────────────────────────

    /** Tek arama isteği; facets boş değilse Fabric/sürüm süzgeçlerine eklenir. Ağ hatasında fırlatır. */
    public static List<Hit> ara(String sorgu, int offset, String facets, String sort) throws IOException {
        JsonArray f = JsonParser.parseString("[[\"categories:fabric\"],[\"versions:" + OYUN_SURUMU
                + "\"],[\"project_type:mod\"]]").getAsJsonArray();
        if (facets != null && !facets.trim().isEmpty()) f.addAll(JsonParser.parseString(facets).getAsJsonArray());
        JsonObject r = JsonParser.parseString(get(API + "/search?query=" + enc(sorgu == null ? "" : sorgu)
                + "&offset=" + offset + "&limit=20&index=" + enc(sort) + "&facets=" + enc(f.toString())))
                .getAsJsonObject();
        List<Hit> hits = new ArrayList<>();
        for (JsonElement e : r.getAsJsonArray("hits")) {
            JsonObject o = e.getAsJsonObject();
            Hit h = new Hit();
            h.id = str(o, "project_id");
            h.title = str(o, "title");
            h.description = str(o, "description");
            h.downloads = o.has("downloads") ? o.get("downloads").getAsLong() : 0;
            if (!yasak(str(o, "slug") + " " + h.title + " " + h.description)) hits.add(h);
        }
        return hits;
    }

    private static boolean yasak(String metin) {
        String m = metin.toLowerCase(Locale.ROOT);
        for (String y : YASAK) if (m.contains(y)) return true;
        return false;
    }

    // ── kurulum ────────────────────────────────────────────────────────

    /** Projenin en yeni Fabric sürümünü ve gerekli bağımlılıklarını kurar; başarıda "", aksi halde gösterilecek metin. */
    public static String kur(File gameDir, String projectId) {
        try {
            kur(gameDir, projectId, false);
            return "";
        } catch (KurulumHatasi e) {
            return e.getMessage();
        } catch (Exception e) {
            android.util.Log.w("MelreTro", "mod kurulamadi: " + e);
            return "İndirilemedi. Bağlantını kontrol edip tekrar dene.";
        }
    }

    private static void kur(File gameDir, String projectId, boolean auto) throws Exception {
        JsonObject proje = JsonParser.parseString(get(API + "/project/" + enc(projectId))).getAsJsonObject();
        // Fabric API launcher'la gelir (mods/fabric-api.jar); bağımlılık olarak ikinci kopyası kurulmaz.
        if (auto && "fabric-api".equals(str(proje, "slug"))) return;
        String title = str(proje, "title");
        JsonArray surumler = JsonParser.parseString(get(API + "/project/" + enc(projectId) + "/version?loaders="
                + enc("[\"fabric\"]") + "&game_versions=" + enc("[\"" + OYUN_SURUMU + "\"]"))).getAsJsonArray();
        JsonObject surum = null;
        for (JsonElement e : surumler) {
            JsonObject v = e.getAsJsonObject();
            if (surum == null || str(v, "date_published").compareTo(str(surum, "date_published")) > 0) surum = v;
        }
        if (surum == null) throw new KurulumHatasi(title + " için Fabric " + OYUN_SURUMU + " sürümü yok.");
        JsonObject dosya = null;
        for (JsonElement e : surum.getAsJsonArray("files")) {
            JsonObject o = e.getAsJsonObject();
            if (dosya == null || (o.has("primary") && o.get("primary").getAsBoolean())) dosya = o;
        }
        if (dosya == null) throw new KurulumHatasi(title + " için indirilecek dosya yok.");

        String ad = new File(str(dosya, "filename")).getName();
        byte[] veri = indir(str(dosya, "url"));
        String sha512 = sha512(veri);
        if (!sha512.equalsIgnoreCase(str(dosya.getAsJsonObject("hashes"), "sha512")))
            throw new KurulumHatasi(title + " dosyası bozuk indi. Tekrar dene.");
        File mods = new File(gameDir, "mods");
        if (!mods.isDirectory() && !mods.mkdirs()) throw new IOException("mods oluşturulamadı");
        yaz(new File(mods, ad), veri);

        Kurulu k = new Kurulu();
        k.projectId = str(proje, "id");
        k.title = title;
        k.versionNumber = str(surum, "version_number");
        k.file = ad;
        k.sha512 = sha512;
        k.size = veri.length;
        k.auto = auto;
        synchronized (KILIT) {
            List<Kurulu> list = kayitOku(gameDir);
            for (Kurulu eski : new ArrayList<>(list)) {
                if (!eski.projectId.equals(k.projectId)) continue;
                if (!eski.file.equals(ad)) new File(mods, eski.file).delete();
                list.remove(eski);
            }
            list.add(k);
            kaydet(gameDir, list);
        }

        for (JsonElement e : surum.getAsJsonArray("dependencies")) {
            JsonObject d = e.getAsJsonObject();
            String bagimli = str(d, "project_id");
            if (!"required".equals(str(d, "dependency_type")) || bagimli.isEmpty()
                    || kuruluMu(kayitOku(gameDir), bagimli)) continue;
            kur(gameDir, bagimli, true);
        }
    }

    /** Yalnız kullanıcıya gösterilecek metni taşır. */
    private static final class KurulumHatasi extends IOException {
        KurulumHatasi(String m) { super(m); }
    }

    public static List<Kurulu> kayitOku(File gameDir) {
        synchronized (KILIT) {
            File f = new File(gameDir, KAYIT);
            try {
                if (f.isFile()) {
                    List<Kurulu> l = GSON.fromJson(new String(oku(f), StandardCharsets.UTF_8),
                            new TypeToken<List<Kurulu>>() {}.getType());
                    if (l != null) return l;
                }
            } catch (Exception e) {
                android.util.Log.w("MelreTro", "mod kaydi okunamadi: " + e);
            }
            return new ArrayList<>();
        }
    }

    private static void kaydet(File gameDir, List<Kurulu> list) throws IOException {
        yaz(new File(gameDir, KAYIT), GSON.toJson(list).getBytes(StandardCharsets.UTF_8));
    }

    public static boolean kuruluMu(List<Kurulu> list, String projectId) {
        for (Kurulu k : list) if (k.projectId.equals(projectId)) return true;
        return false;
    }

    /** Modun dosyası ve kaydı silinir. */
    public static void kaldir(File gameDir, String projectId) {
        synchronized (KILIT) {
            List<Kurulu> list = kayitOku(gameDir);
            for (Kurulu k : new ArrayList<>(list)) {
                if (!k.projectId.equals(projectId)) continue;
                new File(new File(gameDir, "mods"), k.file).delete();
                list.remove(k);
            }
            try {
                kaydet(gameDir, list);
            } catch (IOException e) {
                android.util.Log.w("MelreTro", "mod kaydi yazilamadi: " + e);
            }
        }
    }

    // ── başlatma öncesi doğrulama ─────────────────────────────────────

    /**
     * mods/ içindeki her jar (paketli olanlar dışında) kayıtlı, özeti tutan ve Modrinth'in o projeye ait bildiği
     * bir dosya olmalı; olmayanlar mods/ yanındaki karantina klasörüne taşınır. İstek başarısızsa fırlatır.
     */
    public static Rapor dogrulaVeTemizle(android.content.Context ctx, File gameDir) throws Exception {
        Rapor rapor = new Rapor();
        File mods = new File(gameDir, "mods"), karantina = new File(gameDir, "mods_karantina");
        File[] jarlar = mods.listFiles((d, n) -> n.toLowerCase(Locale.ROOT).endsWith(".jar"));
        synchronized (KILIT) {
            List<Kurulu> list = kayitOku(gameDir);
            if (jarlar != null) for (File jar : jarlar) {
                if (paketli(jar.getName())) continue;
                Kurulu k = null;
                for (Kurulu x : list) if (x.file.equals(jar.getName())) k = x;
                String ozet = sha512(oku(jar));
                String bilinen = k == null || !ozet.equalsIgnoreCase(k.sha512) ? null
                        : get404(API + "/version_file/" + ozet + "?algorithm=sha512");
                if (bilinen != null && k.projectId.equals(str(JsonParser.parseString(bilinen).getAsJsonObject(), "project_id")))
                    continue;
                if (!karantina.isDirectory() && !karantina.mkdirs()) throw new IOException("karantina oluşturulamadı");
                if (!jar.renameTo(new File(karantina, jar.getName())))
                    throw new IOException(jar.getName() + " karantinaya taşınamadı");
                rapor.karantina.add(jar.getName());
            }
            List<Kurulu> kalan = new ArrayList<>();
            for (Kurulu k : list) if (new File(mods, k.file).isFile()) kalan.add(k);
            if (kalan.size() != list.size()) kaydet(gameDir, kalan);
        }
        return rapor;
    }

    private static boolean paketli(String ad) {
        for (String p : PAKETLI) if (p.equals(ad)) return true;
        return false;
    }

    // ── yardımcılar ────────────────────────────────────────────────────

    private static String get(String url) throws IOException {
        String s = get404(url);
        if (s == null) throw new IOException("HTTP 404: " + url);
        return s;
    }

    /** GET; 404'te null, diğer HTTP hatalarında IOException. */
    private static String get404(String url) throws IOException {
        byte[] b = istek(url);
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    private static byte[] indir(String url) throws IOException {
        byte[] b = istek(url);
        if (b == null) throw new IOException("HTTP 404: " + url);
        return b;
    }

    private static byte[] istek(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(10000);
            c.setReadTimeout(20000);
            c.setRequestProperty("User-Agent", "MelreTro-Launcher/" + MelreTro.CLIENT_VERSION);
            int code = c.getResponseCode();
            if (code == 404) return null;
            if (code >= 400) throw new IOException("HTTP " + code + ": " + url);
            try (InputStream in = c.getInputStream()) { return okuHepsi(in); }
        } finally {
            c.disconnect();
        }
    }

    private static byte[] oku(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) { return okuHepsi(in); }
    }

    /** Önce .part dosyasına yazar, sonra yerine taşır: yarım dosya kalmaz. */
    private static void yaz(File f, byte[] b) throws IOException {
        File gecici = new File(f.getPath() + ".part");
        try (FileOutputStream out = new FileOutputStream(gecici)) { out.write(b); }
        if (!gecici.renameTo(f)) throw new IOException(f.getName() + " yazılamadı");
    }

    private static byte[] okuHepsi(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
        return bo.toByteArray();
    }

    private static String sha512(byte[] b) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-512").digest(b)) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static String enc(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8");
    }

    private static String str(JsonObject o, String k) {
        return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }
}
