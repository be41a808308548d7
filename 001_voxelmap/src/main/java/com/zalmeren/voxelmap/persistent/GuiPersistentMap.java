package com.zalmeren.voxelmap.persistent;

/**
 * The world map screen. The cave view's switch and height are static, so the 3D view reads them
 * without a screen at hand.
 */
public class GuiPersistentMap {
    private static boolean caveView;
    private static int caveY = 64;

    /** Gui pixels per block, eased from zoomStart toward zoomGoal. */
    private float zoom = 1.0F;
    private float zoomStart = 1.0F;
    private float zoomGoal = 1.0F;
    /** The world point at the screen's center. */
    private float mapCenterX;
    private float mapCenterZ;

    public static boolean isCaveView() {
        return caveView;
    }

    public static int caveY() {
        return caveY;
    }

    /** {regions shown, regions not loaded yet, LOD tiles pending, LOD tiles resident, LOD scanning}. */
    public long[] autotestStats() {
        return new long[] {0, 0, 0, 0, 0};
    }
}
