// Stand-in for Minecraft 1.21.4's GameOptions (intermediary class_315): the key bindings and options the mod uses,
// read from and written to options.txt in the game folder.
package net.minecraft;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.lwjgl.glfw.GLFW;

public class class_315 {
    private static final String MOVEMENT = "key.categories.movement", GAMEPLAY = "key.categories.gameplay",
            INVENTORY = "key.categories.inventory", MULTIPLAYER = "key.categories.multiplayer", MISC = "key.categories.misc";
    private static final class_3675.class_307 MOUSE = class_3675.class_307.field_1672;

    public final class_304 field_1894 = new class_304("key.forward", GLFW.GLFW_KEY_W, MOVEMENT);
    public final class_304 field_1913 = new class_304("key.left", GLFW.GLFW_KEY_A, MOVEMENT);
    public final class_304 field_1881 = new class_304("key.back", GLFW.GLFW_KEY_S, MOVEMENT);
    public final class_304 field_1849 = new class_304("key.right", GLFW.GLFW_KEY_D, MOVEMENT);
    public final class_304 field_1903 = new class_304("key.jump", GLFW.GLFW_KEY_SPACE, MOVEMENT);
    public final class_304 field_1886 = new class_304("key.attack", MOUSE, GLFW.GLFW_MOUSE_BUTTON_LEFT, GAMEPLAY);
    public final class_304 field_1904 = new class_304("key.use", MOUSE, GLFW.GLFW_MOUSE_BUTTON_RIGHT, GAMEPLAY);
    public final class_304 field_1907 = new class_304("key.playerlist", GLFW.GLFW_KEY_TAB, MULTIPLAYER);
    /** togglePerspectiveKey */
    public final class_304 field_1824 = new class_304("key.togglePerspective", GLFW.GLFW_KEY_F5, MISC);
    /** allKeys: Fabric's KeyBindingHelper appends the mods' bindings. */
    public class_304[] field_1839;
    /** hudHidden */
    public boolean field_1842;

    private final class_7172<Double> gamma = new class_7172<>("options.gamma", 0.5, v -> v >= 0.0 && v <= 1.0);
    private final class_7172<Boolean> narratorHotkey = new class_7172<>("options.accessibility.narrator_hotkey", true, v -> true);
    private class_5498 perspective = class_5498.field_26664;
    private final Path optionsFile;

    /**
     * The game's GameOptions takes the client and a folder File; this stub takes only a Path to
     * the game folder.
     */
    public class_315(Path gameDir) {
        this.optionsFile = gameDir.resolve("options.txt");
        // The game's allKeys holds more bindings than this list, such as the spectator-outline and
        // smooth-camera keys.
        List<class_304> keys = new ArrayList<>(List.of(field_1886, field_1904, field_1894, field_1913, field_1881, field_1849,
                field_1903, new class_304("key.sneak", GLFW.GLFW_KEY_LEFT_SHIFT, MOVEMENT),
                new class_304("key.sprint", GLFW.GLFW_KEY_LEFT_CONTROL, MOVEMENT),
                new class_304("key.drop", GLFW.GLFW_KEY_Q, INVENTORY), new class_304("key.inventory", GLFW.GLFW_KEY_E, INVENTORY),
                new class_304("key.chat", GLFW.GLFW_KEY_T, MULTIPLAYER), field_1907,
                new class_304("key.pickItem", MOUSE, GLFW.GLFW_MOUSE_BUTTON_MIDDLE, GAMEPLAY),
                new class_304("key.command", GLFW.GLFW_KEY_SLASH, MULTIPLAYER),
                new class_304("key.socialInteractions", GLFW.GLFW_KEY_P, MULTIPLAYER),
                new class_304("key.screenshot", GLFW.GLFW_KEY_F2, MISC),
                field_1824,
                new class_304("key.fullscreen", GLFW.GLFW_KEY_F11, MISC),
                new class_304("key.swapOffhand", GLFW.GLFW_KEY_F, INVENTORY),
                new class_304("key.saveToolbarActivator", GLFW.GLFW_KEY_C, "key.categories.creative"),
                new class_304("key.loadToolbarActivator", GLFW.GLFW_KEY_X, "key.categories.creative"),
                new class_304("key.advancements", GLFW.GLFW_KEY_L, MISC)));
        for (int i = 1; i <= 9; i++) keys.add(new class_304("key.hotbar." + i, GLFW.GLFW_KEY_0 + i, INVENTORY));
        field_1839 = keys.toArray(new class_304[0]);
    }

    /** getGamma */
    public class_7172<Double> method_42473() { return gamma; }
    /** getNarratorHotkey */
    public class_7172<Boolean> method_53530() { return narratorHotkey; }
    /** getPerspective */
    public class_5498 method_31044() { return perspective; }
    /** setPerspective */
    public void method_31043(class_5498 perspective) { this.perspective = perspective; }

    /** load: options.txt, when there is one, then the key table. */
    public void method_1636() {
        try {
            if (Files.exists(optionsFile)) {
                // Only gamma, the narrator hotkey and key bindings are read here; the game loads
                // every option in the file.
                for (String line : Files.readAllLines(optionsFile, StandardCharsets.UTF_8)) {
                    int i = line.indexOf(':');
                    if (i < 0) continue;
                    String name = line.substring(0, i), value = line.substring(i + 1);
                    if (name.equals("gamma")) gamma.method_41748(Double.parseDouble(value));
                    else if (name.equals("narratorHotkey")) narratorHotkey.method_41748(Boolean.parseBoolean(value));
                    else if (name.startsWith("key_"))
                        for (class_304 k : field_1839)
                            if (name.equals("key_" + k.method_1431())) k.method_1422(class_3675.method_15981(value));
                }
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("[game] Failed to load options: " + e);
        }
        class_304.method_1426();
    }

    /** write: options.txt in the game folder. */
    public void method_1640() {
        List<String> lines = new ArrayList<>();
        // A fixed version line, where the game writes its own current data version.
        lines.add("version:4189");
        lines.add("gamma:" + gamma.method_41753());
        lines.add("narratorHotkey:" + narratorHotkey.method_41753());
        for (class_304 k : field_1839) lines.add("key_" + k.method_1431() + ":" + k.method_1428());
        try {
            Files.write(optionsFile, lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            System.err.println("[game] Failed to save options: " + e);
        }
    }
}
