package com.zalmeren.voxelmap.persistent;

import com.zalmeren.voxelmap.gui.overridden.EnumOptionsMinimap;

/**
 * The world map's settings, kept in config/voxelmap-worldmap.properties by MapSettingsManager:
 * the export panel's choices, the grid and the 3D view.
 */
public class PersistentMapSettingsManager {
    /** Index into the export panel's areas: visible, explored, custom, shape. */
    public int exportArea;
    /** Index into the export panel's ways of showing unexplored land: transparent, gray, black. */
    public int exportUnexplored;
    /** One of WorldMapExport.SCALES. */
    public int exportScale = 1;
    public boolean exportWaypoints = true;
    public boolean exportGrid;
    public boolean exportOverlays = true;
    public boolean showGrid;
    public boolean worldmap3d;
    /** Zoom range of the world map as powers of two of gui pixels per block. */
    public int minZoom = -7;
    public int maxZoom = 4;

    /** The zoom powers a settings slider spans, from its left end (0) to its right (1). */
    private static final int SLIDER_MIN_POWER = -10;
    private static final int SLIDER_MAX_POWER = 4;

    /** Where a zoom power sits on a zoom slider. */
    public static float powerToSlider(int power) {
        return (float) (power - SLIDER_MIN_POWER) / (SLIDER_MAX_POWER - SLIDER_MIN_POWER);
    }

    /** Sets an option from its slider's position. */
    public void setFloatValue(EnumOptionsMinimap option, float value) {
        if (option == EnumOptionsMinimap.MIN_ZOOM) {
            this.minZoom = Math.round(SLIDER_MIN_POWER + value * (SLIDER_MAX_POWER - SLIDER_MIN_POWER));
        }
    }
}
