/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.OptionalInt;
import java.util.function.Supplier;

import launcher.DrawRecord;

/** Records GPU commands: buffer writes and maps change the buffer's bytes, clears add a line to the DrawRecord. */
public class CommandEncoder {
    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView colorTarget, OptionalInt clearColor) {
        if (clearColor.isPresent()) {
            DrawRecord.add("clear " + colorTarget.label() + " " + String.format("%08x", clearColor.getAsInt()));
        }
        return new RenderPass(label.get(), colorTarget);
    }

    public void clearColorTexture(GpuTexture texture, int color) {
        DrawRecord.add("clear " + texture.getLabel() + " " + String.format("%08x", color));
    }

    /** Uploads an image's pixels to a texture. */
    public void writeToTexture(GpuTexture texture, NativeImage image) {
        DrawRecord.add("upload " + texture.getLabel() + " " + image.getWidth() + "x" + image.getHeight());
    }

    /** Copies the remaining bytes of {@code data} into the slice. */
    public void writeToBuffer(GpuBufferSlice slice, ByteBuffer data) {
        if (data.remaining() > slice.length()) {
            throw new IllegalArgumentException(data.remaining() + " bytes do not fit a slice of " + slice.length());
        }
        slice.buffer().data().position(slice.offset()).put(data.duplicate());
    }

    public GpuBuffer.MappedView mapBuffer(GpuBuffer buffer, boolean read, boolean write) {
        return this.mapBuffer(buffer.slice(), read, write);
    }

    /** A view of the slice's bytes; writes through it land in the buffer. */
    public GpuBuffer.MappedView mapBuffer(GpuBufferSlice slice, boolean read, boolean write) {
        ByteBuffer view = slice.buffer().data().position(slice.offset()).limit(slice.offset() + slice.length()).slice()
                .order(java.nio.ByteOrder.LITTLE_ENDIAN);
        return new GpuBuffer.MappedView() {
            @Override
            public ByteBuffer data() {
                return view;
            }

            @Override
            public void close() {
            }
        };
    }
}
