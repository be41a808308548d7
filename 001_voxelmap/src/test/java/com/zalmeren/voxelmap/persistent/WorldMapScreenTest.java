package com.zalmeren.voxelmap.persistent;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmeren.voxelmap.LauncherOutput;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The world map screen, opened by its key on a client tick (APIMixinMinecraftClient), run by the launcher behind its mixin loader. */
class WorldMapScreenTest {
    @TempDir
    File gameDir;

    private List<String> launch(String... steps) throws Exception {
        return LauncherOutput.launch(this.gameDir, steps);
    }

    /** The lines printed from the first line equal to {@code from} up to the next equal to {@code to}. */
    private static List<String> between(List<String> out, String from, String to) {
        int start = out.indexOf(from);
        return out.subList(start, start + out.subList(start, out.size()).indexOf(to));
    }

    static void assertDrawn(List<String> frame, String start, String end) {
        assertTrue(frame.stream().anyMatch(line -> line.startsWith(start) && line.endsWith(end)), start + "..." + end + " in\n" + String.join("\n", frame));
    }

    @Test
    void theMapKeyOpensTheMapWithOverlaysTrailLodAndCaveView() throws Exception {
        List<String> out = this.launch("--payload", "voxelmap:overlay=../examples/overlay.bin", "--payload", "voxelmap:overlay=../examples/icon.bin",
                "--ticks", "1", "--move", "20", "0", "--ticks", "1", "--key", "M", "--ticks", "1",
                "--frames", "1", "--wait", "300", "--draw", "--frames", "1", "--draw",
                "--click", "213,120", "--scroll", "-4", "--wait", "800", "--frames", "1", "--wait", "500", "--frames", "1", "--wait", "500", "--frames", "1", "--draw",
                "--click", "Cave View: Off", "--frames", "1", "--wait", "500", "--frames", "1", "--wait", "500", "--frames", "1", "--draw");

        assertTrue(out.contains("key key.voxelmap.fullscreen key.categories.voxelmap key 77"), String.join("\n", out));
        assertTrue(out.contains("screen com.zalmeren.voxelmap.persistent.GuiPersistentMap"), String.join("\n", out));
        // One block a gui pixel, the player (20.5, 0.5) in the middle: each region one texture of its
        // columns, the spawn region's fill, the Well's server icon, the Gate's point, the trail.
        List<String> map = between(out, "drew 1 frames", "click 213,120 not used");
        assertDrawn(map, "blit voxelmap:worldmap/0_0 193.0,119.5 449.0,375.5 ", "");
        assertDrawn(map, "blit voxelmap:worldmap/-1_-1 ", "");
        assertDrawn(map, "quad untextured ", " 4000aa00");
        assertDrawn(map, "quad VoxelMap server icon ", "");
        assertDrawn(map, "quad voxelmap:atlas/waypoints ", " ffffff00");
        assertDrawn(map, "quad untextured ", "30c0ff");
        // Four notches out, 1/16 pixel a block: the level-1 LOD tiles (16 blocks a texel).
        List<String> lod = between(out, "scroll -4 used", "click 109,228 used");
        assertDrawn(lod, "blit voxelmap:maplod/1/-1_-1_", "");
        assertTrue(lod.stream().noneMatch(line -> line.startsWith("blit voxelmap:worldmap/")));
        // The cave view: the 3D store cut at the player's feet, fogged where it was never seen.
        List<String> cave = out.subList(out.indexOf("click 109,228 used"), out.size());
        assertDrawn(cave, "blit voxelmap:cave_slice/0_0 ", "");
        assertDrawn(cave, "blit voxelmap:cave_slice_fog/0_0 ", " uv 0.0,0.0 128x128 of 128x128 ffffffff");
        assertTrue(cave.stream().noneMatch(line -> line.startsWith("blit voxelmap:maplod/")));
    }
}
