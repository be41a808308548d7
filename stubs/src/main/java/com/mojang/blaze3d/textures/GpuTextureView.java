/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package com.mojang.blaze3d.textures;

/** A view of a texture on the stand-in GPU: its label and size. */
public record GpuTextureView(String label, int width, int height) implements AutoCloseable {
    @Override
    public void close() {
    }
}
