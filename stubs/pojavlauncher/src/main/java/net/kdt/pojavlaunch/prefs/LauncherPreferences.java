// Stands in for PojavLauncher's LauncherPreferences: the default preferences and the RAM allocation read from them.
package net.kdt.pojavlaunch.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public final class LauncherPreferences {
    public static SharedPreferences DEFAULT_PREF;
    public static int PREF_RAM_ALLOCATION;

    private LauncherPreferences() {}

    public static void loadPreferences(Context ctx) {
        DEFAULT_PREF = ctx.getSharedPreferences(ctx.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        PREF_RAM_ALLOCATION = DEFAULT_PREF.getInt("allocation", 1024);
    }
}
