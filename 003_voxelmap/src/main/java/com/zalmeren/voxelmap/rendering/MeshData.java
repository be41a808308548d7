/*
 * Owns a built vertex buffer until it is handed off. close releases the buffer at most once, but
 * after buffer() is called the caller owns it and close does nothing.
 */
package com.zalmeren.voxelmap.rendering;

import java.nio.ByteBuffer;

import net.minecraft.class_287;

import org.jetbrains.annotations.Nullable;

/**
 * Wraps a built buffer and releases it on close unless it has been handed off.
 */
public final class MeshData implements AutoCloseable {
   private final class_287.class_7433 buffer;
   private boolean closed;

   private MeshData(class_287.class_7433 buffer) {
      this.buffer = buffer;
   }

   @Nullable
   public static MeshData of(@Nullable class_287.class_7433 buffer) {
      // Null in gives null out, so callers must check the result.
      return buffer == null ? null : new MeshData(buffer);
   }

   /** Hands the buffer off; closing this afterwards no longer releases it. */
   public class_287.class_7433 buffer() {
      // Setting the flag here is what transfers ownership; vertexBuffer and drawState only read
      // and keep ownership here.
      this.closed = true;
      return this.buffer;
   }

   public ByteBuffer vertexBuffer() {
      return this.buffer.method_43581();
   }

   public class_287.class_4574 drawState() {
      return this.buffer.method_43583();
   }

   @Override
   public void close() {
      // The flag prevents a second release, whether from a repeated close or after a hand-off.
      if (!this.closed) {
         this.closed = true;
         this.buffer.method_43585();
      }
   }
}
