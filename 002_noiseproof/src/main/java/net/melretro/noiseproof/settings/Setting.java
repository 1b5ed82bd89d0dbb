/*
 * Describes one configurable option and moves its value between the UI, live code and a Properties
 * file. Factories for each Kind build a Setting around getter and setter callbacks, so the value
 * itself lives wherever those lambdas point, not in this object. Chained calls such as group() or
 * visibleWhen() then add metadata; they mutate and return the same instance. Every write path,
 * including reset() and read(), goes through set(), which validates, clamps or filters the value
 * per kind before handing it to the setter, while write() turns the getter's value back into a
 * string under storageKey.
 */
package net.melretro.noiseproof.settings;

import java.math.BigDecimal;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.lwjgl.glfw.GLFW;

/**
 * T ties defaultValue, getter and setter to one value type; action settings use Runnable only as a
 * type tag and carry a null default.
 */
public final class Setting<T> {
    public enum Kind { BOOLEAN, NUMBER, CHOICE, COLOR, TEXT, KEYBIND, RANGE, MULTI_SELECT, ACTION }
    public record Range(double low, double high) {}

    public final String id;
    public final String displayName;
    public final String description;
    public final Kind kind;
    public final T defaultValue;
    public final String storageKey;
    public String group = "Genel";
    public String unit = "";
    public List<String> aliases = List.of();
    public List<String> choices = List.of();
    /**
     * min, max and step are used by set() only for NUMBER and RANGE; they stay 0 for other kinds,
     * and a step of 0 or less turns snapping off.
     */
    public double min;
    public double max;
    public double step;
    public boolean advanced;
    public boolean experimental;
    public boolean requiresRestart;
    public boolean serverRestricted;
    /**
     * These suppliers are evaluated on every call to visible() or enabled(), so they can depend on
     * other settings' current values.
     */
    private Supplier<Boolean> visibleWhen = () -> true;
    private Supplier<Boolean> enabledWhen = () -> true;

    /**
     * Getter and setter are null only for action settings, where get() returns null and set() does
     * nothing.
     */
    private final Supplier<T> getter;
    private final Consumer<T> setter;
    private final Runnable action;

    private Setting(String id, String displayName, String description, Kind kind, T defaultValue, String storageKey,
                    Supplier<T> getter, Consumer<T> setter, Runnable action) {
        // id, display name and description must be non-null or construction throws; kind, default
        // and storage key are not checked.
        this.id = Objects.requireNonNull(id);
        this.displayName = Objects.requireNonNull(displayName);
        this.description = Objects.requireNonNull(description);
        this.kind = kind;
        this.defaultValue = defaultValue;
        this.storageKey = storageKey;
        this.getter = getter;
        this.setter = setter;
        this.action = action;
    }

    public static Setting<Boolean> bool(String id, String name, String description, boolean def, String key, Supplier<Boolean> get, Consumer<Boolean> set) {
        return new Setting<>(id, name, description, Kind.BOOLEAN, def, key, get, set, null);
    }

    public static Setting<Double> number(String id, String name, String description, double def, double min, double max, double step,
                                         String unit, String key, Supplier<Double> get, Consumer<Double> set) {
        Setting<Double> setting = new Setting<>(id, name, description, Kind.NUMBER, def, key, get, set, null);
        setting.min = min;
        setting.max = max;
        setting.step = step;
        setting.unit = unit;
        return setting;
    }

    public static Setting<String> choice(String id, String name, String description, String def, List<String> choices,
                                         String key, Supplier<String> get, Consumer<String> set) {
        Setting<String> setting = new Setting<>(id, name, description, Kind.CHOICE, def, key, get, set, null);
        // The choices are copied, so later edits to the caller's list do not change what set()
        // accepts.
        setting.choices = List.copyOf(choices);
        return setting;
    }

    public static Setting<Integer> color(String id, String name, String description, int def, String key,
                                         Supplier<Integer> get, Consumer<Integer> set) {
        return new Setting<>(id, name, description, Kind.COLOR, def, key, get, set, null);
    }

