package com.zalmeren.voxelmap.map3d;

import org.joml.Vector2d;

/**
 * The smallest form PathTrail needs until 006's oblique 3D view is built, which replaces this file:
 * a top-down view at one GUI unit per block.
 */
public final class ObliqueMapView {
    /** GUI units per block. */
    public double guiPerBlock() {
        return 1;
    }

    /** The GUI position of a world point. */
    public Vector2d worldToScreen(double worldX, double worldY, double worldZ) {
        return new Vector2d(worldX, worldZ);
    }
}
