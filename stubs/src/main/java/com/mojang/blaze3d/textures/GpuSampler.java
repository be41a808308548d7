/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package com.mojang.blaze3d.textures;

/** How a texture is sampled; the stand-in GPU only keeps the settings. */
public record GpuSampler(AddressMode addressU, AddressMode addressV, FilterMode minFilter, FilterMode magFilter, boolean mipmaps) {
}
