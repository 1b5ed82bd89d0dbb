// Stand-in for Minecraft 1.21.4's WorldProperties (intermediary class_5217).
package net.minecraft;

public interface class_5217 {
    /** getTimeOfDay */
    long method_217();
}
