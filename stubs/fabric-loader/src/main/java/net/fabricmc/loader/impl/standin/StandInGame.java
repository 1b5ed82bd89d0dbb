// Stand-in game driver: does the game's part for the mod (and what Fabric API's hooks do in the game): loads the
// mods, calls their entrypoints, fires the events, ticks, draws the world, HUD and screens, and feeds input, login
// queries, play payloads and attacks. Used in-process by the mod's tests and, with the mods' mixins, by KnotClient.
package net.fabricmc.loader.impl.standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import com.mojang.authlib.GameProfile;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.platform.unix.X11;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientLoginNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityFeatureRendererRegistrationCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.impl.networking.ClientNetworkingImpl;
import net.fabricmc.fabric.impl.networking.PayloadTypeRegistryImpl;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.fabricmc.loader.impl.launch.knot.KnotClassLoader;
import net.minecraft.class_1007;
import net.minecraft.class_10039;
import net.minecraft.class_10055;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1299;
import net.minecraft.class_2535;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_355;
import net.minecraft.class_3887;
import net.minecraft.class_437;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_5617;
import net.minecraft.class_634;
import net.minecraft.class_635;
import net.minecraft.class_638;
import net.minecraft.class_742;
import net.minecraft.class_746;
import net.minecraft.class_8685;
import net.minecraft.class_8710;
import net.minecraft.class_916;
import net.minecraft.class_918;
import net.minecraft.class_9334;
import net.minecraft.class_9129;
import net.minecraft.class_9139;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWNativeX11;

public final class StandInGame {
    /** The client; also class_310.method_1551(). */
    public final class_310 client;
    /** The loader; also FabricLoader.getInstance(). */
    public final FabricLoaderImpl loader;
    /** The player renderers the game built (wide, slim), with the features the mods added. */
    public final List<class_1007> playerRenderers;
    private final class_355 playerListHud;
    private final class_916 itemEntityRenderer = new class_916();
    private final long window;
    private final boolean x11;
    private final Set<Integer> held = new HashSet<>();
    private long x11Time;
    private final PacketSender sender = payload ->
            System.out.println("[game] payload to the server: " + payload.method_56479().comp_2242());

    private StandInGame(Path gameDir, List<Path> modJars, int width, int height) throws IOException {
        loader = FabricLoaderImpl.load(gameDir, modJars);
        Thread.currentThread().setContextClassLoader(loader.getClassLoader());
        client = new class_310(loader.getGameDir(), width, height);
        window = client.method_22683().method_4490();
        x11 = GLFW.glfwGetPlatform() == GLFW.GLFW_PLATFORM_X11;
        playerListHud = new class_355(client);

        String name = System.getProperty("noiseproof.user", "Player");
        class_638 world = new class_638(client);
        class_746 player = new class_746(world, new GameProfile(offlineUuid(name), name));
        player.method_5814(0.5, 64.0, 0.5);
        world.method_18456().add(player);
        client.field_1687 = world;
        client.field_1724 = player;

        for (ModInitializer m : loader.getEntrypoints("main", ModInitializer.class)) m.onInitialize();
        for (ClientModInitializer m : loader.getEntrypoints("client", ClientModInitializer.class)) m.onInitializeClient();
        client.field_1690.method_1636();

        playerRenderers = List.of(new class_1007(new class_5617.class_5618(), false), new class_1007(new class_5617.class_5618(), true));
        for (class_1007 r : playerRenderers) {
            LivingEntityFeatureRendererRegistrationCallback.EVENT.invoker().registerRenderers(class_1299.field_6097, r,
                    new LivingEntityFeatureRendererRegistrationCallback.RegistrationHelper() {
                        @SuppressWarnings({"unchecked", "rawtypes"})
                        @Override public void register(class_3887 feature) { r.method_4046(feature); }
                    }, new class_5617.class_5618());
        }
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(client);
    }

