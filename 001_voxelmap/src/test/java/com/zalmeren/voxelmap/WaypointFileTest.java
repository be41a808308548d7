/*
 * Writes a four-line waypoint file into the game's cache folder, starts the game and checks what
 * the waypoint manager loaded from it. Three waypoints are loaded and the two-field line is left
 * out, and each waypoint's colour, flag and suffix are parsed from its columns. The test then
 * moves the player and delivers a world id, and after each client tick checks which waypoints are
 * active by dimension and by world. Joining another world empties the list.
 */
package com.zalmeren.voxelmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmeren.voxelmap.util.Waypoint;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import launcher.Game;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WaypointFileTest {
    @TempDir
    File gameDir;

    /**
     * Returns the active flags in list order, which is the file's line order, so each assertion
     * reads waypoint by waypoint.
     */
    private static List<Boolean> active(List<Waypoint> waypoints) {
        return waypoints.stream().map(Waypoint::isActive).toList();
    }

    @Test
    void theServersWaypointsAreReadOnJoiningAndShownInTheirWorldAndDimension() throws Exception {
        Path file = this.gameDir.toPath().resolve("voxelmap/cache/world.points");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "10,70,0,true,ff0000,,minecraft:overworld,\n"
                + "-10,70,5,false,00ff00,Small,minecraft:overworld minecraft:the_nether,world-b\n"
                + "80,40,0,true,0000ff,,minecraft:the_nether,\n"
                + "20,70\n");
        Game game = Game.start(this.gameDir);
        List<Waypoint> waypoints = VoxelConstants.getVoxelMapInstance().getWaypointManager().getWaypoints();
        assertEquals(3, waypoints.size());
        Waypoint green = waypoints.get(1);
        assertEquals(List.of(0.0F, 1.0F, 0.0F, false, "Small"), List.of(green.red, green.green, green.blue, green.enabled, green.imageSuffix));
        assertEquals(List.of(true, false, false), active(waypoints));

        game.enterDimension("the_nether", 0.5, 40, 0.5);
        VoxelConstants.clientTick();
        assertEquals(List.of(false, false, true), active(waypoints));
        // The third waypoint, stored at x 80, reads as 10 in the nether, an eighth of its stored
        // value.
        assertEquals(10, waypoints.get(2).getX());
        game.deliver(Identifier.parse("voxelmap:world_id"), Files.readAllBytes(Path.of("..", "examples", "world_b.bin")));
        VoxelConstants.clientTick();
        assertEquals(List.of(false, true, false), active(waypoints));

        game.joinWorld("other");
        assertTrue(waypoints.isEmpty());
        // Waits for the map's saves, so the game folder can be removed.
        game.stop();
    }
}
