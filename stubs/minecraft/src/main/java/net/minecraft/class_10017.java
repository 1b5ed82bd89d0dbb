// Stand-in for Minecraft 1.21.4's EntityRenderState (intermediary class_10017).
package net.minecraft;

public class class_10017 {
    public class_2561 field_53337; // displayName
}
