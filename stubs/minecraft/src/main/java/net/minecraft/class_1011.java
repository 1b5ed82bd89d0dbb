// Stand-in for Minecraft 1.21.4's NativeImage (intermediary class_1011): a PNG decoded with javax.imageio.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

public final class class_1011 implements AutoCloseable {
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};

    private final int width, height;
    private int[] argb;

    private class_1011(int width, int height, int[] argb) { this.width = width; this.height = height; this.argb = argb; }

    /** read(InputStream): PNG only, like the game. */
    public static class_1011 method_4309(InputStream stream) throws IOException {
        // Reads the whole stream into memory first, then checks the PNG signature against those
        // bytes.
        byte[] bytes = stream.readAllBytes();
        if (bytes.length < PNG.length || !Arrays.equals(Arrays.copyOf(bytes, PNG.length), PNG))
            throw new IOException("Bad PNG Signature");
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
        if (img == null) throw new IOException("Could not load image");
        // Pixels are kept as a Java ARGB int array, whereas the game's image keeps them in native
        // memory.
        return new class_1011(img.getWidth(), img.getHeight(),
                img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth()));
    }

    /** getWidth */
    public int method_4307() { return width; }
    /** getHeight */
    public int method_4323() { return height; }

    /**
     * Only drops the array; the game's close frees the native pixel buffer.
     */
    @Override public void close() { argb = null; }
}
