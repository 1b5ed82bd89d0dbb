/*
 * Tests the mod window and the MelreTroMods helpers against a test backend whose mods.json sits
 * under the folder named by the melretro.backend.data system property. Setup saves that file's
 * text and kapat writes it back, so a test that corrupts it cannot affect the next one. The UI
 * tests log in, build the launcher activity, drain the main looper, click the mods link, and then
 * find views by their visible text with the Ekran helpers. The other tests call kur, kayitOku,
 * kuruluMu and dogrulaVeTemizle directly and check the files under mods and mods_karantina.
 */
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

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import net.kdt.pojavlaunch.LauncherActivity;
import net.kdt.pojavlaunch.R;
import net.kdt.pojavlaunch.Tools;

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

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.List;

/** Mod penceresi (mağaza, kurulum, kurulu liste) ve MelreTroMods kuralları. */
@RunWith(RobolectricTestRunner.class)
public class MelreTroModsTest {
    private Context app;
    private ActivityController<LauncherActivity> kontrol;
    /**
     * Game folder whose mods and mods_karantina subfolders the tests inspect.
     */
    private File oyun;
    private Path veri;
    /**
     * Original mods.json text, restored after every test.
     */
    private String eski;

    /**
     * Ekran.backend runs once before any test in this class.
     */
    @BeforeClass public static void backend() { Ekran.backend(); }

    @Before public void hazirla() throws Exception {
        app = RuntimeEnvironment.getApplication();
        oyun = new File(Tools.DIR_GAME_NEW);
        veri = Paths.get(System.getProperty("melretro.backend.data"), "mods.json");
        // Read before any test writes to the file, so kapat can put it back.
        eski = Files.readString(veri);
    }

    @After public void kapat() throws Exception {
        // The file is restored first; the activity is torn down only if modlar built one, because
        // tests that call MelreTroMods directly leave kontrol null.
        Files.writeString(veri, eski);
        if (kontrol != null) kontrol.pause().stop().destroy();
    }

