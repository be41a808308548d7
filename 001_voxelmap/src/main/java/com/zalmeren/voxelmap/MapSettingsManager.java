package com.zalmeren.voxelmap;

import com.zalmeren.voxelmap.util.SettingsFile;

import java.io.File;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

/**
 * The minimap's settings, kept in config/voxelmap.properties under the game folder. Fields marked
 * transient are the server's permissions: a settings payload sets them and they are never saved.
 */
public class MapSettingsManager {
    public static MapSettingsManager instance;

    /** Whether the server lets the client keep a 3D column store. */
    public transient boolean map3dAllowed = true;
    /** 0 off, 1 every chunk, 2 chunks near points of interest, 3 chunks near visited cells. */
    public int map3dCapture = 1;
    public boolean map3dTextured = true;
    public int map3dRadius = 256;
    public boolean dynamicLighting = true;
    public boolean showLivePlayers = true;
    public boolean worldBorder = true;
    public boolean showRegions = true;
    public boolean showMarkers = true;
    /** X/Z scale of a non-overworld dimension to the overworld; 0 keeps the dimension's own. */
    public double netherScale = 0.0;
    /** The minimap's zoom: 0 to 4, half a block to 8 blocks a map unit. */
    public int zoom = 1;
    public boolean squareMap = true;
    /** Whether the minimap turns with the player, or keeps north up. */
    public boolean rotates = true;
    /** Whether the minimap shows the player's coordinates under it. */
    public boolean coords = true;

    /** Opens the world map (M); the host keeps where it is bound. */
    public final KeyMapping keyBindFullscreen = new KeyMapping("key.voxelmap.fullscreen", 77, "key.categories.voxelmap");

    public MapSettingsManager() {
        instance = this;
    }

    public boolean regionsShown() {
        return this.showRegions;
    }

    public boolean markersShown() {
        return this.showMarkers;
    }

    public double netherScaleOverride() {
        return this.netherScale;
    }

    static File configFile(String name) {
        return new File(Minecraft.getInstance().gameDirectory, "config/" + name);
    }

    public void loadAll() {
        SettingsFile.load(this, configFile("voxelmap.properties"));
        VoxelMap map = VoxelConstants.getVoxelMapInstance();
        if (map != null) {
            SettingsFile.load(map.getRadarOptions(), configFile("voxelmap-radar.properties"));
            SettingsFile.load(map.getPersistentMapOptions(), configFile("voxelmap-worldmap.properties"));
        }
    }

    /** Writes these settings and the other settings of the mod instance. */
    public void saveAll() {
        SettingsFile.save(this, configFile("voxelmap.properties"));
        VoxelMap map = VoxelConstants.getVoxelMapInstance();
        if (map != null) {
            SettingsFile.save(map.getRadarOptions(), configFile("voxelmap-radar.properties"));
            SettingsFile.save(map.getPersistentMapOptions(), configFile("voxelmap-worldmap.properties"));
        }
    }
}
