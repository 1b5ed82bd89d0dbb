// Stand-in for the Discord client's rich-presence IPC socket: listens on <dir>/discord-ipc-0 and prints every frame.
// Run: java stubs/discord/DiscordIpcListener.java [dir]   (dir defaults to $XDG_RUNTIME_DIR, else /tmp)

import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class DiscordIpcListener {
    public static void main(String[] args) throws Exception {
        String dir = args.length > 0 ? args[0]
                : System.getenv("XDG_RUNTIME_DIR") != null ? System.getenv("XDG_RUNTIME_DIR") : "/tmp";
        Path socket = Path.of(dir, "discord-ipc-0");
        Files.deleteIfExists(socket);
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(UnixDomainSocketAddress.of(socket));
            System.out.println("discord ipc stand-in on " + socket);
            while (true) {
                try (SocketChannel ch = server.accept()) {
                    while (true) {
                        ByteBuffer head = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
                        if (!fill(ch, head)) break;
                        head.flip();
                        // The stub never checks the handshake's client_id, unlike the Discord
                        // client, which closes the connection when it does not know that id.
                        int op = head.getInt();
                        ByteBuffer body = ByteBuffer.allocate(head.getInt());
                        if (!fill(ch, body)) break;
                        String json = new String(body.array(), StandardCharsets.UTF_8);
                        System.out.println("frame op=" + op + " " + json);
                        // Frames are never acted on here, whereas the Discord client applies a
                        // command such as SET_ACTIVITY and answers with its result.
                        if (op == 2) break;
                        // The handshake is answered with READY, a command with its own echo.
                        send(ch, 1, op == 0
                                ? "{\"cmd\":\"DISPATCH\",\"evt\":\"READY\",\"data\":{\"v\":1,\"user\":{\"username\":\"standin\"}}}"
                                : json.replaceFirst("^\\{", "{\"evt\":null,"));
                    }
                }
                System.out.println("connection closed");
            }
        }
    }

    private static boolean fill(SocketChannel ch, ByteBuffer buf) throws Exception {
        while (buf.hasRemaining()) if (ch.read(buf) < 0) return false;
        return true;
    }

    private static void send(SocketChannel ch, int op, String json) throws Exception {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buf = ByteBuffer.allocate(8 + b.length).order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(op).putInt(b.length).put(b).flip();
        while (buf.hasRemaining()) ch.write(buf);
    }
}
