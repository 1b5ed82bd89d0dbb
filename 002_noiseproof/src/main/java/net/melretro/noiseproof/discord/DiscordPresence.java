/*
 * Shows the player as in game in the local Discord client over its IPC channel. start launches one
 * daemon thread. That thread tries slots 0 to 9 in turn: it sends a handshake, waits for a reply,
 * sends SET_ACTIVITY with the process id and start time, and stores the channel in the shared
 * static field. close clears the started flag, sends a close frame and drops the channel. Both
 * methods lock on the class, and connect checks started again under that lock, so a close that
 * lands mid-connect makes the thread close its own channel; if every slot fails, nothing happens.
 */
package net.melretro.noiseproof.discord;

import java.io.RandomAccessFile;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ByteChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

/**
 * Discord zengin durum bildirimi: yerel Discord istemcisine IPC soketi (Windows'ta adlandırılmış
 * boru) üzerinden bağlanır. Discord çalışmıyorsa sessiz kalır.
 */
public final class DiscordPresence {
    /** MelreTro'nun Discord uygulama kimliği (yer tutucu: gerçeği Discord'un geliştirici portalındadır). */
    private static final String APP_ID = "1290000000000000000";
    /**
     * Opcodes written as the first int of each frame header.
     */
    private static final int HANDSHAKE = 0, FRAME = 1, CLOSE = 2;

    /**
     * Set only by connect after a full exchange and cleared by close, always under the class lock.
     */
    private static ByteChannel channel;
    /**
     * True from start until close; it blocks repeat starts and tells connect whether to keep its
     * channel.
     */
    private static boolean started;

    private DiscordPresence() {}

    /** Arka planda bağlanır ve "oyunda" durumunu gönderir; bir kez çalışır. */
    public static synchronized void start() {
        if (started) return;
        started = true;
        Thread t = new Thread(DiscordPresence::connect, "nc-discord");
        // A daemon thread, so a pending connect never keeps the JVM running.
        t.setDaemon(true);
        t.start();
    }

    private static void connect() {
        // Discord listens on the first free of discord-ipc-0..9.
        for (int i = 0; i < 10; i++) {
            ByteChannel ch = null;
            try {
                ch = open(i);
                send(ch, HANDSHAKE, "{\"v\":1,\"client_id\":\"" + APP_ID + "\"}");
                // The reply's content is ignored; read throws on a CLOSE opcode or end of stream,
                // which moves on to the next slot.
                read(ch); // READY
                // The start time is in seconds (millis / 1000), and each request gets a fresh
                // random nonce.
                send(ch, FRAME, "{\"cmd\":\"SET_ACTIVITY\",\"args\":{\"pid\":" + ProcessHandle.current().pid()
                        + ",\"activity\":{\"details\":\"MelreTro\",\"state\":\"Oyunda\",\"timestamps\":{\"start\":"
                        + System.currentTimeMillis() / 1000 + "},\"assets\":{\"large_image\":\"melretro\","
                        + "\"large_text\":\"MelreTro\"}}},\"nonce\":\"" + UUID.randomUUID() + "\"}");
                read(ch);
                synchronized (DiscordPresence.class) {
                    // close() may have run while connecting.
                    if (!started) { ch.close(); return; }
                    channel = ch;
                }
                return;
            } catch (Exception e) {
                // Errors on close are ignored so the loop can try the next slot.
                try { if (ch != null) ch.close(); } catch (Exception ignored) {}
            }
        }
    }

    /** Bağlantıyı kapatır (durum Discord'dan kalkar). */
    public static synchronized void close() {
        // started is cleared first so that a connect still in progress discards its channel.
        started = false;
        if (channel == null) return;
        try {
            send(channel, CLOSE, "{}");
            channel.close();
        } catch (Exception ignored) {}
        channel = null;
    }

    private static ByteChannel open(int index) throws Exception {
        String name = "discord-ipc-" + index;
        // The "" default avoids a null os.name; on Windows the named pipe \\.\pipe\discord-ipc-N
        // is opened as a read-write file.
        if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows")) {
            return new RandomAccessFile("\\\\.\\pipe\\" + name, "rw").getChannel();
        }
        String dir = null;
        // The first variable that is set wins, because dir is filled only while it is still null.
        for (String env : new String[]{"XDG_RUNTIME_DIR", "TMPDIR", "TMP", "TEMP"}) {
            if (dir == null && System.getenv(env) != null) dir = System.getenv(env);
        }
        // For example, with only TMPDIR set to /tmp/r and index 0, the socket path is
        // /tmp/r/discord-ipc-0; with none set, /tmp is used.
        return SocketChannel.open(UnixDomainSocketAddress.of((dir == null ? "/tmp" : dir) + "/" + name));
    }

    /** Çerçeve: küçük sonlu işlem kodu, uzunluk, JSON. */
    private static void send(ByteChannel ch, int op, String json) throws Exception {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        // An 8-byte header of two little-endian ints, opcode and body length in UTF-8 bytes, then
        // the body; sending "{}" writes 10 bytes.
        ByteBuffer buf = ByteBuffer.allocate(8 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(op).putInt(body.length).put(body).flip();
        while (buf.hasRemaining()) ch.write(buf);
    }

    private static String read(ByteChannel ch) throws Exception {
        ByteBuffer head = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        fill(ch, head);
        head.flip();
        int op = head.getInt();
        // The body buffer is sized from the length in the header.
        ByteBuffer body = ByteBuffer.allocate(head.getInt());
        fill(ch, body);
        // The whole frame is consumed before a CLOSE opcode is turned into an exception.
        if (op == CLOSE) throw new IllegalStateException("Discord bağlantıyı kapattı");
        return new String(body.array(), StandardCharsets.UTF_8);
    }

    /**
     * Reads until the buffer is full; a -1 from read means the peer closed, reported as
     * EOFException.
     */
    private static void fill(ByteChannel ch, ByteBuffer buf) throws Exception {
        while (buf.hasRemaining()) if (ch.read(buf) < 0) throw new java.io.EOFException();
    }
}
