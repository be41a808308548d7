/*
 * Checks that Waypoint.getX and getZ divide the stored coordinates by the current level's scale,
 * with a nonzero netherScale replacing the Nether's own scale.
 */
package com.zalmeren.voxelmap.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalmeren.voxelmap.MapSettingsManager;

import java.io.File;

import launcher.Game;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DimensionScaleTest {
    @TempDir
    File gameDir;

    @Test
    void waypointsAreScaledToTheNetherUnlessTheOverrideSaysOtherwise() throws Exception {
        Game game = Game.start(this.gameDir);
        Waypoint waypoint = new Waypoint(800, 64, -804);
        MapSettingsManager.instance.netherScale = 4.0;
        // A dimension of scale 1 keeps its own scale whatever the override.
        assertEquals(800, waypoint.getX());

        // With netherScale 4, 800 / 4 = 200. Once the override is 0 the level's own 8.0 applies:
        // 800 / 8 = 100, and -804 / 8 = -100.5 comes out as -101, rounded down.
        game.minecraft.level = new ClientLevel(Level.NETHER, new DimensionType(8.0, true, 0, 256, 128));
        assertEquals(200, waypoint.getX());
        MapSettingsManager.instance.netherScale = 0.0;
        assertEquals(100, waypoint.getX());
        assertEquals(-101, waypoint.getZ());
    }
}
