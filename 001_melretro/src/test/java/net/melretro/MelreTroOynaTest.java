/*
 * Tests the play action: picking or installing a Java runtime, showing runtime and renderer errors
 * in the menu status, and stopping when mods cannot be verified. Setup logs out, reports a single
 * arm64-v8a ABI and turns on the Vulkan hardware feature, so the default case is a supported phone
 * that some tests then change. Ekran.oyna runs play on the menu and returns the text the tests
 * search for launch steps and arguments. The java helper fakes a runtime under Tools.MULTIRT_HOME,
 * and javaDir reads which runtime the current profile points to.
 */
package net.melretro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import net.kdt.pojavlaunch.LauncherActivity;
import net.kdt.pojavlaunch.R;
import net.kdt.pojavlaunch.Tools;
import net.kdt.pojavlaunch.prefs.LauncherPreferences;
import net.kdt.pojavlaunch.value.launcherprofiles.LauncherProfiles;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

/** "Oyna": Java ortamı seçimi ve kurulumu, hatalar, launch_game üzerine başlatma adımları. */
@RunWith(RobolectricTestRunner.class)
public class MelreTroOynaTest {
    private Context app;
    private ActivityController<LauncherActivity> kontrol;
    private File oyun;

    @BeforeClass public static void backend() { Ekran.backend(); }

