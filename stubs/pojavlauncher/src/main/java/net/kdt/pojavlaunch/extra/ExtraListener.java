// Stands in for PojavLauncher's ExtraListener: told when an ExtraCore value is set.
package net.kdt.pojavlaunch.extra;

public interface ExtraListener<T> {
    /** @return true to stop listening */
    boolean onValueSet(String key, T value);
}
