package com.zalmeren.voxelmap;

import com.zalmeren.voxelmap.interfaces.IRadar;
import com.zalmeren.voxelmap.persistent.PersistentMap;
import com.zalmeren.voxelmap.persistent.PersistentMapSettingsManager;

/** The mod instance: owns the settings and the managers the rest of the code asks it for. */
public class VoxelMap {
    /** The instance, as the old Fabric mixins (005 fabricmod) reach it. */
    public static VoxelMap instance;
    private final MapSettingsManager mapOptions = new MapSettingsManager();
    private final RadarSettingsManager radarOptions = new RadarSettingsManager();
    private final WaypointManager waypointManager = new WaypointManager();
    private final PersistentMap persistentMap = new PersistentMap();
    private final ColorManager colorManager = new ColorManager();
    private final Radar radar = new Radar();
    private final Minimap minimap = new Minimap();
    private final PersistentMapSettingsManager persistentMapOptions = new PersistentMapSettingsManager();
    private final DataStore dataStore = new DataStore();
    private final DimensionManager dimensionManager = new DimensionManager();
    private final WorldUpdateListener worldUpdateListener = new WorldUpdateListener();

    public VoxelMap() {
        VoxelConstants.setVoxelMapInstance(this);
        instance = this;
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

    /** The radar the minimap draws, or null while the server doesn't allow it. */
    public IRadar getRadar() {
        return this.radarOptions.radarAllowed ? this.radar : null;
    }

    /** The radar, allowed or not: other layers ask it for contacts' icons and names. */
    public Radar getFullRadar() {
        return this.radar;
    }

    public Minimap getMinimap() {
        return this.minimap;
    }

    public PersistentMapSettingsManager getPersistentMapOptions() {
        return this.persistentMapOptions;
    }

    public DataStore getDataStore() {
        return this.dataStore;
    }

    public DimensionManager getDimensionManager() {
        return this.dimensionManager;
    }

    public WorldUpdateListener getWorldUpdateListener() {
        return this.worldUpdateListener;
    }
}