    @Before public void telefon() {
        MelreTro.logout();
        app = RuntimeEnvironment.getApplication();
        // Only arm64-v8a is reported as supported, so the bundled ARM64 runtime is eligible.
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a"});
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_LEVEL, true);
        oyun = new File(Tools.DIR_GAME_NEW);
    }

    /**
     * The activity is torn down only if menu() built one.
     */
    @After public void kapat() { if (kontrol != null) kontrol.pause().stop().destroy(); }

    private LauncherActivity menu() {
        assertNull(MelreTro.login(app, "Ayse", "ayse123"));
        kontrol = Robolectric.buildActivity(LauncherActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return kontrol.get();
    }

    /**
     * Fakes a runtime folder with a release file, an empty libjava.so and an empty
     * lib/server/libjvm.so.
     */
    private static void java(String ad, String surum, String mimari) throws IOException {
        Path rt = Paths.get(Tools.MULTIRT_HOME, ad);
        Files.createDirectories(rt.resolve("lib/server"));
        // For example, java("jdk-21", "21.0.4", "aarch64") writes JAVA_VERSION="21.0.4" and
        // OS_ARCH="aarch64" on two lines.
        Files.writeString(rt.resolve("release"), "JAVA_VERSION=\"" + surum + "\"\nOS_ARCH=\"" + mimari + "\"\n");
        Files.writeString(rt.resolve("lib/libjava.so"), "");
        Files.writeString(rt.resolve("lib/server/libjvm.so"), "");
    }

    private static String javaDir() {
        // Profiles are reloaded first so the value read is the one saved during the play action.
        LauncherProfiles.load();
        return LauncherProfiles.getCurrentProfile().javaDir;
    }

    private static String durum(LauncherActivity m) {
        return ((TextView) m.findViewById(R.id.nc_status)).getText().toString();
    }

    @Test public void kuruluJavaSecilirVeOyunBaslatmaAdimlariyleBaslar() throws Exception {
        LauncherActivity m = menu();
        java("jdk-21", "21.0.4", "aarch64");
        // A file named .jar that is not a jar, expected to be moved to mods_karantina.
        Files.writeString(oyun.toPath().resolve("mods/bilinmeyen.jar"), "jar değil");

        String yazilan = Ekran.oyna(m);

        assertEquals("amethyst://jdk-21", javaDir());
        // Play installs the Fabric version JSON, the loader jar, fabric-api.jar and noiseproof.jar
        // with its client class.
        assertTrue(new File(oyun, "versions/" + MelreTro.FABRIC_VERSION + "/" + MelreTro.FABRIC_VERSION + ".json").isFile());
        assertTrue(new File(oyun, "libraries/net/fabricmc/fabric-loader/0.19.3/fabric-loader-0.19.3.jar").isFile());
        assertTrue(new File(oyun, "mods/fabric-api.jar").isFile());
        try (ZipFile mod = new ZipFile(new File(oyun, "mods/noiseproof.jar"))) {
            assertNotNull(mod.getEntry("net/melretro/noiseproof/NoiseProofClient.class"));
        }
        assertFalse(new File(oyun, "mods/bilinmeyen.jar").exists());
        assertTrue(new File(oyun, "mods_karantina/bilinmeyen.jar").isFile());

        List<String> args = new ArrayList<>();
        MelreTro.injectArgs(args);
        // substring(16) strips the 16 characters of "-Dnoiseproof.dk=", which leaves only the key
        // value.
        String dk = args.stream().filter(a -> a.startsWith("-Dnoiseproof.dk=")).findFirst().orElseThrow().substring(16);
        // The session file holds the username line followed by the key line.
        assertEquals("Ayse\n" + dk + "\n", Files.readString(oyun.toPath().resolve("noiseproof.session")));
        // Each expected argument must appear as a whole line indented by two spaces, so a partial
        // or prefixed argument does not match.
        for (String beklenen : new String[]{"-Xmx" + LauncherPreferences.PREF_RAM_ALLOCATION + "M", "-XX:+DisableAttachMechanism",
                "-Dnoiseproof.backend=https://game.example", "-Dnoiseproof.dk=" + dk, "-Dnoiseproof.user=Ayse",
                "net.fabricmc.loader.impl.launch.knot.KnotClient"})
            assertTrue(beklenen, yazilan.contains("\n  " + beklenen + "\n"));
    }

    @Test public void uygunJavaYoksaGomuluJavaBosAdlaKurulur() throws Exception {
        LauncherActivity m = menu();
        // An existing empty melretro-jre21 folder plus a Java 17 runtime: neither is usable, so
        // the bundled runtime is installed under the next free name, melretro-jre21-1.
        Files.createDirectories(Paths.get(Tools.MULTIRT_HOME, "melretro-jre21"));
        java("jdk-17", "17.0.9", "aarch64");

        // The [launch] marker shows that play continues after installing the runtime.
        assertTrue(Ekran.oyna(m).contains("[launch]"));

        assertEquals("amethyst://melretro-jre21-1", javaDir());
        assertTrue(Files.readString(Paths.get(Tools.MULTIRT_HOME, "melretro-jre21-1", "release")).contains("JAVA_VERSION=\"21"));
    }

    @Test public void javaVeCiziciHatalariMenudeGorunur() throws Exception {
        LauncherActivity m = menu();
        // With only x86_64 supported, neither the bundled ARM64 runtime nor any installed one
        // fits, and the status reports it.
        ShadowBuild.setSupportedAbis(new String[]{"x86_64"});
        Ekran.oyna(m);
        assertTrue(durum(m), durum(m).startsWith("Bu cihazın mimarisine uygun Java 21+ bulunamadı. Gömülü Java yalnız ARM64 içindir."));

        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a"});
        try {
            // Asking for Java 25 must throw an IOException; fail() catches the case where it
            // returns normally.
            MelreTro.ensureRuntimeForLaunch(app, LauncherProfiles.getCurrentProfile(), 25);
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Bu oyun sürümü Java 25 istiyor."));
        }

        // The ABI was set back to arm64-v8a above, so this run gets past the Java check; with
        // Vulkan off, the Zink renderer error is shown instead.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_LEVEL, false);
        Ekran.oyna(m);
        assertTrue(durum(m), durum(m).startsWith("Seçili Zink çizicisi Vulkan gerektiriyor"));
    }

    @Test public void modDogrulamasiYapilamazsaBaslatmaDurur() throws Exception {
        LauncherActivity m = menu();
        // A mod is installed first so verification has something to check.
        assertEquals("", MelreTroMods.kur(oyun, "s0d1umXx"));
        Path veri = Paths.get(System.getProperty("melretro.backend.data"), "mods.json");
        String eski = Files.readString(veri);
        // The corrupted mods.json is restored in the finally block, because this class has no
        // @After step that restores it.
        Files.writeString(veri, "bozuk");
        try {
            // The absence of "would start" shows the launch did not proceed.
            assertFalse(Ekran.oyna(m).contains("would start"));
        } finally {
            Files.writeString(veri, eski);
        }
        assertTrue(durum(m), durum(m).startsWith("Oyun modları doğrulanamadı. Bağlantını kontrol edip yeniden dene."));
        // A failed verification leaves the installed jar in mods rather than quarantining it.
        assertTrue(new File(oyun, "mods/sodium-fabric-0.6.13+mc1.21.4.jar").isFile());
    }
}
