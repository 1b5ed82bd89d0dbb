// Stand-in for Fabric API's PayloadTypeRegistryImpl: the codecs by payload id.
package net.fabricmc.fabric.impl.networking;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class PayloadTypeRegistryImpl<B extends class_2540> implements PayloadTypeRegistry<B> {
    /**
     * Only the play-phase registries exist in this stub, while Fabric API also keeps
     * configuration-phase ones for both directions.
     */
    public static final PayloadTypeRegistryImpl<class_9129> PLAY_S2C = new PayloadTypeRegistryImpl<>("play", "S2C");
    public static final PayloadTypeRegistryImpl<class_9129> PLAY_C2S = new PayloadTypeRegistryImpl<>("play", "C2S");

    private final Map<class_2960, class_8710.class_9155<? super B, ? extends class_8710>> types = new ConcurrentHashMap<>();
    private final String phase, side;

    private PayloadTypeRegistryImpl(String phase, String side) { this.phase = phase; this.side = side; }

    @Override
    public <T extends class_8710> class_8710.class_9155<? super B, T> register(class_8710.class_9154<T> id, class_9139<? super B, T> codec) {
        class_8710.class_9155<? super B, T> type = new class_8710.class_9155<>(id, codec);
        if (types.putIfAbsent(id.comp_2242(), type) != null)
            throw new IllegalArgumentException("Packet type " + id.comp_2242() + " is already registered for " + phase + " " + side + "!");
        return type;
    }

    public class_8710.class_9155<? super B, ? extends class_8710> get(class_2960 id) { return types.get(id); }
}
