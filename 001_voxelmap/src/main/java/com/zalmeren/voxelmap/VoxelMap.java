package com.zalmeren.voxelmap;

import com.zalmeren.voxelmap.persistent.PersistentMap;

/** The mod instance: owns the settings and the managers the rest of the code asks it for. */
public class VoxelMap {
    private final MapSettingsManager mapOptions = new MapSettingsManager();
    private final RadarSettingsManager radarOptions = new RadarSettingsManager();
    private final WaypointManager waypointManager = new WaypointManager();
    private final PersistentMap persistentMap = new PersistentMap();
    private final ColorManager colorManager = new ColorManager();

    public VoxelMap() {
        VoxelConstants.setVoxelMapInstance(this);
        this.mapOptions.loadAll();
    }

    public MapSettingsManager getMapOptions() {
        return this.mapOptions;
    }

    public RadarSettingsManager getRadarOptions() {
        return this.radarOptions;
    }

    public WaypointManager getWaypointManager() {
        return this.waypointManager;
    }

    public PersistentMap getPersistentMap() {
        return this.persistentMap;
    }

    public ColorManager getColorManager() {
        return this.colorManager;
    }
}
