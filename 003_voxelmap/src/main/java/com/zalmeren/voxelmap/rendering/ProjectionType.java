/*
 * Pairs each projection kind with the vertex sorting used for it: distance to the origin for
 * perspective, Z order for orthographic.
 */
package com.zalmeren.voxelmap.rendering;

import com.mojang.blaze3d.vertex.VertexSorting;

/** Projection kind and the vertex sorting used with it. */
public enum ProjectionType {
    PERSPECTIVE(VertexSorting.DISTANCE_TO_ORIGIN),
    ORTHOGRAPHIC(VertexSorting.ORTHOGRAPHIC_Z);

    private final VertexSorting vertexSorting;

    ProjectionType(VertexSorting vertexSorting) {
        this.vertexSorting = vertexSorting;
    }

    public VertexSorting vertexSorting() {
        return this.vertexSorting;
    }
}
