// Stand-in for Minecraft 1.21.4's NativeImageBackedTexture (intermediary class_1043).
package net.minecraft;

public class class_1043 extends class_1044 {
    private final class_1011 image;

    public class_1043(class_1011 image) { this.image = image; }

    /** getImage */
    public class_1011 method_4525() { return image; }

    @Override public void close() { image.close(); }
}
