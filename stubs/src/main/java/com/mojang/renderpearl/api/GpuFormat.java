/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package com.mojang.renderpearl.api;

/** Pixel formats of GPU textures. */
public enum GpuFormat { RGBA8_UNORM, D32_FLOAT }
