// The stand-in game's main, started by KnotClient through Knot's class loader: starts the stand-in game with the
// given mods, runs the actions in the order given (each followed by a tick and a printed frame), and ends with a
// disconnect when connected.
package net.fabricmc.loader.impl.standin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import net.minecraft.class_1269;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class GameMain {
    private static final String USAGE = "usage: KnotClient [--gameDir DIR] [--mods a.jar,b.jar] [--size WxH] [--ticks N]"
            + " [--join] [--skill HEX] [--press KEY] [--screen CLASS] [--click X,Y] [--type TEXT] [--handshake] [--attack DIST]"
            + " [--player NAME] [--turn DEGREES] [--wait TICKS]";

    private GameMain() {}

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of("run");
        List<Path> mods = new ArrayList<>();
        int width = 854, height = 480, ticks = 20;
        List<String[]> actions = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            switch (a) {
                case "--gameDir" -> gameDir = Path.of(args[++i]);
                case "--mods" -> { for (String m : args[++i].split(",")) if (!m.isBlank()) mods.add(Path.of(m)); }
                case "--size" -> {
                    String[] wh = args[++i].split("x");
                    width = Integer.parseInt(wh[0]);
                    height = Integer.parseInt(wh[1]);
                }
                case "--ticks" -> ticks = Integer.parseInt(args[++i]);
                case "--join", "--handshake" -> actions.add(new String[]{a});
                case "--skill", "--press", "--screen", "--click", "--type", "--attack", "--player", "--turn", "--wait" ->
                        actions.add(new String[]{a, args[++i]});
                default -> {
                    System.err.println(USAGE);
                    System.exit(2);
                }
            }
        }
        Files.createDirectories(gameDir);
        StandInGame game = StandInGame.start(gameDir, mods, width, height);
        System.out.println("[game] started in " + game.loader.getGameDir() + " with " + game.loader.getAllMods().size()
                + " mods; window " + width + "x" + height + (System.getenv("DISPLAY") != null ? " on X11" : " (headless)"));
        // At the game's pace: 20 ticks a second, a frame after each.
        List<class_332.Drawn> drawn = List.of();
        for (int i = 0; i < ticks; i++) {
            game.tick(1);
            drawn = game.frame();
            Thread.sleep(50);
        }
        print("after " + ticks + " ticks", drawn, game);

        boolean joined = false;
        for (String[] action : actions) {
            String v = action.length > 1 ? action[1] : null;
            switch (action[0]) {
                case "--join" -> { game.join(); joined = true; }
                case "--skill" -> game.receivePlay(class_2960.method_60655("noiseproof", "skills"), HexFormat.of().parseHex(v));
                case "--press" -> game.pressKey(Integer.parseInt(v));
                case "--screen" -> game.openScreen(screen(game, v));
                case "--click" -> {
                    String[] xy = v.split(",");
                    game.click(Double.parseDouble(xy[0]), Double.parseDouble(xy[1]), 0);
                }
                case "--type" -> { for (char c : v.toCharArray()) game.typeChar(c); }
                case "--handshake" -> handshake(game);
                case "--attack" -> {
                    class_1269 result = game.attack(Double.parseDouble(v));
                    System.out.println("[game] attack at " + v + " blocks: " + result);
                }
                case "--player" -> game.addPlayer(v);
                case "--wait" -> {
                    for (int t = 0; t < Integer.parseInt(v); t++) {
                        game.tick(1);
                        game.frame();
                        Thread.sleep(50);
                    }
                }
                case "--turn" -> game.client.field_1724.method_36456(game.client.field_1724.method_36454() + Float.parseFloat(v));
                default -> throw new IllegalStateException(action[0]);
            }
            game.tick(1);
            print(String.join(" ", action), game.frame(), game);
            if (action[0].equals("--press")) {
                game.releaseKey(Integer.parseInt(v));
                game.tick(1);
            }
        }
        if (joined && game.client.method_1562() != null) {
            System.out.println("[game] disconnecting");
            game.disconnect();
            game.tick(1);
        }
        game.stop();
        System.out.println("[game] stopped");
        System.exit(0);
    }

    private static class_437 screen(StandInGame game, String className) throws Exception {
        Class<?> c = Class.forName(className, true, game.loader.getClassLoader());
        try {
            return (class_437) c.getConstructor(class_437.class).newInstance((Object) null);
        } catch (NoSuchMethodException e) {
            try {
                return (class_437) c.getConstructor(boolean.class).newInstance(true);
            } catch (NoSuchMethodException e2) {
                return (class_437) c.getConstructor().newInstance();
            }
        }
    }

    /** A noiseauth:handshake login query with a random 32-byte nonce; prints the reply's parts as the mod writes them. */
    private static void handshake(StandInGame game) throws Exception {
        byte[] nonce = new byte[32];
        new SecureRandom().nextBytes(nonce);
        byte[] reply = game.loginQuery(class_2960.method_60655("noiseauth", "handshake"), nonce);
        HexFormat hex = HexFormat.of();
        System.out.println("[handshake] nonce " + hex.formatHex(nonce));
        if (reply == null) { System.out.println("[handshake] no receiver on noiseauth:handshake"); return; }
        System.out.println("[handshake] reply " + reply.length + " bytes");
        if (reply.length == 0) return;
        try {
            class_2540 buf = new class_2540().method_52983(reply);
            byte[] loginTag = new byte[32];
            buf.method_52979(loginTag);
            int attLength = buf.method_10816();
            byte[] att = new byte[attLength];
            buf.method_52979(att);
            byte[] attestTag = new byte[buf.readableBytes()];
            buf.method_52979(attestTag);
            System.out.println("[handshake] login tag (32 bytes) " + hex.formatHex(loginTag));
            System.out.println("[handshake] attestation length " + attLength + " (VarInt), attestation " + hex.formatHex(att));
            System.out.println("[handshake] attest tag (" + attestTag.length + " bytes) " + hex.formatHex(attestTag));
        } catch (IndexOutOfBoundsException e) {
            System.out.println("[handshake] reply does not split into tag, length, attestation, tag: " + e.getMessage());
        }
    }

    private static void print(String label, List<class_332.Drawn> drawn, StandInGame game) {
        int fills = 0, textures = 0, items = 0, entities = 0;
        List<String> texts = new ArrayList<>();
        for (class_332.Drawn d : drawn) {
            switch (d.kind()) {
                case "text" -> texts.add("  (" + d.x1() + "," + d.y1() + ") " + d.what());
                case "texture" -> textures++;
                case "item" -> items++;
                case "entity" -> entities++;
                default -> fills++;
            }
        }
        System.out.println("[frame] " + label + ": " + texts.size() + " texts, " + fills + " fills, " + textures
                + " textures, " + items + " items, " + entities + " entities");
        texts.forEach(System.out::println);
        game.client.field_1769.drawn.forEach(line -> System.out.println("  [world] " + line));
    }
}
