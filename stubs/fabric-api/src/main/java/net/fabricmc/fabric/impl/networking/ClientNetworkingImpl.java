// Stand-in for Fabric API's client networking registries: the global receivers the game calls.
package net.fabricmc.fabric.impl.networking;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientLoginNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2960;

public final class ClientNetworkingImpl {
    private ClientNetworkingImpl() {}

    public static final Map<class_2960, ClientLoginNetworking.LoginQueryRequestHandler> LOGIN = new ConcurrentHashMap<>();
    public static final Map<class_2960, ClientPlayNetworking.PlayPayloadHandler<?>> PLAY = new ConcurrentHashMap<>();
}
