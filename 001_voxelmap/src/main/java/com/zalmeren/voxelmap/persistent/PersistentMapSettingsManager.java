package com.zalmeren.voxelmap.persistent;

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
}
