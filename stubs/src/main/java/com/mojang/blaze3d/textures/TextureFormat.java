/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package com.mojang.blaze3d.textures;

public enum TextureFormat { RGBA8, RED8, DEPTH32 }
