// Stand-in for Minecraft 1.21.4's AbstractClientPlayerEntity (intermediary class_742).
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_742 extends class_1657 {
    private static final class_2960 STEVE = class_2960.method_60655("minecraft", "textures/entity/player/wide/steve.png");

    public class_742(class_638 world, GameProfile profile) { super(world, profile); }

    /** getSkinTextures: the default wide skin, no cape. */
    public class_8685 method_52814() { return new class_8685(STEVE, null, null, null, class_8685.class_7920.field_41123, true); }
}
