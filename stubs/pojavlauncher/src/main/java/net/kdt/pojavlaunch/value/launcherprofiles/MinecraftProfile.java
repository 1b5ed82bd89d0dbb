// Stands in for PojavLauncher's MinecraftProfile: one entry of launcher_profiles.json.
package net.kdt.pojavlaunch.value.launcherprofiles;

public class MinecraftProfile {
    public String name;
    public String lastVersionId;
    public String pojavRendererName;
    public String javaDir;

    public static MinecraftProfile getDefaultProfile() {
        MinecraftProfile p = new MinecraftProfile();
        p.name = "Default";
        p.lastVersionId = "latest-release";
        return p;
    }
}
