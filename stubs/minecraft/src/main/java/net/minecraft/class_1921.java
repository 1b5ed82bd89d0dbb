// Stand-in for Minecraft 1.21.4's RenderLayer (intermediary class_1921): only its name.
package net.minecraft;

public class class_1921 {
    private final String name;

    private class_1921(String name) { this.name = name; }

    /** getGuiTextured */
    public static class_1921 method_62277(class_2960 texture) { return new class_1921("gui_textured[" + texture + "]"); }

    @Override public String toString() { return name; }
}
