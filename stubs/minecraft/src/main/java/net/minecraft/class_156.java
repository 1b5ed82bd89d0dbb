// Stand-in for Minecraft 1.21.4's Util (intermediary class_156).
package net.minecraft;

import java.net.URI;

public final class class_156 {
    private static final class_158 OS = new class_158();

    private class_156() {}

    /** getMeasuringTimeMs */
    public static long method_658() { return System.nanoTime() / 1_000_000L; }
    /** getOperatingSystem */
    public static class_158 method_668() { return OS; }

    /** Util.OperatingSystem: the stand-in prints what it would open instead of starting a browser. */
    public static final class class_158 {
        /** open(URI) */
        public void method_673(URI uri) { System.out.println("[game] open URI " + uri); }
    }
}
