// Stand-in for Minecraft 1.21.4's ClientPlayerEntity (intermediary class_746): the local player.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_746 extends class_742 {
    /** networkHandler: set while connected to a server. */
    public class_634 field_3944;

    public class_746(class_638 world, GameProfile profile) { super(world, profile); }
}
