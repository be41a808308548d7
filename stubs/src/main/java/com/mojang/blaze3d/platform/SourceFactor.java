/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package com.mojang.blaze3d.platform;

public enum SourceFactor { ZERO, ONE, SRC_ALPHA, ONE_MINUS_SRC_ALPHA, DST_ALPHA, ONE_MINUS_DST_ALPHA, SRC_COLOR, DST_COLOR }
