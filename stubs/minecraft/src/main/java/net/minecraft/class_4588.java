// Stand-in for Minecraft 1.21.4's VertexConsumer (intermediary class_4588): the stand-in draws no vertices.
package net.minecraft;

public interface class_4588 {
}
