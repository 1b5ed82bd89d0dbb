// Stand-in for Minecraft 1.21.4's ItemEntityRenderState (intermediary class_10039).
package net.minecraft;

public class class_10039 extends class_10017 {
}
