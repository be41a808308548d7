package com.zalmeren.voxelmap;

/** The current world's identity, as the server names it with a world id payload. */
public class WaypointManager {
    private String currentWorldName;

    public String getCurrentWorldName() {
        return this.currentWorldName;
    }

    public void setCurrentWorldName(String currentWorldName) {
        this.currentWorldName = currentWorldName;
    }
}
