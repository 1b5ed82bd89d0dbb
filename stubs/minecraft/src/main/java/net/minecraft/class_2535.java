// Stand-in for Minecraft 1.21.4's ClientConnection (intermediary class_2535): open until disconnected; unencrypted.
package net.minecraft;

import java.util.function.Consumer;

public class class_2535 {
    private final Consumer<class_2561> onClosed;
    private boolean open = true;

    /** onClosed: the packet listener's disconnect handling. */
    public class_2535(Consumer<class_2561> onClosed) { this.onClosed = onClosed; }

    /** isEncrypted */
    public boolean method_10771() { return false; }
    /** isOpen */
    public boolean method_10758() { return open; }
    /** disconnect */
    public void method_10747(class_2561 reason) {
        if (!open) return;
        open = false;
        onClosed.accept(reason);
    }
}
