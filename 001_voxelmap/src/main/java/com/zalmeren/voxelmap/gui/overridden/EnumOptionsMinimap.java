package com.zalmeren.voxelmap.gui.overridden;

/** The map settings a settings screen or a test can set by name. */
public enum EnumOptionsMinimap {
    /** How far out the world map may zoom. */
    MIN_ZOOM
}
