// Stand-in for Minecraft 1.21.4's PlayerEntity (intermediary class_1657).
package net.minecraft;

import com.mojang.authlib.GameProfile;

public abstract class class_1657 extends class_1309 {
    private final GameProfile profile;

    protected class_1657(class_1937 world, GameProfile profile) {
        super(class_1299.field_6097, world);
        this.profile = profile;
    }

    /** getGameProfile */
    public GameProfile method_7334() { return profile; }
    /**
     * Plain profile name, without the game's team styling and hover event.
     */
    @Override public class_2561 method_5476() { return class_2561.method_43470(profile.getName()); }
}
