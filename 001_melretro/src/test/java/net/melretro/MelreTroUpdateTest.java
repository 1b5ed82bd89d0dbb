/*
 * Tests the launcher self-update flow against a test backend whose launcher.json gives a
 * versionCode and an APK file name. Setup logs out, saves launcher.json, and empties
 * FileProvider's static root cache through reflection. Tests raise the advertised version to
 * CLIENT_VERSION + 1 with enYeni, trigger the check from the menu's update button or by resuming
 * the login screen, and call bitir to join threads whose names start with nc-update and then drain
 * the main looper. Downloads are expected under files/guncelleme as MelreTro-<version>.apk, handed
 * to the installer through a content URI, and a pending version is stored under BEKLEYEN in
 * MelreTroUpdate.PREFS.
 */
package net.melretro;

import static net.melretro.Ekran.bekle;
import static net.melretro.Ekran.yazi;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.kdt.pojavlaunch.LauncherActivity;
import net.kdt.pojavlaunch.R;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MelreTroUpdateTest {
    /**
     * One above the running client's version, so the backend reports a newer build.
     */
    private static final long YENI = MelreTro.CLIENT_VERSION + 1;
    private Context app;
    private Path veri;
    /**
     * Original launcher.json text; it is restored in geriKoy and is the base that enYeni edits.
     */
    private String eski;

    @BeforeClass public static void backend() { Ekran.backend(); }

    @Before public void hazirla() throws Exception {
        MelreTro.logout();
        app = RuntimeEnvironment.getApplication();
        veri = Paths.get(System.getProperty("melretro.backend.data"), "launcher.json");
        eski = Files.readString(veri);
        // FileProvider keeps its roots per authority for the process; each test has a new files folder
        Field onbellek = FileProvider.class.getDeclaredField("sCache");
        // setAccessible allows reading the private field, and get(null) works because the field is
        // static.
        onbellek.setAccessible(true);
        ((Map<?, ?>) onbellek.get(null)).clear();
    }

    @After public void geriKoy() throws Exception { Files.writeString(veri, eski); }

    /** Backend'in bildirdiği en yeni sürüm; dosya null ise veri dosyasındaki APK. */
    private void enYeni(long surum, String dosya) throws Exception {
        // Builds from the saved original rather than the current file, so each call is the
        // original plus these overrides; with dosya null the original APK name stays, which apkAdi
        // returns.
        JsonObject o = JsonParser.parseString(eski).getAsJsonObject();
        o.addProperty("versionCode", surum);
        if (dosya != null) o.addProperty("file", dosya);
        Files.writeString(veri, o.toString());
    }

    /** Güncelleme iş parçacıklarını bekler, ana döngüye gönderdiklerini işler. */
    private static void bitir() throws InterruptedException {
        // Waits up to 15 s for each matching thread; whatever they posted to the main looper runs
        // on the idle that follows.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().startsWith("nc-update")) t.join(15_000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Menü açılır (sessiz denetim biter), sonra backend yeni sürümü bildirir ve "Güncellemeler"e basılır; "İndir" seçilir. */
    private ActivityController<LauncherActivity> yeniSurumuIndir(String dosya) throws Exception {
        assertNull(MelreTro.login(app, "Ayse", "ayse123"));
        ActivityController<LauncherActivity> c = Robolectric.buildActivity(LauncherActivity.class).setup();
        bitir();
        // The silent check on menu open uses the unchanged backend, so no dialog may appear yet.
        assertNull(ShadowDialog.getLatestDialog());
        // The newer version is advertised only now, so the prompt comes from the manual button.
        enYeni(YENI, dosya);
        c.get().findViewById(R.id.nc_update).performClick();
        bitir();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(yazi(d.getWindow().getDecorView(),
                "Launcher'ın yeni sürümü (" + YENI + ") hazır. İndirip kurmak ister misin?"));
        // The positive button starts the download.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        bitir();
        // The second call repeats the join and drain, covering threads or posts started during the
        // first.
        bitir();
        return c;
    }

    /**
     * Checks that the intent asks to install an APK MIME type through the update content URI with
     * a read grant, and that the local file matches the backend's downloads copy byte for byte.
     */
    private static void kurucu(Intent i, String apk) throws Exception {
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, i.getAction());
        assertEquals("application/vnd.android.package-archive", i.getType());
        Uri u = i.getData();
        assertEquals("content://net.kdt.pojavlaunch.melretro.guncelleme/guncelleme/MelreTro-" + YENI + ".apk", u.toString());
        // Masking keeps only the read-grant bit, so other flags on the intent do not matter.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        byte[] sunucudaki = Files.readAllBytes(Paths.get(System.getProperty("melretro.backend.data"), "downloads", apk));
        // The local file is found through the URI's last segment, MelreTro-<YENI>.apk.
        assertArrayEquals(sunucudaki, Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(),
                "guncelleme/" + u.getLastPathSegment()).toPath()));
    }

    private String apkAdi() { return JsonParser.parseString(eski).getAsJsonObject().get("file").getAsString(); }

    @Test public void elleDenetimYeniSurumuIndiripKurucuyuAcar() throws Exception {
        // Install permission is granted, so the installer opens right after the download.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        LauncherActivity m = yeniSurumuIndir(null).get();
        kurucu(shadowOf(m).getNextStartedActivity(), apkAdi());
    }

    @Test public void elleDenetimGuncelseSoyler() throws Exception {
        MelreTroLoginActivity g = Robolectric.buildActivity(MelreTroLoginActivity.class).setup().get();
        bitir();
        // With the backend unchanged, a manual check from the login screen shows a toast and no
        // dialog.
        yazi(g.getWindow().getDecorView(), "Güncellemeler").performClick();
        bitir();
        assertEquals("Launcher güncel.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test public void sessizDenetimYalnizYeniSurumdeSorar() throws Exception {
        ActivityController<MelreTroLoginActivity> c = Robolectric.buildActivity(MelreTroLoginActivity.class).setup();
        bitir();
        // The resume-triggered check must stay silent on this failure: no toast and no dialog.
        Files.writeString(veri, "{}"); // sunucu hatası
        c.pause().resume();
        bitir();
        assertNull(ShadowToast.getLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // Once a newer version is advertised, the next resume shows the update dialog.
        enYeni(YENI, null);
        c.pause().resume();
        bitir();
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        assertNotNull(yazi(d.getWindow().getDecorView(), "Güncelleme var"));
    }

    @Test public void indirmeHatasindaKurulumYokMesajVar() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Asking for a file that is not on the backend makes the download fail.
        LauncherActivity m = yeniSurumuIndir("olmayan.apk").get();
        assertEquals("Güncelleme indirilemedi. Bağlantını kontrol edip yeniden dene.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(m).getNextStartedActivity());
        String[] dosyalar = new File(app.getFilesDir(), "guncelleme").list();
        // list() returns null when the folder does not exist, and that is counted as zero files.
        assertEquals(0, dosyalar == null ? 0 : dosyalar.length);
    }

    @Test public void bekleyenGuncellemeEkranaDonunceKurucuyuYenidenAcar() throws Exception {
        // Installs are refused at first, so the download stays pending instead of opening the
        // installer.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        ActivityController<LauncherActivity> c = yeniSurumuIndir(null);
        // önce bu uygulamadan kuruluma izin istenir
        Intent izin = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, izin.getAction());
        assertEquals("package:net.kdt.pojavlaunch", izin.getDataString());

        // After permission is granted, resuming the activity sends the already downloaded file to
        // the installer.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        c.pause().resume();
        bitir();
        kurucu(shadowOf(c.get()).getNextStartedActivity(), apkAdi());
    }

    @Test public void artikYeniOlmayanBekleyenDosyaSilinir() throws Exception {
        // The pending file carries the running CLIENT_VERSION, so it is not newer than the
        // installed app.
        File f = new File(app.getFilesDir(), "guncelleme/MelreTro-" + MelreTro.CLIENT_VERSION + ".apk");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[]{1});
        app.getSharedPreferences(MelreTroUpdate.PREFS, Context.MODE_PRIVATE).edit()
                .putLong(MelreTroUpdate.BEKLEYEN, MelreTro.CLIENT_VERSION).commit();
        // Starting the login screen deletes the stale file, clears BEKLEYEN and opens no
        // installer.
        MelreTroLoginActivity g = Robolectric.buildActivity(MelreTroLoginActivity.class).setup().get();
        assertNull(shadowOf(g).getNextStartedActivity());
        assertFalse(f.exists());
        assertEquals(0, app.getSharedPreferences(MelreTroUpdate.PREFS, Context.MODE_PRIVATE).getLong(MelreTroUpdate.BEKLEYEN, 0));
    }
}
