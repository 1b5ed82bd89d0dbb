// Stands in for PojavLauncher's application class: sets the launcher folders and preferences at start.
package net.kdt.pojavlaunch;

import android.app.Application;

import net.kdt.pojavlaunch.prefs.LauncherPreferences;
import net.melretro.standin.keystore.AndroidKeyStoreProvider;

import java.security.Security;

public class PojavApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Tools.DIR_DATA = getFilesDir().getParent();
        Tools.DIR_GAME_NEW = getExternalFilesDir(null).getAbsolutePath() + "/.minecraft";
        Tools.MULTIRT_HOME = Tools.DIR_DATA + "/runtimes";
        Tools.NATIVE_LIB_DIR = getApplicationInfo().nativeLibraryDir;
        LauncherPreferences.loadPreferences(this);
        // the device's hardware key store is a system part; here the stand-in provider takes its place
        if (Security.getProvider(AndroidKeyStoreProvider.NAME) == null) Security.addProvider(new AndroidKeyStoreProvider());
    }
}
