// Stands in for PojavLauncher's Tools: the launcher folders, the runtime a profile selects, Vulkan check, links.
package net.kdt.pojavlaunch;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import net.kdt.pojavlaunch.multirt.MultiRTUtils;
import net.kdt.pojavlaunch.value.launcherprofiles.MinecraftProfile;

public final class Tools {
    public static String DIR_DATA, DIR_GAME_NEW, MULTIRT_HOME, NATIVE_LIB_DIR;
    public static final String RUNTIME_PREFIX = "amethyst://";

    private Tools() {}

    /** The profile's own runtime ("amethyst://name") when it is installed, else null. */
    public static String getSelectedRuntime(MinecraftProfile profile) {
        if (profile.javaDir == null || !profile.javaDir.startsWith(RUNTIME_PREFIX)) return null;
        String name = profile.javaDir.substring(RUNTIME_PREFIX.length());
        return MultiRTUtils.forceReread(name).versionString != null ? name : null;
    }

    public static boolean checkVulkanSupport(PackageManager pm) {
        return pm.hasSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_LEVEL);
    }

    public static void openURL(Activity act, String url) {
        act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
