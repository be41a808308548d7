/*
 * Holds one vertex builder that is reset for each batch and frees its native buffer when closed.
 */
package com.zalmeren.voxelmap.rendering;

import net.minecraft.class_287;
import net.minecraft.class_293;

import org.lwjgl.system.MemoryUtil;

/**
 * A reusable buffer builder whose native memory is freed on close.
 */
public final class ByteBufferBuilder implements AutoCloseable {
   private class_287 builder;

   public ByteBufferBuilder(int capacity) {
      this.builder = new class_287(capacity);
   }

   /** Begins a new batch on the reused builder. */
   public class_287 begin(class_293.class_5596 mode, class_293 format) {
      this.builder.method_1328(mode, format);
      return this.builder;
   }

   @Override
   public void close() {
      class_287 released = this.builder;
      // The field is cleared before freeing, so a second close does nothing, and a later begin
      // fails with a NullPointerException.
      this.builder = null;

      if (released != null) {
         MemoryUtil.getAllocator(false).free(MemoryUtil.memAddress0(released.field_1555)); // field_1555 is the builder's ByteBuffer
      }
   }
}
