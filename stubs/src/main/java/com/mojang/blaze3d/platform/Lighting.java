/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package com.mojang.blaze3d.platform;

/** The shader lights: two directions, as std140 vec3s. */
public final class Lighting {
    public static final int UBO_SIZE = 32;

    private Lighting() {
    }
}
