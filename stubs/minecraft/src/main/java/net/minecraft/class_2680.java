// Stand-in for Minecraft 1.21.4's BlockState (intermediary class_2680).
package net.minecraft;

public class class_2680 {
}
