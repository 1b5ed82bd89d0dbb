// Stands in for PojavLauncher's LauncherActivity: after login it sets up the account and shows the menu; on launch_game
// it runs the launch steps and prints the JVM arguments in place of starting Minecraft (which is not here).
package net.kdt.pojavlaunch;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.kdt.pojavlaunch.extra.ExtraCore;
import net.kdt.pojavlaunch.extra.ExtraListener;
import net.kdt.pojavlaunch.prefs.LauncherPreferences;
import net.kdt.pojavlaunch.value.launcherprofiles.LauncherProfiles;
import net.kdt.pojavlaunch.value.launcherprofiles.MinecraftProfile;
import net.melretro.MelreTro;
import net.melretro.MelreTroMenuFragment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class LauncherActivity extends AppCompatActivity {
    /** The newest launcher answers launch_game (Robolectric keeps the launchers of earlier tests alive). */
    private static ExtraListener<Boolean> sListening;

    private final ExtraListener<Boolean> mLaunchGameListener = (key, value) -> {
        if (Boolean.TRUE.equals(value)) new Thread(this::launch, "launch").start();
        return false;
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MelreTro.setupAccount(this);
        if (sListening != null) ExtraCore.removeExtraListener("launch_game", sListening);
        sListening = mLaunchGameListener;
        ExtraCore.addExtraListener("launch_game", mLaunchGameListener);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new MelreTroMenuFragment(), MelreTroMenuFragment.TAG)
                    .commit();
        }
    }

    @Override
    protected void onDestroy() {
        ExtraCore.removeExtraListener("launch_game", mLaunchGameListener);
        if (sListening == mLaunchGameListener) sListening = null;
        super.onDestroy();
    }

    /** Account and profile, game folder, then the JVM arguments of the profile's version. */
    private void launch() {
        try {
            MelreTro.setupAccount(this);
            File gameDir = new File(Tools.DIR_GAME_NEW);
            MelreTro.prepareGameDirForLaunch(this, gameDir);
            LauncherProfiles.load();
            MinecraftProfile profile = LauncherProfiles.getCurrentProfile();
            String id = profile.lastVersionId;
            JsonObject version = JsonParser.parseString(new String(Files.readAllBytes(
                    new File(gameDir, "versions/" + id + "/" + id + ".json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            List<String> classPath = new ArrayList<>();
            // Every library is taken from its name alone; a Minecraft launcher also reads each
            // entry's rules and skips libraries they exclude.
            for (JsonElement e : version.getAsJsonArray("libraries")) {
                String[] gav = e.getAsJsonObject().get("name").getAsString().split(":");
                // A fourth name part, a Maven classifier, is not used, though Maven names such a
                // jar artifact-version-classifier.jar.
                File jar = new File(gameDir, "libraries/" + gav[0].replace('.', '/') + "/" + gav[1] + "/" + gav[2]
                        + "/" + gav[1] + "-" + gav[2] + ".jar");
                if (!jar.isFile()) throw new IllegalStateException("Missing library " + jar);
                classPath.add(jar.getAbsolutePath());
            }

            List<String> args = new ArrayList<>();
            args.add("java");
            String runtime = Tools.getSelectedRuntime(profile);
            if (runtime != null) args.add("-Djava.home=" + new File(Tools.MULTIRT_HOME, runtime).getAbsolutePath());
            args.add("-Xms" + LauncherPreferences.PREF_RAM_ALLOCATION + "M");
            args.add("-Xmx" + LauncherPreferences.PREF_RAM_ALLOCATION + "M");
            MelreTro.injectArgs(args);
            args.add("-cp");
            args.add(String.join(File.pathSeparator, classPath));
            args.add(version.get("mainClass").getAsString());
            // Only the game folder is passed; a Minecraft launcher also fills in the version's
            // other game arguments, such as the username and assets folder.
            args.add("--gameDir");
            args.add(gameDir.getAbsolutePath());
            StringBuilder sb = new StringBuilder("[launch] " + id + " would start with:\n");
            for (String a : args) sb.append("  ").append(a).append('\n');
            System.out.print(sb);
        } catch (Exception e) {
            String message = e.getMessage() != null ? e.getMessage() : e.toString();
            System.out.println("[launch] failed: " + message);
            runOnUiThread(() -> {
                TextView status = findViewById(R.id.nc_status);
                if (status != null) status.setText(message);
            });
        }
    }
}
