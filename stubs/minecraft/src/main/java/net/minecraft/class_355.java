// Stand-in for Minecraft 1.21.4's PlayerListHud (intermediary class_355): the tab list of the connected players.
package net.minecraft;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class class_355 {
    private final class_310 client;

    public class_355(class_310 client) { this.client = client; }

    /** getPlayerName */
    public class_2561 method_1918(class_640 entry) { return class_2561.method_43470(entry.method_2966().getName()); }

    /** render: names by name, heads only on an encrypted connection. */
    public void method_1919(class_332 context, int scaledWindowWidth, class_269 scoreboard, class_266 objective) {
        class_634 handler = client.method_1562();
        if (handler == null) return;
        List<class_640> entries = new ArrayList<>(handler.method_2880());
        // Sorted only by lower-cased name; the game's list also orders by spectator mode and team,
        // and splits into columns with ping icons.
        entries.sort(Comparator.comparing(e -> e.method_2966().getName().toLowerCase()));
        // The game also shows heads in singleplayer.
        boolean heads = handler.method_48296().method_10771();
        List<class_2561> names = new ArrayList<>();
        int w = 0;
        for (class_640 e : entries) {
            class_2561 name = method_1918(e);
            names.add(name);
            w = Math.max(w, client.field_1772.method_27525(name) + (heads ? 9 : 0));
        }
        int x = scaledWindowWidth / 2 - w / 2, y = 10;
        context.method_25294(x - 1, y - 1, x + w + 1, y + 9 * entries.size(), Integer.MIN_VALUE);
        for (int i = 0; i < entries.size(); i++, y += 9) {
            if (heads) context.record("texture", x, y, x + 8, y + 8, -1, "head " + entries.get(i).method_2966().getName());
            context.method_51439(client.field_1772, names.get(i), x + (heads ? 9 : 0), y, -1, true);
        }
    }
}
