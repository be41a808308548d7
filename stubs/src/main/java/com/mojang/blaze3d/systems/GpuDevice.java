/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;

import java.nio.ByteBuffer;
import java.util.function.Supplier;

/** The stand-in GPU: makes buffers that keep their bytes, textures that keep their size, and one command encoder. */
public class GpuDevice {
    private final CommandEncoder encoder = new CommandEncoder();

    public GpuBuffer createBuffer(Supplier<String> label, int usage, int size) {
        return new GpuBuffer(label, usage, size);
    }

    public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) {
        GpuBuffer buffer = new GpuBuffer(label, usage, data.remaining());
        buffer.data().put(data.duplicate());
        return buffer;
    }

    public GpuTexture createTexture(Supplier<String> label, int usage, TextureFormat format, int width, int height, int depthOrLayers, int mipLevels) {
        return new GpuTexture(label.get(), usage, format, width, height);
    }

    public GpuTextureView createTextureView(GpuTexture texture) {
        return new GpuTextureView(texture.getLabel(), texture.getWidth(0), texture.getHeight(0));
    }

    public CommandEncoder createCommandEncoder() {
        return this.encoder;
    }
}
