// Stand-in for Minecraft 1.21.4's Window (intermediary class_1041): a real GLFW window without a GL context, on X11
// when DISPLAY is set and on GLFW's null platform otherwise; GUI scale 1.
package net.minecraft;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;

public final class class_1041 implements AutoCloseable {
    private final long handle;
    private final int width, height;

    public class_1041(int width, int height, String title) {
        this.width = width;
        this.height = height;
        GLFW.glfwSetErrorCallback((code, description) ->
                System.err.println("[game] GLFW error " + code + ": " + GLFWErrorCallback.getDescription(description)));
        String display = System.getenv("DISPLAY");
        GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, display != null && !display.isBlank()
                ? GLFW.GLFW_PLATFORM_X11 : GLFW.GLFW_PLATFORM_NULL);
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW could not be initialised");
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
        handle = GLFW.glfwCreateWindow(width, height, title, 0L, 0L);
        if (handle == 0L) throw new IllegalStateException("GLFW could not open the window");
    }

    /** getHandle */
    public long method_4490() { return handle; }
    /** getScaledWidth */
    public int method_4486() { return width; }
    /** getScaledHeight */
    public int method_4502() { return height; }

    @Override public void close() {
        GLFW.glfwDestroyWindow(handle);
        GLFW.glfwTerminate();
    }
}
