// Stands in for PojavLauncher's Architecture: the device's and a runtime's CPU architecture as a number.
package net.kdt.pojavlaunch;

import android.os.Build;

public final class Architecture {
    public static final int ARCH_ARM64 = 0x1, ARCH_ARM = 0x2, ARCH_X86 = 0x4, ARCH_X86_64 = 0x8, UNSUPPORTED = -1;

    private Architecture() {}

    public static int getDeviceArchitecture() {
        String abi = Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
        switch (abi) {
            case "arm64-v8a": return ARCH_ARM64;
            case "armeabi-v7a": return ARCH_ARM;
            case "x86_64": return ARCH_X86_64;
            case "x86": return ARCH_X86;
            default: return UNSUPPORTED;
        }
    }

    /** Names as a runtime's release file gives them (OS_ARCH). */
    public static int archAsInt(String arch) {
        switch (arch) {
            case "arm64": case "aarch64": return ARCH_ARM64;
            case "arm": case "aarch32": return ARCH_ARM;
            case "x86_64": case "amd64": return ARCH_X86_64;
            case "x86": case "i386": case "i686": return ARCH_X86;
            default: return UNSUPPORTED;
        }
    }
}
