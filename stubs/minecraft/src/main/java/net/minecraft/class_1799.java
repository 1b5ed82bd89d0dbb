// Stand-in for Minecraft 1.21.4's ItemStack (intermediary class_1799): item, count, damage and components.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public final class class_1799 {
    /** EMPTY */
    public static final class_1799 field_8037 = new class_1799(class_1802.field_8162, 0);

    private final class_1792 item;
    private int count;
    /**
     * Damage is a plain field kept apart from the component map, so a damage value set through
     * method_57379 is not read here; in the game, damage is itself a component.
     */
    private int damage;
    private final Map<class_9331<?>, Object> components = new HashMap<>();

    public class_1799(class_1935 item) { this(item, 1); }
    public class_1799(class_1935 item, int count) { this.item = item.method_8389(); this.count = count; }

    /** isEmpty */
    public boolean method_7960() { return this == field_8037 || item == class_1802.field_8162 || count <= 0; }
    /** getItem */
    public class_1792 method_7909() { return method_7960() ? class_1802.field_8162 : item; }
    /** getCount */
    public int method_7947() { return method_7960() ? 0 : count; }
    /** setCount */
    public void method_7939(int count) { this.count = count; }
    /** isDamageable */
    public boolean method_7963() { return !method_7960() && item.maxDamage > 0; }
    /** getMaxDamage */
    public int method_7936() { return item.maxDamage; }
    /** getDamage */
    public int method_7919() { return damage; }
    /** setDamage */
    public void method_7974(int damage) { this.damage = Math.max(0, Math.min(damage, item.maxDamage)); }
    /** getName */
    public class_2561 method_7964() { return class_2561.method_43470(method_7909().name); }
    /** set(component, value): returns the previous value. */
    @SuppressWarnings("unchecked")
    public <T> T method_57379(class_9331<? super T> type, T value) {
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }
    /** get(component) */
    @SuppressWarnings("unchecked")
    public <T> T method_57824(class_9331<? extends T> type) { return (T) components.get(type); }

    @Override public String toString() { return method_7947() + " " + method_7909(); }
}
