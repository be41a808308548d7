/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package com.mojang.renderpearl.api.textures;

public enum AddressMode { REPEAT, CLAMP_TO_EDGE }
