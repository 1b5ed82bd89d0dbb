// Stands in for PojavLauncher's MinecraftAccount: a local account saved as a json file.
package net.kdt.pojavlaunch.value;

import com.google.gson.Gson;

import net.kdt.pojavlaunch.Tools;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class MinecraftAccount {
    public String username;
    public String accessToken;
    public long expiresAt;

    public void save() throws IOException {
        File f = new File(Tools.DIR_DATA, "accounts/" + username + ".json");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new Gson().toJson(this).getBytes(StandardCharsets.UTF_8));
    }
}
