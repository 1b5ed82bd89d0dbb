// Stand-in for Minecraft 1.21.4's DisconnectedScreen (intermediary class_419): the title and the reason.
package net.minecraft;

public class class_419 extends class_437 {
    private final class_437 parent;
    private final class_2561 reason;

    public class_419(class_437 parent, class_2561 title, class_2561 reason) {
        super(title);
        this.parent = parent;
        this.reason = reason;
    }

    /**
     * There is no button back to the parent, unlike in the game's screen.
     */
    @Override protected void method_25426() {
        method_37063(new class_7842(0, field_22790 / 2 - 30, field_22789, 9, field_22785, field_22793));
        method_37063(new class_7842(0, field_22790 / 2 - 10, field_22789, 9, reason, field_22793));
    }

    @Override public boolean method_25422() { return false; }
}
