package com.zalmeren.voxelmap;

/**
 * The radar's settings, kept in config/voxelmap-radar.properties by MapSettingsManager. Transient
 * fields are the server's permissions.
 */
public class RadarSettingsManager {
    public transient boolean radarAllowed = true;
    public transient boolean radarPlayersAllowed = true;
    public boolean showPlayerNames = true;
    public boolean outlines = true;
    public float fontScale = 1.0F;
}