    /** Menüden "Modlar" penceresini açar. */
    private View modlar() {
        // login returns null when the sign-in succeeds, so a non-null value fails the test here.
        assertNull(MelreTro.login(app, "Ayse", "ayse123"));
        kontrol = Robolectric.buildActivity(LauncherActivity.class).setup();
        // Drains work posted during setup before the mods link is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        kontrol.get().findViewById(R.id.nc_link_mods).performClick();
        // The mod window opens as a dialog, and its decor view is the root that text lookups
        // search.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * Sets the search text and then advances the main looper clock by 400 ms; the search test
     * shows that a 300 ms wait still leaves the unfiltered count on screen.
     */
    private static void yaz(EditText ara, String metin) {
        ara.setText(metin);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    @Test public void magazadaAraKurKuruluListeKaldir() {
        View kok = modlar();
        // bekle polls until the store list has loaded all five entries.
        bekle(() -> yazi(kok, "5 mod bulundu") != null);
        assertNull(yazi(kok, "Freecam"));
        assertNull(yazi(kok, "Mouse Tweaks"));

        EditText ara = alan(kok, "Mod ara:  shader, harita, envanter, zoom…");
        // After only 300 ms the count still reads 5, so the filter has not yet been applied.
        ara.setText("free");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNotNull(yazi(kok, "5 mod bulundu"));
        yaz(ara, "freecam");
        bekle(() -> yazi(kok, "\"freecam\" için sonuç bulunamadı.") != null);
        yaz(ara, "zoom");
        bekle(() -> yazi(kok, "1 mod bulundu") != null);

        // With one result on screen, the only Kur button belongs to that mod.
        yazi(kok, "Kur").performClick();
        bekle(() -> yazi(kok, "Zoomify kuruldu.") != null);
        assertTrue(new File(oyun, "mods/zoomify-2.14.2+1.21.4.jar").isFile());
        // Installing the mod also installs its dependency jar.
        assertTrue(new File(oyun, "mods/yet_another_config_lib_v3-3.6.6+1.21.4-fabric.jar").isFile());
        // Fabric API comes with the launcher (mods/fabric-api.jar): no second copy.
        assertFalse(new File(oyun, "mods/fabric-api-0.119.2+1.21.4.jar").exists());
        assertFalse(MelreTroMods.kuruluMu(MelreTroMods.kayitOku(oyun), "m0dMenu1"));

        // The installed tab lists two entries: the mod and the dependency, which is marked as a
        // dependency.
        yazi(kok, "Kurulu").performClick();
        assertNotNull(yazi(kok, "2 mod kurulu"));
        assertNotNull(yazi(kok, "Zoomify"));
        assertNotNull(yazi(kok, "YetAnotherConfigLib   (bağımlılık)"));
        // Polls until exactly two image views in the tree are shown.
        bekle(() -> Ekran.hepsi(kok).stream().filter(v -> v instanceof ImageView && v.isShown()).count() == 2);

        // Removing the mod leaves its dependency in place, so the count drops from 2 to 1 and the
        // mod's jar is deleted.
        yazi(kok, "Kaldır").performClick();
        assertNotNull(yazi(kok, "1 mod kurulu"));
        assertNull(yazi(kok, "Zoomify"));
        assertFalse(new File(oyun, "mods/zoomify-2.14.2+1.21.4.jar").exists());
    }

    @Test public void magazayaUlasilamazsaMesajGorunur() throws Exception {
        // Non-JSON text in mods.json makes the store fetch fail, so the window shows the
        // unreachable message.
        Files.writeString(veri, "bozuk");
        View kok = modlar();
        bekle(() -> yazi(kok, "Mağazaya ulaşılamadı. Bağlantını kontrol edip tekrar dene.") != null);
    }

    @Test public void kurulumFabricVeOyunSurumuneUygunSurumuSecer() {
        // An empty string means the install succeeded, and the first registry entry records
        // version 13.0.3.
        assertEquals("", MelreTroMods.kur(oyun, "m0dMenu1"));
        assertEquals("13.0.3", MelreTroMods.kayitOku(oyun).get(0).versionNumber);
        // A non-empty result marks a rejected install, and the registry still holds only the
        // earlier entry.
        assertFalse(MelreTroMods.kur(oyun, "m0uSeTwk").isEmpty());
        assertEquals(1, MelreTroMods.kayitOku(oyun).size());
    }

    @Test public void degisenVeKayitsizJarlarKarantinayaGider() throws Exception {
        assertEquals("", MelreTroMods.kur(oyun, "s0d1umXx"));
        assertEquals("", MelreTroMods.kur(oyun, "m0dMenu1"));
        Path mods = oyun.toPath().resolve("mods");
        // Appending bytes changes an installed jar; noiseproof.jar and elle.jar are written
        // without any registry entry.
        Files.writeString(mods.resolve("sodium-fabric-0.6.13+mc1.21.4.jar"), "değişti", StandardOpenOption.APPEND);
        Files.writeString(mods.resolve("noiseproof.jar"), "paketli");
        Files.writeString(mods.resolve("elle.jar"), "kayıtsız");

        List<String> karantina = MelreTroMods.dogrulaVeTemizle(app, oyun).karantina;

        // Sorted because the order of the returned list is not asserted; the registered but
        // unchanged jar and noiseproof.jar stay in mods.
        assertEquals(List.of("elle.jar", "sodium-fabric-0.6.13+mc1.21.4.jar"), karantina.stream().sorted().toList());
        assertTrue(Files.isRegularFile(oyun.toPath().resolve("mods_karantina/elle.jar")));
        assertTrue(Files.isRegularFile(mods.resolve("modmenu-13.0.3.jar")));
        assertTrue(Files.isRegularFile(mods.resolve("noiseproof.jar")));
        // The changed jar is also removed from the registry.
        assertFalse(MelreTroMods.kuruluMu(MelreTroMods.kayitOku(oyun), "s0d1umXx"));
    }
}
