// Stand-in for Minecraft 1.21.4's Text (intermediary class_2561).
package net.minecraft;

import java.util.List;

public interface class_2561 extends class_5348 {
    /** getStyle */
    class_2583 method_10866();
    /** getSiblings */
    List<class_2561> method_10855();
    /** copy */
    class_5250 method_27661();

    /** literal */
    static class_5250 method_43470(String string) { return new class_5250(string); }
    /** empty */
    static class_5250 method_43473() { return new class_5250(""); }
}
