// Stand-in for Minecraft 1.21.4's SimpleOption (intermediary class_7172): a value the game checks before taking it.
package net.minecraft;

import java.util.function.Predicate;

public final class class_7172<T> {
    private final String key;
    private final T defaultValue;
    private final Predicate<T> valid;
    private T value;

    public class_7172(String key, T defaultValue, Predicate<T> valid) {
        this.key = key; this.defaultValue = defaultValue; this.valid = valid; this.value = defaultValue;
    }

    /** getValue */
    public T method_41753() { return value; }

    /** setValue: a value the option refuses falls back to the default, as in the game. */
    public void method_41748(T value) {
        if (value == null || !valid.test(value)) {
            System.err.println("[game] Illegal option value " + value + " for " + key);
            value = defaultValue;
        }
        this.value = value;
    }
}
