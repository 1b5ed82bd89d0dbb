// Stands in for PojavLauncher's multirt.Runtime: an installed Java runtime as its release file describes it.
package net.kdt.pojavlaunch.multirt;

public class Runtime {
    public final String name;
    public final String versionString;
    public final String arch;
    public final int javaVersion;

    public Runtime(String name, String versionString, String arch, int javaVersion) {
        this.name = name;
        this.versionString = versionString;
        this.arch = arch;
        this.javaVersion = javaVersion;
    }
}
