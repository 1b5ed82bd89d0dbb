// Stand-in for Minecraft 1.21.4's MinecraftClient (intermediary class_310): the client singleton with its window,
// options, input, screen, player, world, renderers and task queue.
package net.minecraft;

import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public class class_310 implements Executor {
    private static class_310 instance;

    public final class_315 field_1690;   // options
    public class_746 field_1724;         // player
    public class_638 field_1687;         // world
    public final class_327 field_1772;   // textRenderer
    public class_437 field_1755;         // currentScreen
    public final class_309 field_1774;   // keyboard
    public final class_312 field_1729;   // mouse
    public final class_757 field_1773;   // gameRenderer
    public final class_761 field_1769;   // worldRenderer
    public final java.io.File field_1697; // runDirectory

    private final class_1041 window;
    private final class_1060 textureManager = new class_1060();
    private final class_918 itemRenderer = new class_918();
    private final class_276 framebuffer = new class_276();
    private final class_9779 renderTickCounter = new class_9779() {
        @Override public float method_60636() { return 1.0F; }
        @Override public float method_60637(boolean ignoreFreeze) { return 1.0F; }
    };
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private static int currentFps;
    private int fpsCounter;
    private long nextDebugInfoUpdateTime;

    public class_310(Path runDirectory, int width, int height) {
        instance = this;
        field_1697 = runDirectory.toFile();
        window = new class_1041(width, height, "Minecraft* 1.21.4");
        field_1690 = new class_315(runDirectory);
        field_1772 = new class_327();
        field_1774 = new class_309(this);
        field_1729 = new class_312(this);
        field_1773 = new class_757(this);
        field_1769 = new class_761(this);
        field_1774.method_1472(window.method_4490());
        field_1729.method_1607(window.method_4490());
        nextDebugInfoUpdateTime = class_156.method_658();
    }

    /** getInstance */
    public static class_310 method_1551() { return instance; }
    /** getWindow */
    public class_1041 method_22683() { return window; }
    /** getNetworkHandler: the player's, while connected. */
    public class_634 method_1562() { return field_1724 == null ? null : field_1724.field_3944; }
    /** getTextureManager */
    public class_1060 method_1531() { return textureManager; }
    /** getItemRenderer */
    public class_918 method_1480() { return itemRenderer; }
    /** getFramebuffer */
    public class_276 method_1522() { return framebuffer; }
    /** getRenderTickCounter */
    public class_9779 method_61966() { return renderTickCounter; }
    /** getCurrentFps: frames rendered in the last full second. */
    public int method_47599() { return currentFps; }

    /** setScreen */
    public void method_1507(class_437 screen) {
        if (field_1755 != null) field_1755.method_25432();
        if (screen == null && field_1687 == null) screen = new class_442();
        field_1755 = screen;
        if (screen != null) {
            class_304.method_1437();
            screen.method_25423(this, window.method_4486(), window.method_4502());
        }
    }

    /** Queued; runs on the client thread at the next tick. */
    @Override public void execute(Runnable task) { tasks.add(task); }

    /** runTasks */
    public void method_5383() {
        Runnable r;
        while ((r = tasks.poll()) != null) r.run();
    }

    /** tick: the screen's tick, world time, and the presses the game itself consumes (attack, use, perspective). */
    public void method_1574() {
        if (field_1755 != null) field_1755.method_25393();
        if (field_1687 != null) field_1687.tickTime();
        while (field_1690.field_1886.method_1436()) { /* doAttack: swings at whatever the crosshair holds */ }
        while (field_1690.field_1904.method_1436()) { /* doItemUse */ }
        while (field_1690.field_1824.method_1436()) {
            class_5498[] all = class_5498.values();
            field_1690.method_31043(all[(field_1690.method_31044().ordinal() + 1) % all.length]);
        }
    }

    /** render: one frame of the game renderer, counted for the FPS figure. */
    public void method_1523(boolean tick) {
        field_1773.method_3192(renderTickCounter, tick);
        fpsCounter++;
        while (class_156.method_658() >= nextDebugInfoUpdateTime + 1000L) {
            currentFps = fpsCounter;
            nextDebugInfoUpdateTime += 1000L;
            fpsCounter = 0;
        }
    }

    /** disconnect: leaves the world. */
    public void method_18099() {
        if (field_1724 != null) field_1724.field_3944 = null;
        field_1687 = null;
        field_1724 = null;
        method_1507(null);
    }
}
