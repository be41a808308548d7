/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

/** A byte buffer with the game's VarInt, string and byte-array encodings over a netty buffer. */
public class FriendlyByteBuf {
    /**
     * This stub wraps the netty buffer instead of extending ByteBuf as the game's class does.
     */
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public ByteBuf unwrap() {
        return this.source;
    }

    public int readableBytes() {
        return this.source.readableBytes();
    }

    public byte readByte() {
        return this.source.readByte();
    }

    public int readInt() {
        return this.source.readInt();
    }

    public boolean readBoolean() {
        return this.source.readBoolean();
    }

    public FriendlyByteBuf readBytes(byte[] target) {
        this.source.readBytes(target);
        return this;
    }

    public FriendlyByteBuf writeBytes(byte[] bytes) {
        this.source.writeBytes(bytes);
        return this;
    }

    public FriendlyByteBuf writeByte(int value) {
        this.source.writeByte(value);
        return this;
    }

    public FriendlyByteBuf writeInt(int value) {
        this.source.writeInt(value);
        return this;
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        this.source.writeBoolean(value);
        return this;
    }

    /** Seven bits a byte, low bits first, at most five bytes. */
    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) {
                throw new IllegalArgumentException("VarInt too big");
            }
            byte b = this.source.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            this.source.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        this.source.writeByte(value);
        return this;
    }

    public String readUtf() {
        return this.readUtf(32767);
    }

    /** A VarInt byte length, then UTF-8; longer than maxLength characters is refused. */
    public String readUtf(int maxLength) {
        int bytes = this.readVarInt();
        // Bad input throws IllegalArgumentException or IndexOutOfBoundsException here, whereas the
        // game's reader throws netty's DecoderException.
        if (bytes < 0 || bytes > maxLength * 3) {
            throw new IllegalArgumentException("string of " + bytes + " bytes is longer than allowed " + maxLength * 3);
        }
        if (bytes > this.source.readableBytes()) {
            throw new IndexOutOfBoundsException("string of " + bytes + " bytes past the end of the buffer");
        }
        String value = this.source.toString(this.source.readerIndex(), bytes, StandardCharsets.UTF_8);
        this.source.skipBytes(bytes);
        if (value.length() > maxLength) {
            throw new IllegalArgumentException("string of " + value.length() + " characters is longer than allowed " + maxLength);
        }
        return value;
    }

    public FriendlyByteBuf writeUtf(String value) {
        // No length limit is checked here, whereas the game's writeUtf refuses strings over 32767
        // characters with an EncoderException.
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        this.writeVarInt(bytes.length);
        this.source.writeBytes(bytes);
        return this;
    }

    public byte[] readByteArray() {
        return this.readByteArray(this.source.readableBytes());
    }

    public byte[] readByteArray(int maxLength) {
        int length = this.readVarInt();
        if (length < 0 || length > maxLength) {
            throw new IllegalArgumentException("byte array of " + length + " is longer than allowed " + maxLength);
        }
        byte[] bytes = new byte[length];
        this.source.readBytes(bytes);
        return bytes;
    }

    public FriendlyByteBuf writeByteArray(byte[] bytes) {
        this.writeVarInt(bytes.length);
        this.source.writeBytes(bytes);
        return this;
    }
}
