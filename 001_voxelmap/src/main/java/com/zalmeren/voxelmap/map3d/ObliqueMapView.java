package com.zalmeren.voxelmap.map3d;

import org.joml.Vector2d;

/**
 * The smallest form PathTrail and WorldMapOverlays need until 006's oblique 3D view is built, which replaces this file:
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

    /** The height of the ground the view knows at a world point; NaN, as this form knows none. */
    public double knownGroundY(double worldX, double worldZ) {
        return Double.NaN;
    }

    /** The height of the ground at a world point; 0, as this form knows none. */
    public double groundY(double worldX, double worldZ) {
        return 0;
    }
}
