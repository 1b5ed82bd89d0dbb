// Stands in for PojavLauncher's ExtraCore: named values whose listeners hear each change.
package net.kdt.pojavlaunch.extra;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ExtraCore {
    private static final Map<String, Object> VALUES = new ConcurrentHashMap<>();
    private static final Map<String, List<ExtraListener<Object>>> LISTENERS = new ConcurrentHashMap<>();

    private ExtraCore() {}

    public static void setValue(String key, Object value) {
        VALUES.put(key, value);
        List<ExtraListener<Object>> ls = LISTENERS.get(key);
        if (ls == null) return;
        // a listener that returns true is done and removed
        for (ExtraListener<Object> l : ls) if (l.onValueSet(key, value)) ls.remove(l);
    }

    public static Object getValue(String key) { return VALUES.get(key); }

    @SuppressWarnings("unchecked")
    public static void addExtraListener(String key, ExtraListener<?> listener) {
        LISTENERS.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add((ExtraListener<Object>) listener);
    }

    public static void removeExtraListener(String key, ExtraListener<?> listener) {
        List<ExtraListener<Object>> ls = LISTENERS.get(key);
        if (ls != null) ls.remove(listener);
    }
}
