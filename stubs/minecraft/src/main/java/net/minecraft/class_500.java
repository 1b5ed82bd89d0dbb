// Stand-in for Minecraft 1.21.4's MultiplayerScreen (intermediary class_500).
package net.minecraft;

public class class_500 extends class_437 {
    private final class_437 parent;

    public class_500(class_437 parent) {
        super(class_2561.method_43470("Play Multiplayer"));
        this.parent = parent;
    }

    /**
     * Only the title is shown, while the game's screen lists servers.
     */
    @Override protected void method_25426() {
        method_37063(new class_7842(0, 20, field_22789, 9, field_22785, field_22793));
    }

    @Override public void method_25419() { field_22787.method_1507(parent); }
}