    /** Starts the game in gameDir (854x480) with the mods on the class path and the given jars. */
    public static StandInGame start(Path gameDir, List<Path> modJars) throws IOException {
        return start(gameDir, modJars, 854, 480);
    }

    public static StandInGame start(Path gameDir, List<Path> modJars, int width, int height) throws IOException {
        return new StandInGame(gameDir, modJars, width, height);
    }

    /** n game ticks: window events, queued tasks, START tick, the client's tick, END tick. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            GLFW.glfwPollEvents();
            client.method_5383();
            ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(client);
            client.method_1574();
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        }
    }

    /** One frame: the world, the tab list while its key is held, the HUD (unless hidden), then the open screen; what
     * was drawn (the world pass's lines are in client.field_1769.drawn). The world pass needs the mods' mixins (the
     * cosmetic layer reads what a mixin adds to the render state), so it runs only when KnotClient started the game. */
    public List<class_332.Drawn> frame() {
        client.field_1769.drawn.clear();
        client.method_1523(true);
        class_332 context = new class_332(client);
        if (client.field_1687 != null && StandInGame.class.getClassLoader() instanceof KnotClassLoader) renderWorld();
        if (client.field_1687 != null && !client.field_1690.field_1842) {
            if (client.field_1690.field_1907.method_1434())
                playerListHud.method_1919(context, context.method_51421(), null, null);
            HudRenderCallback.EVENT.invoker().onHudRender(context, client.method_61966());
        }
        if (client.field_1755 != null)
            client.field_1755.method_25394(context, (int) client.field_1729.method_1603(), (int) client.field_1729.method_1604(),
                    client.method_61966().method_60637(false));
        context.method_51452();
        return context.drawn;
    }

    /** The world pass: the target block's outline, the players (the local one only outside first person) through
     * their renderer and its features, a dropped item lying beside the spawn point, the time of day. */
    private void renderWorld() {
        List<String> drawn = client.field_1769.drawn;
        client.field_1769.method_62210(new class_4184(), null, new class_4587(), false);
        for (class_742 p : client.field_1687.method_18456()) {
            if (p == client.field_1724 && client.field_1690.method_31044().method_31034()) continue;
            class_1007 renderer = playerRenderers.get(p.method_52814().comp_1629() == class_8685.class_7920.field_41122 ? 1 : 0);
            class_10055 state = new class_10055();
            renderer.method_62355(p, state, 1.0F);
            drawn.add("player " + p.method_7334().getName() + (state.field_53532 ? " cape " + state.field_53520.comp_1627() : " no cape"));
            List<class_918.Rendered> items = client.method_1480().rendered;
            int before = items.size();
            renderer.method_4054(state, new class_4587(), null, 0xF000F0);
            for (class_918.Rendered r : items.subList(before, items.size()))
                drawn.add("  item " + r.stack().method_57824(class_9334.field_54199));
        }
        itemEntityRenderer.method_3996(new class_10039(), new class_4587(), null, 0xF000F0);
        drawn.add("time of day " + client.field_1687.method_8401().method_217());
    }

    public void openScreen(class_437 screen) { client.method_1507(screen); }

    /** Presses a key (GLFW code): on X11 a real key event sent to the window, else straight to the keyboard handler. */
    public void pressKey(int key) { key(key, true); }
    public void releaseKey(int key) { key(key, false); }

    private void key(int key, boolean press) {
        if (press) held.add(key); else held.remove(key);
        int scancode = GLFW.glfwGetKeyScancode(key);
        if (x11 && scancode > 0) {
            sendX11Key(scancode, press);
            GLFW.glfwPollEvents();
        } else {
            client.field_1774.method_1466(window, key, scancode, press ? GLFW.GLFW_PRESS : GLFW.GLFW_RELEASE, mods());
        }
    }

