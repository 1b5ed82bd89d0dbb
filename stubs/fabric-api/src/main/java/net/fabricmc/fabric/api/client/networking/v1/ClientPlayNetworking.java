// Stand-in for Fabric API's ClientPlayNetworking: global play-payload receivers by payload id.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.impl.networking.ClientNetworkingImpl;
import net.fabricmc.fabric.impl.networking.PayloadTypeRegistryImpl;
import net.minecraft.class_310;
import net.minecraft.class_746;
import net.minecraft.class_8710;

/**
 * Only global registration exists here; Fabric API also offers send, canSend,
 * unregisterGlobalReceiver and per-connection registerReceiver, which this stub lacks.
 */
public final class ClientPlayNetworking {
    private ClientPlayNetworking() {}

    /** The payload type must have been registered with PayloadTypeRegistry.playS2C() first, as Fabric API checks. */
    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        if (PayloadTypeRegistryImpl.PLAY_S2C.get(type.comp_2242()) == null)
            throw new IllegalArgumentException("Cannot register handler as no payload type has been registered with name \""
                    + type.comp_2242() + "\" for S2C");
        return ClientNetworkingImpl.PLAY.putIfAbsent(type.comp_2242(), handler) == null;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public interface Context {
        class_310 client();
        class_746 player();
        PacketSender responseSender();
    }
}
