/*
 * Binds each projection type to the vertex sorting stored with it, so code choosing a projection
 * can get its sorting from the same constant.
 */
package com.zalmeren.voxelmap.rendering;

import com.mojang.blaze3d.vertex.VertexSorting;

/**
 * Projection type, with the vertex sorting used for each.
 */
public enum ProjectionType {
    PERSPECTIVE(VertexSorting.f_276450_),
    ORTHOGRAPHIC(VertexSorting.f_276633_);

    private final VertexSorting vertexSorting;

    ProjectionType(final VertexSorting vertexSorting) {
        this.vertexSorting = vertexSorting;
    }

    public VertexSorting vertexSorting() {
        return this.vertexSorting;
    }
}
