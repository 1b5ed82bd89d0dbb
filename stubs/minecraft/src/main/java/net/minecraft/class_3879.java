// Stand-in for Minecraft 1.21.4's Model (intermediary class_3879).
package net.minecraft;

public abstract class class_3879 {
    protected final class_630 root;

    protected class_3879(class_630 root) { this.root = root; }

    /** getRootPart */
    public class_630 method_63512() { return root; }
}
