// Stand-in for Minecraft 1.21.4's ModelTransformationMode (intermediary class_811): the constants the mod uses.
package net.minecraft;

public enum class_811 {
    field_4316,
    field_4319
}
