// Stands in for PojavLauncher's LauncherProfiles: launcher_profiles.json in the game folder, read and written with Gson.
package net.kdt.pojavlaunch.value.launcherprofiles;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import net.kdt.pojavlaunch.Tools;
import net.kdt.pojavlaunch.prefs.LauncherPreferences;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class LauncherProfiles {
    public static final class ProfilesJson {
        public Map<String, MinecraftProfile> profiles = new LinkedHashMap<>();
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    public static ProfilesJson mainProfileJson;

    private LauncherProfiles() {}

    private static File file() { return new File(Tools.DIR_GAME_NEW, "launcher_profiles.json"); }

    public static void load() {
        ProfilesJson j = null;
        try {
            if (file().isFile()) j = GSON.fromJson(new String(Files.readAllBytes(file().toPath()), StandardCharsets.UTF_8), ProfilesJson.class);
        } catch (IOException | RuntimeException e) {
            android.util.Log.w("LauncherProfiles", "unreadable, starting empty: " + e);
        }
        // A missing, unreadable or empty file leaves no profiles here, whereas PojavLauncher's
        // load adds a default profile when there are none.
        if (j == null) j = new ProfilesJson();
        if (j.profiles == null) j.profiles = new LinkedHashMap<>();
        mainProfileJson = j;
    }

    public static void write() {
        try {
            file().getParentFile().mkdirs();
            Files.write(file().toPath(), GSON.toJson(mainProfileJson).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException("launcher_profiles.json not written", e);
        }
    }

    public static MinecraftProfile getCurrentProfile() {
        if (mainProfileJson == null) load();
        String key = LauncherPreferences.DEFAULT_PREF.getString("currentProfile", "");
        MinecraftProfile p = mainProfileJson.profiles.get(key);
        if (p == null) throw new IllegalStateException("The selected profile does not exist.");
        return p;
    }

    public static String getFreeProfileKey() {
        String key;
        do key = UUID.randomUUID().toString(); while (mainProfileJson.profiles.containsKey(key));
        return key;
    }
}