    public static Setting<String> text(String id, String name, String description, String def, String key,
                                       Supplier<String> get, Consumer<String> set) {
        return new Setting<>(id, name, description, Kind.TEXT, def, key, get, set, null);
    }

    public static Setting<Integer> keybind(String id, String name, String description, int def, String key,
                                           Supplier<Integer> get, Consumer<Integer> set) {
        return new Setting<>(id, name, description, Kind.KEYBIND, def, key, get, set, null);
    }

    public static Setting<Range> range(String id, String name, String description, Range def, double min, double max,
                                       double step, String unit, String key, Supplier<Range> get, Consumer<Range> set) {
        Setting<Range> setting = new Setting<>(id, name, description, Kind.RANGE, def, key, get, set, null);
        setting.min = min;
        setting.max = max;
        setting.step = step;
        setting.unit = unit;
        return setting;
    }

    public static Setting<Set<String>> multi(String id, String name, String description, Set<String> def, List<String> choices,
                                             String key, Supplier<Set<String>> get, Consumer<Set<String>> set) {
        // The default is stored as an immutable copy; isDefault() compares with set equality, so
        // element order does not matter.
        Setting<Set<String>> setting = new Setting<>(id, name, description, Kind.MULTI_SELECT, Set.copyOf(def), key, get, set, null);
        setting.choices = List.copyOf(choices);
        return setting;
    }

    public static Setting<Runnable> action(String id, String name, String description, Runnable action) {
        // No storage key, getter or setter, so read() and write() skip action settings and reset()
        // leaves them alone.
        return new Setting<>(id, name, description, Kind.ACTION, null, null, null, null, action);
    }

    public Setting<T> group(String group) { this.group = group; return this; }
    public Setting<T> aliases(String... values) { this.aliases = List.of(values); return this; }
    public Setting<T> visibleWhen(Supplier<Boolean> value) { this.visibleWhen = value; return this; }
    public Setting<T> enabledWhen(Supplier<Boolean> value) { this.enabledWhen = value; return this; }
    public Setting<T> advanced() { this.advanced = true; return this; }
    public Setting<T> experimental() { this.experimental = true; return this; }
    public Setting<T> requiresRestart() { this.requiresRestart = true; return this; }
    public Setting<T> serverRestricted() { this.serverRestricted = true; return this; }

    public boolean visible() { return visibleWhen.get(); }
    public boolean enabled() { return enabledWhen.get(); }
    public T get() { return getter == null ? null : getter.get(); }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void set(Object value) {
        if (setter == null) return;
        Object v = value;
        if (kind == Kind.NUMBER) {
            double n = ((Number) value).doubleValue();
            if (!Double.isFinite(n)) return;
            // Clamping again after snapping is needed when the grid overshoots: with min 0, max 1
            // and step 0.4, an input of 1 snaps to index round(2.5)=3, which gives 1.2, and the
            // second clamp brings it back to 1.
            n = Math.max(min, Math.min(max, n));
            if (step > 0) n = snap(n);
            v = Math.max(min, Math.min(max, n));
        } else if (kind == Kind.RANGE) {
            Range range = (Range) value;
            if (!Double.isFinite(range.low()) || !Double.isFinite(range.high())) return;
            double low = Math.max(min, Math.min(max, range.low()));
            double high = Math.max(min, Math.min(max, range.high()));
            if (step > 0) {
                low = snap(low);
                high = snap(high);
            }
            low = Math.max(min, Math.min(max, low));
            high = Math.max(min, Math.min(max, high));
            // Swapping keeps low at or below high, so (5, 2) is stored as (2, 5).
            if (low > high) {
                double tmp = low;
                low = high;
                high = tmp;
            }
            v = new Range(low, high);
        } else if (kind == Kind.CHOICE && !choices.contains(value)) {
            return;
        } else if (kind == Kind.MULTI_SELECT) {
            Set<?> values = (Set<?>) value;
            Set<String> filtered = new LinkedHashSet<>();
            // Walking the known choices instead of the input drops unknown entries; Set.copyOf
            // then returns an immutable set.
            for (String choice : choices) if (values.contains(choice)) filtered.add(choice);
            v = Set.copyOf(filtered);
        } else if (kind == Kind.TEXT) {
            // Control characters are stripped first, then the text is cut to at most 96
            // characters.
            String text = ((String) value).replaceAll("\\p{Cntrl}", "");
            v = text.substring(0, Math.min(96, text.length()));
        } else if (kind == Kind.KEYBIND) {
            int code = ((Number) value).intValue();
            // Key codes outside GLFW's Space..Menu range are ignored and the old binding stays.
            if (code < GLFW.GLFW_KEY_SPACE || code > GLFW.GLFW_KEY_LAST) return;
        }
        ((Consumer) setter).accept(v);
    }

