package net.melretro;

import static net.melretro.Ekran.alan;
import static net.melretro.Ekran.bekle;
import static net.melretro.Ekran.yazi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import net.kdt.pojavlaunch.LauncherActivity;
import net.kdt.pojavlaunch.R;
import net.kdt.pojavlaunch.prefs.LauncherPreferences;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class MelreTroLauncherTest {
    private Context app;

    @BeforeClass public static void backend() { Ekran.backend(); }

    @Before public void temiz() {
        MelreTro.logout();
        app = RuntimeEnvironment.getApplication();
    }

    private static MelreTroLoginActivity giris() {
        return Robolectric.buildActivity(MelreTroLoginActivity.class).setup().get();
    }

    private LauncherActivity menu() {
        assertNull(MelreTro.login(app, "Ayse", "ayse123"));
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static String sonraki(android.app.Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent() != null ? i.getComponent().getClassName() : i.getAction() + " " + i.getData();
    }

    /** Backend stand-in'in veri dosyasını değiştirir; dönen değer eski içeriktir. */
    private static String veri(String dosya, String icerik) throws Exception {
        Path p = Paths.get(System.getProperty("melretro.backend.data"), dosya);
        String eski = Files.readString(p);
        Files.writeString(p, icerik);
        return eski;
    }

    @Test public void girisBosAlanYanlisSifreVeBasari() {
        MelreTroLoginActivity a = giris();
        View kok = a.getWindow().getDecorView();
        TextView dugme = yazi(kok, "Giriş Yap");
        dugme.performClick();
        assertNotNull(yazi(kok, "Kullanıcı adı ve şifreni gir."));

        alan(kok, "Kullanıcı adı veya e-posta").setText(" ayse ");
        alan(kok, "Şifre").setText("yanlis");
        dugme.performClick();
        bekle(() -> yazi(kok, "Kullanıcı adı veya şifre hatalı.") != null);
        assertFalse(MelreTro.isLoggedIn());

        alan(kok, "Şifre").setText("ayse123");
        dugme.performClick();
        bekle(a::isFinishing);
        assertEquals(LauncherActivity.class.getName(), sonraki(a));
        assertEquals("Ayse", MelreTro.getUsername());
        assertEquals("Ayse", MelreTroSession.oku(app).username);
    }

    @Test public void kayitliOturumSurdurulurGirisliyseDogrudanGecer() {
        assertNull(MelreTro.login(app, "Ayse", "ayse123"));
        MelreTro.logout();
        MelreTroLoginActivity a = giris();
        assertNotNull(yazi(a.getWindow().getDecorView(), "Oturum sürdürülüyor…"));
        bekle(a::isFinishing);
        assertEquals(LauncherActivity.class.getName(), sonraki(a));
        assertTrue(MelreTro.isLoggedIn());

        MelreTroLoginActivity b = giris();
        assertTrue(b.isFinishing());
        assertEquals(LauncherActivity.class.getName(), sonraki(b));
    }

    @Test public void reddedilenOturumSilinir() {
        MelreTroSession.kaydet(app, "Ayse", Base64.encodeToString(new byte[32], Base64.NO_WRAP), 3);
        MelreTroLoginActivity a = giris();
        bekle(() -> yazi(a.getWindow().getDecorView(), "Oturum geçersiz, lütfen tekrar giriş yap.") != null);
        assertNull(MelreTroSession.oku(app));
        assertFalse(a.isFinishing());
    }

    @Test public void httpHatasindaOturumKorunur() throws Exception {
        assertNull(MelreTro.login(app, "Ayse", "ayse123"));
        MelreTro.logout();
        String eski = veri("launcher.json", "{\"versionCode\":1,\"file\":\"x.apk\",\"minClientVersion\":9999999999}");
        try {
            MelreTroLoginActivity a = giris();
            bekle(() -> yazi(a.getWindow().getDecorView(), "Uygulama güncellenmeli. Güncellemeler bağlantısını kullan.") != null);
            assertEquals("Ayse", MelreTroSession.oku(app).username);
            assertFalse(MelreTro.isLoggedIn());
        } finally {
            veri("launcher.json", eski);
        }
    }

    @Test public void baglantilarTarayicidaAcilir() {
        MelreTroLoginActivity g = giris();
        yazi(g.getWindow().getDecorView(), "Kayıt ol").performClick();
        assertEquals(Intent.ACTION_VIEW + " https://portal.example/kayit", sonraki(g));
        yazi(g.getWindow().getDecorView(), "Şifremi unuttum").performClick();
        assertEquals(Intent.ACTION_VIEW + " https://portal.example/sifremi-unuttum", sonraki(g));

        LauncherActivity m = menu();
        m.findViewById(R.id.nc_link_site).performClick();
        assertEquals(Intent.ACTION_VIEW + " https://portal.example", sonraki(m));
        m.findViewById(R.id.nc_link_shop).performClick();
        assertEquals(Intent.ACTION_VIEW + " https://portal.example/magaza", sonraki(m));
        m.findViewById(R.id.nc_link_discord).performClick();
        assertEquals(Intent.ACTION_VIEW + " https://discord.gg/INVITE_CODE", sonraki(m));
    }

    @Test public void menuKarsilarVeDurumuYeniler() throws Exception {
        LauncherActivity m = menu();
        assertEquals("Hoş geldin, Ayse", ((TextView) m.findViewById(R.id.nc_welcome)).getText().toString());
        TextView sayi = m.findViewById(R.id.nc_player_count);
        bekle(() -> "● 0 oyuncu çevrimiçi".contentEquals(sayi.getText()));
        assertEquals(m.getColor(R.color.nc_online), sayi.getCurrentTextColor());

        varligiBildir("Ayse");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        bekle(() -> "● 1 oyuncu çevrimiçi".contentEquals(sayi.getText()));

        String eski = veri("status.json", "{\"up\":false,\"max\":500}");
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            bekle(() -> "● Sunucu çevrimdışı".contentEquals(sayi.getText()));
            assertEquals(m.getColor(R.color.nc_error), sayi.getCurrentTextColor());
        } finally {
            veri("status.json", eski);
        }
    }

    /** Oyundaki modun yaptığı gibi DK ile imzalı bir varlık vuruşu gönderir. */
    private static void varligiBildir(String user) throws Exception {
        List<String> args = new ArrayList<>();
        MelreTro.injectArgs(args);
        String dk = args.stream().filter(s -> s.startsWith("-Dnoiseproof.dk=")).findFirst().orElseThrow().substring(16);
        long kova = System.currentTimeMillis() / 30_000;
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(Base64.decode(dk, Base64.NO_WRAP), "HmacSHA256"));
        String tag = Base64.encodeToString(mac.doFinal(("MELRETRO-PRESENCE-v1|" + user.toLowerCase() + "|" + kova)
                .getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        HttpURLConnection c = (HttpURLConnection) new URL("https://game.example/api/launcher-presence").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            os.write(("{\"username\":\"" + user + "\",\"bucket\":" + kova + ",\"tag\":\"" + tag + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }

    @Test public void ramKaydirgaciAyariKaydeder() {
        LauncherActivity m = menu();
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        mi.totalMem = 4096L << 20;
        shadowOf((ActivityManager) m.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
        m.findViewById(R.id.nc_link_ram).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        SeekBar kaydirgac = (SeekBar) Ekran.hepsi(d.getWindow().getDecorView()).stream()
                .filter(v -> v instanceof SeekBar).findFirst().orElseThrow();
        assertEquals(12, kaydirgac.getMax());
        kaydirgac.setProgress(8);
        assertNotNull(yazi(d.getWindow().getDecorView(), "1536 MB"));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1536, LauncherPreferences.DEFAULT_PREF.getInt("allocation", 0));
        assertEquals(1536, LauncherPreferences.PREF_RAM_ALLOCATION);
        assertEquals("RAM 1536 MB olarak ayarlandı.", ((TextView) m.findViewById(R.id.nc_status)).getText().toString());
    }

    @Test public void cikisOnaylaninincaGiriseDoner() {
        LauncherActivity m = menu();
        m.findViewById(R.id.nc_logout).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(yazi(d.getWindow().getDecorView(), "Hesabından çıkmak istediğine emin misin?"));
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MelreTro.isLoggedIn());
        assertNull(MelreTroSession.oku(app));
        assertEquals(MelreTroLoginActivity.class.getName(), sonraki(m));
        assertTrue(m.isFinishing());
    }
}
