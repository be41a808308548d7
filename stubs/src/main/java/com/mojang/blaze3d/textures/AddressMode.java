/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package com.mojang.blaze3d.textures;

public enum AddressMode { REPEAT, MIRRORED_REPEAT, CLAMP_TO_EDGE }
