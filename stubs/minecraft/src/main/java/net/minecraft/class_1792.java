// Stand-in for Minecraft 1.21.4's Item (intermediary class_1792): id, English name and maximum damage.
package net.minecraft;

public class class_1792 implements class_1935 {
    final String id;
    final String name;
    final int maxDamage;

    class_1792(String id, String name, int maxDamage) { this.id = id; this.name = name; this.maxDamage = maxDamage; }

    @Override public class_1792 method_8389() { return this; }
    @Override public String toString() { return id; }
}
