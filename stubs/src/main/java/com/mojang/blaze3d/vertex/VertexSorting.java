/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package com.mojang.blaze3d.vertex;

/** How vertices are sorted before drawing. */
public interface VertexSorting {
    VertexSorting DISTANCE_TO_ORIGIN = new VertexSorting() {
    };
    VertexSorting ORTHOGRAPHIC_Z = new VertexSorting() {
    };
}
