/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package com.mojang.blaze3d.vertex;

/** The layout of one vertex. */
public class VertexFormat {
    public enum Mode {
        QUADS
    }
}
