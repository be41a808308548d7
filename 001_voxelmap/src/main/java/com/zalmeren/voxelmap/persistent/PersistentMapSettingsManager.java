package com.zalmeren.voxelmap.persistent;

/** The world map screen's settings, kept in config/voxelmap-map.properties. */
public class PersistentMapSettingsManager {
    /** Zoom range of the world map as powers of two of gui pixels per block. */
    public int minZoom = -7;
    public int maxZoom = 4;
    public boolean showGrid;
    /** Export panel: area (visible, explored, custom, shape), scale (WorldMapExport.SCALES) and what to stamp on the image. */
    public int exportArea;
    public int exportScale = 1;
    public int exportUnexplored;
    public boolean exportWaypoints = true;
    public boolean exportGrid;
    public boolean exportOverlays = true;
}
