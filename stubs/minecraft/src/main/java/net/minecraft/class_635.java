// Stand-in for Minecraft 1.21.4's ClientLoginNetworkHandler (intermediary class_635).
package net.minecraft;

public class class_635 {
}
