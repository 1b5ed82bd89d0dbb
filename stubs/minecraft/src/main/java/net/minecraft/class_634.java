// Stand-in for Minecraft 1.21.4's ClientPlayNetworkHandler (intermediary class_634): the connection, the player
// list (the world's players) and chat commands, which it prints and keeps.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class class_634 {
    private final class_310 client;
    private final class_2535 connection;
    private final Map<UUID, class_640> entries = new LinkedHashMap<>();
    /** The commands sent to the server, in order. */
    public final List<String> commands = new ArrayList<>();

    public class_634(class_310 client, class_2535 connection) { this.client = client; this.connection = connection; }

    /** getConnection */
    public class_2535 method_48296() { return connection; }

    /** sendChatCommand */
    public void method_45730(String command) {
        commands.add(command);
        System.out.println("[game] /" + command);
    }

    /** getPlayerList */
    public Collection<class_640> method_2880() {
        if (client.field_1687 != null)
            for (class_742 p : client.field_1687.method_18456())
                entries.computeIfAbsent(p.method_7334().getId(), id -> new class_640(p.method_7334(), false));
        return entries.values();
    }

    /** The game's side of a lost connection: leave the world and show why. */
    public void onDisconnected(class_2561 reason) {
        client.execute(() -> {
            if (client.field_1687 == null) return;
            client.method_18099();
            client.method_1507(new class_419(new class_500(new class_442()), class_2561.method_43470("Disconnected"), reason));
        });
    }
}
