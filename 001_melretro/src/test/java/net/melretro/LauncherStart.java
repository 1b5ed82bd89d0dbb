package net.melretro;

import static net.melretro.Ekran.alan;
import static net.melretro.Ekran.bekle;
import static net.melretro.Ekran.dok;
import static net.melretro.Ekran.yazi;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import net.kdt.pojavlaunch.R;
import net.kdt.pojavlaunch.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/**
 * Launcher'ı cihazdaki gibi başlatır (normal test koşusunda çalışmaz, -Dtest=LauncherStart ile):
 * manifestteki başlatıcı etkinliği açılır ve ekranı yazılır; -Dmelretro.user/-Dmelretro.password
 * verilirse giriş yapılır ve varılan menü ekranı yazılır; -Dmelretro.play=true ile "Oyna"ya basılır
 * (cihaz: ARM64, Vulkan), başlatmanın JVM argümanları, oyun klasörü ve noiseproof.session yazılır.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherStart {
    @Test public void start() throws Exception {
        Ekran.backend();
        System.out.println("backend stand-in: http://127.0.0.1:" + System.getProperty("melretro.backend.port"));
        Activity giris = ac(launchIntent());
        yaz(giris);
        String user = System.getProperty("melretro.user"), pass = System.getProperty("melretro.password");
        if (user == null || pass == null) return;

        View kok = giris.getWindow().getDecorView();
        alan(kok, "Kullanıcı adı veya e-posta").setText(user);
        alan(kok, "Şifre").setText(pass);
        TextView dugme = yazi(kok, "Giriş Yap");
        dugme.performClick();
        bekle(() -> giris.isFinishing() || dugme.isEnabled());
        if (!giris.isFinishing()) {
            yaz(giris);
            return;
        }
        Activity menu = ac(shadowOf(giris).getNextStartedActivity());
        TextView sayi = menu.findViewById(R.id.nc_player_count);
        bekle(() -> sayi.getText().length() > 0);
        yaz(menu);
        if (!Boolean.getBoolean("melretro.play")) return;

        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a"});
        shadowOf(menu.getPackageManager()).setSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_LEVEL, true);
        System.out.println("== Oyna");
        Ekran.oyna(menu);
        yaz(menu);
        Path oyun = Paths.get(Tools.DIR_GAME_NEW);
        System.out.println("== oyun klasörü " + oyun);
        try (Stream<Path> s = Files.walk(oyun)) {
            s.filter(Files::isRegularFile).sorted().forEach(p -> System.out.println("  " + oyun.relativize(p)));
        }
        Path oturum = oyun.resolve("noiseproof.session");
        if (Files.exists(oturum)) System.out.print("== noiseproof.session\n" + Files.readString(oturum));
    }

    private static void yaz(Activity a) {
        System.out.println("== " + a.getClass().getSimpleName() + "\n" + dok(a.getWindow().getDecorView()));
    }

    private static Intent launchIntent() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    private static Activity ac(Intent intent) throws Exception {
        Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(c, intent).setup().get();
    }
}
