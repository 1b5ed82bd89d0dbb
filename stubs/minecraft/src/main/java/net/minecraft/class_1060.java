// Stand-in for Minecraft 1.21.4's TextureManager (intermediary class_1060): registered textures by id.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1060 {
    private final Map<class_2960, class_1044> textures = new HashMap<>();

    /** registerTexture: replaces and closes an earlier texture of that id. */
    public void method_4616(class_2960 id, class_1044 texture) {
        class_1044 old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }
    /** getTexture */
    public class_1044 method_4619(class_2960 id) { return textures.get(id); }
}
