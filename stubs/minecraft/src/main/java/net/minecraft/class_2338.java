// Stand-in for Minecraft 1.21.4's BlockPos (intermediary class_2338).
package net.minecraft;

public class class_2338 {
    private final int x, y, z;

    public class_2338(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    @Override public String toString() { return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}"; }
}
