/*
 * Implements an adaptive binary arithmetic coder in which one instance either writes to a byte
 * stream or reads from an array, depending on which factory created it. bit is the only primitive,
 * and tree and gamma build multi-bit values out of it. Encoder and decoder stay in step only if
 * they make the same calls in the same order with the same probability arrays and indices. An
 * encoder must call finish to flush its pending bytes, and a decoder reads five priming bytes when
 * it is created.
 */
package com.zalmeren.voxelmap.persistent.columns;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Adaptive binary range coder: every coded symbol is decomposed into
 * {@link #bit} calls against 12-bit probabilities that adapt to the stream.
 */
final class RangeCoder {

    private static final int PROBABILITY_BITS = 12;
    private static final int ONE = 1 << PROBABILITY_BITS;
    /**
     * Each coded bit moves its probability 1/32 of the way toward the value just seen.
     */
    private static final int ADAPT_SHIFT = 5;

    private final ByteArrayOutputStream out;
    private final byte[] data;
    private int pos;
    /**
     * -1 is 0xFFFFFFFF, the full 32-bit interval treated as unsigned.
     */
    private int range = -1;
    private int code;
    private long low;
    /**
     * Holds the last byte not yet written, because a later carry may still increment it.
     */
    private int cache;
    /**
     * Counts the cached byte plus any pending 0xFF bytes that the same carry would turn into 0x00.
     */
    private long cacheSize = 1;

    private RangeCoder(ByteArrayOutputStream out, byte[] data, int pos) {
        this.out = out;
        this.data = data;
        this.pos = pos;
    }

    static RangeCoder encoder(ByteArrayOutputStream out) {
        return new RangeCoder(out, null, 0);
    }

    static RangeCoder decoder(byte[] data, int pos) {
        RangeCoder coder = new RangeCoder(null, data, pos);
        // The five bytes match the five that finish writes; the first one is shifted out of the
        // 32-bit code.
        for (int i = 0; i < 5; i++) coder.code = coder.code << 8 | (data[coder.pos++] & 0xFF);
        return coder;
    }

    static short[] probabilities(int count) {
        short[] probabilities = new short[count];
        Arrays.fill(probabilities, (short) (ONE / 2));
        return probabilities;
    }

    /** Codes one bit with adaptive context {@code index}; returns the bit on both sides. */
    int bit(short[] probabilities, int index, int bit) {
        int probability = probabilities[index];
        // Share of the range given to a 0 bit; at full range and probability 2048 it is
        // 0xFFFFF*2048 = 2147481600, about half.
        int bound = (range >>> PROBABILITY_BITS) * probability;
        // When decoding, the bit comes from comparing code with bound as unsigned values, and the
        // caller's argument is ignored.
        if (this.out == null) bit = Integer.compareUnsigned(code, bound) < 0 ? 0 : 1;
        if (bit == 0) {
            this.range = bound;
            probabilities[index] = (short) (probability + ((ONE - probability) >> ADAPT_SHIFT));
        } else {
            this.code -= bound;
            this.low += bound & 0xFFFFFFFFL;
            this.range -= bound;
            probabilities[index] = (short) (probability - (probability >> ADAPT_SHIFT));
        }
        // Keeps range at least 2^24, so the 12-bit probability split never collapses to zero.
        while ((this.range & ~0xFFFFFF) == 0) { // below 2^24 renormalize
            this.range <<= 8;
            if (this.out == null) this.code = (this.code << 8) | (this.data[this.pos++] & 0xFF);
            else shiftLow();
        }
        return bit;
    }

    /** Codes {@code bits} bits MSB-first through a binary tree of probabilities. */
    int tree(short[] probabilities, int base, int bits, int value) {
        int node = 1;
        // Contexts are base+1 through base+2^bits-1; with 3 bits and value 5, node goes 1, 3, 6,
        // 13, and 13-8 returns 5.
        for (int i = bits - 1; i >= 0; i--) node = node << 1 | bit(probabilities, base + node, (value >>> i) & 1);
        return node - (1 << bits);
    }

    /** Adaptive Exp-Golomb for values >= 1; unary prefix contexts near the root. */
    int gamma(short[] probabilities, int base, int value) {
        // Value 5 (binary 101) has 3 significant bits, so the unary prefix codes 1, 1, 0 with
        // contexts base+1..base+3 and stops at count 3.
        int bits = 32 - Integer.numberOfLeadingZeros(value);
        int count = 1;
        while (count < 24 && bit(probabilities, base + count, count < bits ? 1 : 0) == 1) count++;
        int result = 1; // implicit leading one
        // The count-1 low bits follow; for 5, bit 1 uses context base+33 and bit 0 uses base+32,
        // and bits above 7 share base+39.
        for (int i = count - 2; i >= 0; i--) result = result << 1 | bit(probabilities, base + 32 + Math.min(i, 7), (value >>> i) & 1);
        return result;
    }

    void finish() {
        // Five shifts push out all of low together with the cached byte and any pending bytes.
        for (int i = 0; i < 5; i++) shiftLow();
    }

    private void shiftLow() {
        // A byte is released only once the top byte of low cannot change: below 0xFF000000 no
        // carry can reach it, and above 32 bits the carry has already happened and is added to the
        // cached byte and to each pending 0xFF, which becomes 0x00.
        if (this.low < 0xFF000000L || this.low > 0xFFFFFFFFL) {
            int carry = (int) (this.low >>> 32);
            int temp = this.cache;
            do {
                this.out.write(temp + carry);
                temp = 0xFF;
            } while (--this.cacheSize != 0);
            this.cache = (int) (this.low >>> 24) & 0xFF;
        }
        this.cacheSize++;
        this.low = (this.low & 0x00FFFFFFL) << 8;
    }
}