    /** The grid point nearest n, counted in decimal so that three steps of 0.1 give exactly 0.3. */
    private double snap(double n) {
        // Math.round rounds a half index upward, so a value exactly between two grid points moves
        // to the higher one.
        return BigDecimal.valueOf(min).add(BigDecimal.valueOf(step).multiply(BigDecimal.valueOf(Math.round((n - min) / step))))
                .doubleValue();
    }

    /**
     * The default goes through set(), so it is clamped and validated like any other input.
     */
    public void reset() { if (kind != Kind.ACTION) set(defaultValue); }
    public void invoke() { if (action != null) action.run(); }
    /**
     * This compares the getter's current value with the default; for an action both are null, so
     * the result is true.
     */
    public boolean isDefault() { return Objects.equals(get(), defaultValue); }

    public void read(Properties properties) {
        // A missing key leaves the current value as it is; a present but unparsable value is
        // swallowed by the catch below.
        if (storageKey == null || !properties.containsKey(storageKey)) return;
        String raw = properties.getProperty(storageKey);
        try {
            switch (kind) {
                // Only "true" or "false" in any case is applied, because parseBoolean would turn
                // any other text into false.
                case BOOLEAN -> { if (raw.equalsIgnoreCase("true") || raw.equalsIgnoreCase("false")) set(Boolean.parseBoolean(raw)); }
                case NUMBER -> set(Double.parseDouble(raw));
                case CHOICE, TEXT -> set(raw);
                // Colors are hex with an optional '#', parsed as a long so that "FF112233" does
                // not overflow; the int cast keeps the low 32 bits, matching the format written by
                // write().
                case COLOR -> set((int) Long.parseLong(raw.replace("#", ""), 16));
                case KEYBIND -> set(Integer.parseInt(raw));
                case RANGE -> {
                    // Ranges are stored as "low:high"; with a limit of 2 the split yields at most
                    // two parts, and a value without a colon is ignored.
                    String[] parts = raw.split(":", 2);
                    if (parts.length == 2) set(new Range(Double.parseDouble(parts[0]), Double.parseDouble(parts[1])));
                }
                // Set.of throws on duplicate entries, which the catch absorbs; an empty string
                // becomes one empty entry, which set() drops unless it is a choice.
                case MULTI_SELECT -> set(Set.of(raw.split(",")));
                default -> { }
            }
        } catch (RuntimeException ignored) {
            // Okunamayan bozuk değerler yok sayılır.
        }
    }

    @SuppressWarnings("unchecked")
    public void write(Properties properties) {
        if (storageKey == null || kind == Kind.ACTION) return;
        Object value = get();
        // Colors are written as eight uppercase hex digits, so 0xFF112233 becomes "FF112233".
        if (kind == Kind.COLOR) properties.setProperty(storageKey, String.format(Locale.ROOT, "%08X", (Integer) value));
        else if (kind == Kind.RANGE) {
            Range range = (Range) value;
            // This uses Double's string form, for example "0.2:0.8", which read() parses back.
            properties.setProperty(storageKey, range.low() + ":" + range.high());
        } else if (kind == Kind.MULTI_SELECT) properties.setProperty(storageKey, String.join(",", (Set<String>) value));
        else properties.setProperty(storageKey, String.valueOf(value));
    }
}
