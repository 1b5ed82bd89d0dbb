// Stand-in for Minecraft 1.21.4's TitleScreen (intermediary class_442).
package net.minecraft;

public class class_442 extends class_437 {
    public class_442() { super(class_2561.method_43470("Title Screen")); }

    /**
     * There are no buttons or logo, unlike the game's title screen.
     */
    @Override protected void method_25426() {
        method_37063(new class_7842(0, field_22790 / 4, field_22789, 9, class_2561.method_43470("Minecraft 1.21.4"), field_22793));
    }
}