    private void sendX11Key(int keycode, boolean press) {
        X11 x = X11.INSTANCE;
        X11.Display display = new X11.Display();
        display.setPointer(new Pointer(GLFWNativeX11.glfwGetX11Display()));
        X11.Window w = new X11.Window(GLFWNativeX11.glfwGetX11Window(window));
        X11.XEvent event = new X11.XEvent();
        X11.XKeyEvent k = event.xkey;
        k.type = press ? X11.KeyPress : X11.KeyRelease;
        k.display = display;
        k.window = w;
        k.root = x.XDefaultRootWindow(display);
        k.subwindow = X11.Window.None;
        k.time = new NativeLong(++x11Time);
        k.x = k.y = k.x_root = k.y_root = 1;
        int state = 0;
        if (held.contains(GLFW.GLFW_KEY_LEFT_SHIFT) || held.contains(GLFW.GLFW_KEY_RIGHT_SHIFT)) state |= X11.ShiftMask;
        if (held.contains(GLFW.GLFW_KEY_LEFT_CONTROL) || held.contains(GLFW.GLFW_KEY_RIGHT_CONTROL)) state |= X11.ControlMask;
        if (held.contains(GLFW.GLFW_KEY_LEFT_ALT) || held.contains(GLFW.GLFW_KEY_RIGHT_ALT)) state |= X11.Mod1Mask;
        k.state = state;
        k.keycode = keycode;
        k.same_screen = 1;
        event.setType(X11.XKeyEvent.class);
        x.XSendEvent(display, w, 1, new NativeLong(press ? X11.KeyPressMask : X11.KeyReleaseMask), event);
        x.XSync(display, false);
    }

    private int mods() {
        int m = 0;
        if (held.contains(GLFW.GLFW_KEY_LEFT_SHIFT) || held.contains(GLFW.GLFW_KEY_RIGHT_SHIFT)) m |= GLFW.GLFW_MOD_SHIFT;
        if (held.contains(GLFW.GLFW_KEY_LEFT_CONTROL) || held.contains(GLFW.GLFW_KEY_RIGHT_CONTROL)) m |= GLFW.GLFW_MOD_CONTROL;
        if (held.contains(GLFW.GLFW_KEY_LEFT_ALT) || held.contains(GLFW.GLFW_KEY_RIGHT_ALT)) m |= GLFW.GLFW_MOD_ALT;
        return m;
    }

    /** Types one character (to the open screen). */
    public void typeChar(char c) { client.field_1774.method_1457(window, c, mods()); }

    public void moveMouse(double x, double y) { client.field_1729.method_1600(window, x, y); }
    public void mouseDown(double x, double y, int button) {
        moveMouse(x, y);
        client.field_1729.method_1601(window, button, GLFW.GLFW_PRESS, mods());
    }
    public void mouseUp(double x, double y, int button) {
        moveMouse(x, y);
        client.field_1729.method_1601(window, button, GLFW.GLFW_RELEASE, mods());
    }
    public void click(double x, double y, int button) { mouseDown(x, y, button); mouseUp(x, y, button); }
    /** Presses at (x, y), moves by (dx, dy) with the button held, releases. */
    public void drag(double x, double y, int button, double dx, double dy) {
        mouseDown(x, y, button);
        moveMouse(x + dx, y + dy);
        mouseUp(x + dx, y + dy, button);
    }
    public void scroll(double x, double y, double horizontal, double vertical) {
        moveMouse(x, y);
        client.field_1729.method_1598(window, horizontal, vertical);
    }

    /** Connects to a server: the network handler, then JOIN. */
    public class_634 join() {
        class_634[] handler = new class_634[1];
        handler[0] = new class_634(client, new class_2535(reason -> lost(handler[0], reason)));
        client.field_1724.field_3944 = handler[0];
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(handler[0], sender, client);
        return handler[0];
    }

    /** Disconnects from the server (DISCONNECT, then the game leaves the world at the next tick). */
    public void disconnect() {
        class_634 handler = client.method_1562();
        if (handler != null) handler.method_48296().method_10747(class_2561.method_43470("Disconnected"));
    }

