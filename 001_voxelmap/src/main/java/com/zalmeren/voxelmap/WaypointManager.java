package com.zalmeren.voxelmap;

import com.zalmeren.voxelmap.util.Waypoint;

import java.util.ArrayList;
import java.util.List;

/**
 * The current world's identity, as the server names it with a world id payload, and the waypoints.
 * On a server that holds several worlds, that name tells which of them (the subworld) the player
 * is in.
 */
public class WaypointManager {
    private String currentWorldName;
    private final List<Waypoint> waypoints = new ArrayList<>();

    public String getCurrentWorldName() {
        return this.currentWorldName;
    }

    public void setCurrentWorldName(String currentWorldName) {
        this.currentWorldName = currentWorldName;
    }

    /** The subworld the server named, or "" when it named none. */
    public String getCurrentSubworldDescriptor(boolean withCodes) {
        return this.currentWorldName == null ? "" : this.currentWorldName;
    }

    public List<Waypoint> getWaypoints() {
        return this.waypoints;
    }
}
