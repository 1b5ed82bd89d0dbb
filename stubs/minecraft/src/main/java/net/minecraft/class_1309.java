// Stand-in for Minecraft 1.21.4's LivingEntity (intermediary class_1309): body/head yaw, hurt time, equipment.
package net.minecraft;

import java.util.EnumMap;
import java.util.Map;

public abstract class class_1309 extends class_1297 {
    public float field_6283; // bodyYaw
    public float field_6220; // lastBodyYaw
    public float field_6241; // headYaw
    public float field_6259; // lastHeadYaw
    public int field_6235;   // hurtTime
    private final Map<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);

    protected class_1309(class_1299<?> type, class_1937 world) { super(type, world); }

    /** getEquippedStack */
    public class_1799 method_6118(class_1304 slot) { return equipment.getOrDefault(slot, class_1799.field_8037); }
    /** equipStack */
    public void method_5673(class_1304 slot, class_1799 stack) { equipment.put(slot, stack); }
    /** getScale */
    public float method_55693() { return 1.0F; }
}
