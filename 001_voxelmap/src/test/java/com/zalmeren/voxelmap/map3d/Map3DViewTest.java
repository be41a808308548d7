package com.zalmeren.voxelmap.map3d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmeren.voxelmap.LauncherOutput;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import launcher.Game;
import launcher.LauncherWorld;
import net.minecraft.client.multiplayer.ClientLevel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The world map in 3D (worldmap3d), opened by its key and run by the launcher behind its mixin loader. */
class Map3DViewTest {
    @TempDir
    File gameDir;

    private List<String> launch(String... steps) throws Exception {
        Files.createDirectories(this.gameDir.toPath().resolve("config"));
        Files.writeString(this.gameDir.toPath().resolve("config/voxelmap-worldmap.properties"), "worldmap3d=true\n");
        return LauncherOutput.launch(this.gameDir, steps);
    }

    /** The blocks picked under the mouse ("x, y, z" at the map's top left), one a frame drawn. */
    private static List<int[]> picks(List<String> out) {
        List<int[]> picks = new ArrayList<>();
        for (String line : out) {
            if (line.startsWith("text 4.0,4.0 ffffffff \"") && line.split(",").length == 4) {
                picks.add(Arrays.stream(line.substring(line.indexOf('"') + 1, line.length() - 1).split(", ")).mapToInt(Integer::parseInt).toArray());
            }
        }
        return picks;
    }

    @Test
    void tilesFromTheStoredColumnsWithPanZoomTurnPickAndTheCaveCut() throws Exception {
        List<String> out = this.launch("--ticks", "1", "--key", "M", "--ticks", "1", "--click", "213,108", "--frames", "1", "--wait", "6000",
                "--frames", "1", "--draw", "--click", "253,108", "--frames", "1", "--draw",
                "--scroll", "2", "--wait", "800", "--frames", "1", "--click", "213,108", "--frames", "1", "--draw",
                "--drag", "-40,0", "--click", "213,108", "--frames", "1", "--draw", "--key", "Q", "--frames", "1", "--draw",
                "--screen", "none", "--dimension", "the_nether", "--ticks", "1", "--key", "M", "--ticks", "1",
                "--click", "213,108", "--frames", "1", "--wait", "6000", "--frames", "1", "--draw");
        String all = String.join("\n", out);
        ClientLevel overworld = LauncherWorld.build(Game.FIRST_WORLD.hashCode());
        // Each tile's solid quads from index 0, then its fluids after them.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("draw VoxelMap 3D ") && l.contains(" Sampler2=VoxelMap 3D Lightmap ") && l.contains(" quads from index 0 ")), all);
        assertTrue(out.stream().anyMatch(l -> l.startsWith("draw VoxelMap 3D ") && !l.contains(" quads from index 0 ")), all);

        List<int[]> picks = picks(out);
        // Frames: two at the centre, one at the right, one there zoomed, the centre zoomed, then panned.
        int[] center = picks.get(1);
        int[] right = picks.get(2);
        int[] zoomed = picks.get(4);
        int[] panned = picks.get(5);
        // The picked block is the top of its column in the world.
        for (int[] pick : List.of(center, right, zoomed, panned)) {
            assertEquals(LauncherWorld.surfaceY(overworld, pick[0], pick[2]), pick[1], all);
        }
        assertEquals(List.of(0, 0), List.of(center[0], center[2]));
        // Zoomed in about the right point, the centre's block lies nearer to it; a drag moves the ground under the mouse.
        assertTrue(Math.abs(zoomed[0] - right[0]) + Math.abs(zoomed[2] - right[2]) < Math.abs(center[0] - right[0]) + Math.abs(center[2] - right[2]), all);
        assertNotEquals(List.of(zoomed[0], zoomed[2]), List.of(panned[0], panned[2]));
        // A quarter turn takes north from the compass's top left to its top right.
        int turn = out.indexOf("key Q used");
        assertTrue(out.subList(0, turn).contains("text 399.0,4.0 ffff5050 \"N\"") && out.subList(turn, out.size()).contains("text 417.0,4.0 ffff5050 \"N\""), all);

        // Under the nether's roof the view is cut above the player: unlit tiles, and the pick finds the floor, not the roof.
        List<String> nether = out.subList(out.indexOf("entered the_nether"), out.size());
        assertTrue(nether.stream().anyMatch(l -> l.startsWith("draw VoxelMap 3D ") && l.contains(" Sampler2=VoxelMap 3D White ")), all);
        int[] floor = picks(nether).get(picks(nether).size() - 1);
        ClientLevel netherLevel = LauncherWorld.buildNether(Game.FIRST_WORLD.hashCode());
        assertEquals(LauncherWorld.groundY(netherLevel, floor[0], floor[2]), floor[1], all);
    }
}
