package com.zalmeren.voxelmap;

import com.zalmeren.voxelmap.textures.TextureAtlas;
import com.zalmeren.voxelmap.util.ImageUtils;
import com.zalmeren.voxelmap.util.Waypoint;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

/**
 * The current world's identity, as the server names it with a world id payload, and the waypoints.
 * On a server that holds several worlds, that name tells which of them (the subworld) the player
 * is in.
 */
public class WaypointManager {
    private static final String[] ICONS = {"waypoint", "waypointSmall", "marker", "markerSmall", "target"};

    private String currentWorldName;
    private final List<Waypoint> waypoints = new ArrayList<>();
    private TextureAtlas textureAtlas;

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

    /**
     * The waypoint icons, by resource name ("voxelmap:images/waypoints/marker.png"), and the
     * overlay markers' "selectable/point"; loaded and stitched when first asked for.
     */
    public TextureAtlas getTextureAtlas() {
        if (this.textureAtlas == null) {
            this.textureAtlas = new TextureAtlas("waypoints");
            for (String icon : ICONS) {
                Identifier id = Identifier.fromNamespaceAndPath("voxelmap", "images/waypoints/" + icon + ".png");
                this.textureAtlas.registerIconForBufferedImage(id.toString(), ImageUtils.loadImage(id, 0, 0, 16, 16, 16, 16));
            }
            Identifier point = Identifier.fromNamespaceAndPath("voxelmap", "images/selectable/point.png");
            this.textureAtlas.registerIconForBufferedImage("selectable/point", ImageUtils.loadImage(point, 0, 0, 16, 16, 16, 16));
            this.textureAtlas.stitch();
        }
        return this.textureAtlas;
    }
}
