// Stand-in for Minecraft 1.21.4's PacketByteBuf (intermediary class_2540): a growable big-endian byte buffer with
// the reads and writes the mod and the stand-in game use (netty's ByteBuf names where the game keeps them).
package net.minecraft;

import java.util.Arrays;

/**
 * Keeps its own byte array that grows when full, rather than wrapping a netty ByteBuf as the
 * game's class does, and has only the reads and writes shown.
 */
public class class_2540 {
    private byte[] data = new byte[64];
    private int readerIndex, writerIndex;

    public int readableBytes() { return writerIndex - readerIndex; }
    public int readerIndex() { return readerIndex; }
    public int writerIndex() { return writerIndex; }

    public byte readByte() { need(1); return data[readerIndex++]; }
    public short readShort() { need(2); return (short) ((data[readerIndex++] & 0xFF) << 8 | data[readerIndex++] & 0xFF); }
    public int readInt() { return (readShort() & 0xFFFF) << 16 | readShort() & 0xFFFF; }

    /** readBytes(byte[]) */
    public class_2540 method_52979(byte[] dst) {
        need(dst.length);
        System.arraycopy(data, readerIndex, dst, 0, dst.length);
        readerIndex += dst.length;
        return this;
    }
    /** writeBytes(byte[]) */
    public class_2540 method_52983(byte[] src) {
        room(src.length);
        System.arraycopy(src, 0, data, writerIndex, src.length);
        writerIndex += src.length;
        return this;
    }
    /** writeByte */
    public class_2540 method_52997(int v) { room(1); data[writerIndex++] = (byte) v; return this; }
    /** writeShort */
    public class_2540 method_52998(int v) { return method_52997(v >> 8).method_52997(v); }
    /** writeInt */
    public class_2540 method_53002(int v) { return method_52998(v >> 16).method_52998(v); }
    /** writeVarInt */
    public class_2540 method_10804(int v) {
        while ((v & ~0x7F) != 0) { method_52997(v & 0x7F | 0x80); v >>>= 7; }
        return method_52997(v);
    }
    /** readVarInt */
    public int method_10816() {
        int value = 0, shift = 0;
        byte b;
        do {
            b = readByte();
            value |= (b & 0x7F) << shift;
            shift += 7;
            if (shift > 35) throw new RuntimeException("VarInt too big");
        } while ((b & 0x80) != 0);
        return value;
    }

    private void need(int n) {
        if (readableBytes() < n)
            throw new IndexOutOfBoundsException("readerIndex(" + readerIndex + ") + length(" + n + ") exceeds writerIndex(" + writerIndex + ")");
    }
    private void room(int n) {
        if (writerIndex + n > data.length) data = Arrays.copyOf(data, Math.max(data.length * 2, writerIndex + n));
    }
}
