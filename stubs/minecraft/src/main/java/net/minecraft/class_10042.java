// Stand-in for Minecraft 1.21.4's LivingEntityRenderState (intermediary class_10042).
package net.minecraft;

public class class_10042 extends class_10017 {
    public boolean field_53460; // hurt
}
