// Stand-in for Fabric API's ClientLoginNetworking: global login-query receivers by channel.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.fabricmc.fabric.impl.networking.ClientNetworkingImpl;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_635;

public final class ClientLoginNetworking {
    private ClientLoginNetworking() {}

    /** false when the channel already has a receiver. */
    public static boolean registerGlobalReceiver(class_2960 channelName, LoginQueryRequestHandler handler) {
        return ClientNetworkingImpl.LOGIN.putIfAbsent(channelName, handler) == null;
    }

    @FunctionalInterface
    public interface LoginQueryRequestHandler {
        /** callbacksConsumer takes listeners for the reply being sent (netty's ChannelFutureListener in Fabric API). */
        CompletableFuture<class_2540> receive(class_310 client, class_635 handler, class_2540 buf,
                                              Consumer<Runnable> callbacksConsumer);
    }
}
