/*
 * Encodes ints as little-endian 7-bit groups, where the high bit of each byte flags that more
 * follow, and maps signed values through ZigZag so small negatives stay short. The writers and
 * Reader share this layout, and Reader keeps a cursor that callers can also move by hand across
 * raw bytes.
 */
package com.zalmeren.voxelmap.persistent.columns;

import java.io.ByteArrayOutputStream;

/** VarInt 7-bit groups with ZigZag signing. */
public final class VarInt {
    private VarInt() {}

    public static void write(ByteArrayOutputStream out, int value) {
        // The unsigned shift treats negatives as 32-bit unsigned, so they take five bytes; 300 is
        // written as 0xAC 0x02.
        while ((value & -128) != 0) {
            out.write(value & 127 | 128);
            value >>>= 7;
        }
        out.write(value);
    }

    static int write(byte[] out, int pos, int value) {
        while ((value & -128) != 0) {
            out[pos++] = (byte) (value & 127 | 128);
            value >>>= 7;
        }
        out[pos++] = (byte) value;
        return pos;
    }

    public static void writeSigned(ByteArrayOutputStream out, int value) {
        // ZigZag maps 0, -1, 1, -64 to 0, 1, 2, 127.
        write(out, value << 1 ^ value >> 31);
    }

    public static final class Reader {
        private final byte[] data;
        private int pos;

        public Reader(byte[] data, int pos) {
            this.data = data;
            this.pos = pos;
        }

        public int pos() {
            return this.pos;
        }

        public void skip(int count) {
            this.pos += count;
        }

        public int readByte() {
            return this.data[this.pos++] & 0xFF;
        }

        public int read() {
            int value = 0;
            // Five groups cover all 32 bits; if the fifth byte still has its continuation flag
            // set, reading throws.
            for (int shift = 0; shift < 35; shift += 7) {
                int b = this.data[this.pos++];
                value |= (b & 127) << shift;
                if ((b & 128) == 0) return value;
            }
            throw new IllegalArgumentException("VarInt too long");
        }

        public int readSigned() {
            int raw = read();
            // Reverses ZigZag: raw 127 gives 63 ^ -1 = -64.
            return raw >>> 1 ^ -(raw & 1);
        }
    }
}
