package com.zalmeren.voxelmap;

import com.zalmeren.voxelmap.textures.TextureAtlas;
import com.zalmeren.voxelmap.util.ImageUtils;
import com.zalmeren.voxelmap.util.Waypoint;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;

/**
 * The current world's identity, as the server names it with a world id payload, and the server's
 * waypoints. On a server that holds several worlds, that name tells which of them (the subworld)
 * the player is in.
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
     * A new connection: the world has no name until the server sends one, and the waypoints are
     * read from the server's file beside its cache folder, {@code voxelmap/cache/SERVER.points}.
     * One waypoint a line, {@code x,y,z,enabled,RRGGBB,iconSuffix,dimensions,worldId}: x and z in
     * overworld blocks, the ids of the dimensions it shows in apart by spaces, and last the world id
     * it belongs to (empty where the server names none). A line that can't be read is skipped with a
     * log line.
     */
    public void joinServer() {
        this.currentWorldName = null;
        this.waypoints.clear();
        File cache = VoxelConstants.getVoxelMapInstance().getDataStore().getWorldCacheDir("");
        Path file = new File(cache.getParentFile(), cache.getName() + ".points").toPath();
        List<String> lines = List.of();
        try {
            if (Files.isRegularFile(file)) {
                lines = Files.readAllLines(file);
            }
        } catch (IOException e) {
            VoxelConstants.getLogger().warn("Could not read waypoints " + file, e);
        }
        for (String line : lines) {
            String[] fields = line.split(",", 8);
            try {
                Waypoint waypoint = new Waypoint(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]), Integer.parseInt(fields[2]));
                waypoint.enabled = Boolean.parseBoolean(fields[3]);
                int color = Integer.parseInt(fields[4], 16);
                waypoint.red = (color >> 16 & 255) / 255.0F;
                waypoint.green = (color >> 8 & 255) / 255.0F;
                waypoint.blue = (color & 255) / 255.0F;
                waypoint.imageSuffix = fields[5];
                waypoint.dimensions = List.of(fields[6].split(" "));
                waypoint.world = fields[7];
                this.waypoints.add(waypoint);
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                VoxelConstants.getLogger().warn("Skipped waypoint line \"{}\" of {}", line, file);
            }
        }
        this.placeWaypoints(Minecraft.getInstance().level);
    }

    /** Marks the waypoints of the current world as inWorld, and those shown in the level's dimension as inDimension. */
    public void placeWaypoints(ClientLevel level) {
        String world = this.currentWorldName == null ? "" : this.currentWorldName;
        String dimension = level == null ? "" : level.dimension().identifier().toString();
        for (Waypoint waypoint : this.waypoints) {
            waypoint.inWorld = waypoint.world.equals(world);
            waypoint.inDimension = waypoint.dimensions.contains(dimension);
        }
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
