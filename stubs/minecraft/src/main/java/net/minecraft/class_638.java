// Stand-in for Minecraft 1.21.4's ClientWorld (intermediary class_638): the players and the level properties.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_638 extends class_1937 {
    private final class_310 client;
    private final List<class_742> players = new ArrayList<>();
    private final class_5271 properties = new class_5271();

    public class_638(class_310 client) { this.client = client; }

    /** getPlayers */
    public List<class_742> method_18456() { return players; }
    /** getLevelProperties */
    @Override public class_5271 method_8401() { return properties; }
    /** disconnect: closes the connection to the server. */
    public void method_8525() {
        if (client.method_1562() != null)
            client.method_1562().method_48296().method_10747(class_2561.method_43470("Quitting"));
    }
    /** One game tick of world time (the game's tickTime). */
    void tickTime() { properties.timeOfDay++; }

    /** ClientWorld.Properties */
    public static class class_5271 implements class_5217 {
        long timeOfDay = 1000L;

        /** getTimeOfDay */
        @Override public long method_217() { return timeOfDay; }
    }
}
