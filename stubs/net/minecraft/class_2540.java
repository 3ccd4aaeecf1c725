// Stand-in for the game (Minecraft 1.21.1, intermediary names): PacketByteBuf, here a plain byte
// buffer with a read position.
package net.minecraft;

import java.util.Arrays;

public class class_2540 {
    private byte[] bytes;
    private int writerIndex;
    private int readerIndex;

    public class_2540() { this(new byte[0]); }

    /**
     * The game's PacketByteBuf has no byte-array constructor, only one that wraps a Netty ByteBuf.
     */
    public class_2540(byte[] content) {
        this.bytes = content.clone();
        this.writerIndex = content.length;
    }

    public int readableBytes() { return writerIndex - readerIndex; }

    public class_2540 method_52983(byte[] src) {
        if (writerIndex + src.length > bytes.length) bytes = Arrays.copyOf(bytes, writerIndex + src.length);
        System.arraycopy(src, 0, bytes, writerIndex, src.length);
        writerIndex += src.length;
        return this;
    }

    public class_2540 method_52979(byte[] dst) {
        if (dst.length > readableBytes()) throw new IndexOutOfBoundsException("not enough readable bytes");
        System.arraycopy(bytes, readerIndex, dst, 0, dst.length);
        readerIndex += dst.length;
        return this;
    }

    /** Every byte written so far. */
    public byte[] toByteArray() { return Arrays.copyOf(bytes, writerIndex); }
}
