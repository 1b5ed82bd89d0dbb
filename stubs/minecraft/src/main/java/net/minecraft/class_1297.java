// Stand-in for Minecraft 1.21.4's Entity (intermediary class_1297): position, rotation and size.
package net.minecraft;

public abstract class class_1297 {
    private final class_1299<?> type;
    private final class_1937 world;
    private double x, y, z;
    private float yaw, pitch;

    protected class_1297(class_1299<?> type, class_1937 world) { this.type = type; this.world = world; }

    public double method_23317() { return x; }
    public double method_23318() { return y; }
    public double method_23321() { return z; }
    /** setPosition */
    public void method_5814(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    /** getPos */
    public class_243 method_19538() { return new class_243(x, y, z); }
    /** getEyePos */
    public class_243 method_33571() { return new class_243(x, y + type.eyeHeight, z); }
    public float method_36454() { return yaw; }
    public float method_36455() { return pitch; }
    /**
     * Both setters store any float, NaN included, where the game's setYaw and setPitch log a
     * non-finite value and keep the old angle.
     */
    public void method_36456(float yaw) { this.yaw = yaw; }
    public void method_36457(float pitch) { this.pitch = pitch; }
    /** distanceTo */
    public float method_5739(class_1297 o) {
        double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
    /** getHeight */
    public float method_17682() { return type.height; }
    /** getType */
    public class_1299<?> method_5864() { return type; }
    /** getWorld */
    public class_1937 method_37908() { return world; }
    /** getDisplayName */
    public class_2561 method_5476() { return class_2561.method_43470(type.id); }
}