    private void lost(class_634 handler, class_2561 reason) {
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(handler, client);
        if (client.field_1724 != null && client.field_1724.field_3944 == handler) client.field_1724.field_3944 = null;
        handler.onDisconnected(reason);
    }

    /** The client is stopping: CLIENT_STOPPING, then the window closes. */
    public void stop() {
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(client);
        client.method_22683().close();
    }

    /** A login query from the server; the reply's bytes, or null when no receiver answers. */
    public byte[] loginQuery(class_2960 channel, byte[] payload) throws Exception {
        ClientLoginNetworking.LoginQueryRequestHandler receiver = ClientNetworkingImpl.LOGIN.get(channel);
        if (receiver == null) return null;
        class_2540 buf = new class_2540().method_52983(payload);
        CompletableFuture<class_2540> reply = receiver.receive(client, new class_635(), buf, listener -> {});
        class_2540 out = reply.get(10, TimeUnit.SECONDS);
        if (out == null) return null;
        byte[] bytes = new byte[out.readableBytes()];
        out.method_52979(bytes);
        return bytes;
    }

    /** A play payload from the server: encoded and decoded with its registered codec, then to its receiver. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void receivePlay(class_8710 payload) {
        class_2960 id = payload.method_56479().comp_2242();
        class_9129 buf = new class_9129();
        ((class_9139) codec(id)).encode(buf, payload);
        deliver(id, buf);
    }

    /** Play payload bytes from the server on a channel, decoded by the codec registered for it. */
    public void receivePlay(class_2960 channel, byte[] bytes) {
        class_9129 buf = new class_9129();
        buf.method_52983(bytes);
        deliver(channel, buf);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void deliver(class_2960 id, class_9129 buf) {
        if (client.method_1562() == null) throw new IllegalStateException("Not connected to a server");
        class_8710 payload = (class_8710) codec(id).decode(buf);
        ClientPlayNetworking.PlayPayloadHandler handler = ClientNetworkingImpl.PLAY.get(id);
        if (handler == null) {
            System.out.println("[game] no receiver for " + id);
            return;
        }
        handler.receive(payload, new ClientPlayNetworking.Context() {
            @Override public class_310 client() { return client; }
            @Override public class_746 player() { return client.field_1724; }
            @Override public PacketSender responseSender() { return sender; }
        });
    }

    private class_9139<? super class_9129, ? extends class_8710> codec(class_2960 id) {
        class_8710.class_9155<? super class_9129, ? extends class_8710> type = PayloadTypeRegistryImpl.PLAY_S2C.get(id);
        if (type == null) throw new IllegalArgumentException("No play payload type registered for " + id);
        return type.codec();
    }

    /** The local player hits another player standing `distance` blocks in front: Fabric's AttackEntityCallback, then,
     * unless it fails, the hit as the server answers it. */
    public class_1269 attack(double distance) {
        class_746 me = client.field_1724;
        class_742 target = client.field_1687.method_18456().stream()
                .filter(p -> p.method_7334().getName().equals("Target")).findFirst().orElseGet(() -> addPlayer("Target"));
        double yaw = Math.toRadians(me.method_36454());
        target.method_5814(me.method_23317() - Math.sin(yaw) * distance, me.method_23318(), me.method_23321() + Math.cos(yaw) * distance);
        class_1269 result = AttackEntityCallback.EVENT.invoker().interact(me, client.field_1687, class_1268.field_5808, target, null);
        if (result != class_1269.field_5814) target.field_6235 = 10; // the server's hit: the hurt animation starts
        return result;
    }

    /** Another player in the world (and the tab list), two blocks from the local player. */
    public class_742 addPlayer(String name) {
        class_742 p = new class_742(client.field_1687, new GameProfile(offlineUuid(name), name));
        class_746 me = client.field_1724;
        p.method_5814(me.method_23317() + 2.0, me.method_23318(), me.method_23321());
        client.field_1687.method_18456().add(p);
        return p;
    }

    private static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }
}
