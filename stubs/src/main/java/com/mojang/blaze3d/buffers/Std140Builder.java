/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;

import org.joml.Vector3fc;
import org.lwjgl.system.MemoryStack;

/** Writes uniform values in the std140 layout: a vec3 is aligned to and takes 16 bytes. */
public class Std140Builder {
    private final ByteBuffer buffer;

    private Std140Builder(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public static Std140Builder onStack(MemoryStack stack, int size) {
        return new Std140Builder(stack.malloc(size));
    }

    public Std140Builder putVec3(Vector3fc value) {
        int at = (this.buffer.position() + 15) & ~15;
        this.buffer.position(at);
        value.get(at, this.buffer);
        this.buffer.position(at + 16);
        return this;
    }

    /** The bytes written, from the start. */
    public ByteBuffer get() {
        return this.buffer.flip();
    }
}
