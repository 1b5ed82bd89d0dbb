// Stand-in for Minecraft 1.21.4's ActionResult (intermediary class_1269).
package net.minecraft;

/**
 * Each constant here carries only a name, unlike the game's result records.
 */
public interface class_1269 {
    class_1269 field_5811 = named("PASS");
    class_1269 field_5812 = named("SUCCESS");
    class_1269 field_5814 = named("FAIL");

    private static class_1269 named(String name) {
        return new class_1269() { @Override public String toString() { return name; } };
    }
}
