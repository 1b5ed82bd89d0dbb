// Stand-in for Minecraft 1.21.4's PlayerListEntry (intermediary class_640).
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_640 {
    private final GameProfile profile;

    public class_640(GameProfile profile, boolean secureChatEnforced) { this.profile = profile; }

    /** getProfile */
    public GameProfile method_2966() { return profile; }
}
