package com.zalmeren.voxelmap;

import static com.zalmeren.voxelmap.HudMinimapTest.assertDrawn;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The radar's mobs on the HUD minimap, run by the launcher behind its mixin loader. */
class RadarTest {
    @TempDir
    File gameDir;

    @Test
    void mobsAreDrawnWithTheirModelIconsButNotSegmentsNorWhenTheServerDeniesTheRadar() throws Exception {
        // North up, one block a map unit: the map's middle (64,64) is the player at 0.5,0.5.
        Files.createDirectories(this.gameDir.toPath().resolve("config"));
        Files.writeString(this.gameDir.toPath().resolve("config/voxelmap.properties"), "rotates=false\n");
        List<String> out = LauncherOutput.launch(this.gameDir, "--mob", "alexsmobs:grizzly_bear", "10", "0", "--mob", "alexsmobs:crocodile", "0", "12",
                "--mob", "minecraft:cow", "-8", "-8", "--mob", "alexsmobs:centipede_body", "5", "5", "--frames", "1", "--draw",
                "--payload", "voxelmap:settings=../examples/settings.bin", "--frames", "1", "--draw");
        int second = out.lastIndexOf("drew 1 frames");
        List<String> first = out.subList(0, second);
        // The bear's head box (6 quads, 40 pixels) and the crocodile's whole model (12), each in the
        // middle of its 64-pixel place in the mob atlas; the cow's plain model gives no mesh.
        assertDrawn(first, "draw voxelmap_mob_icons -> voxelmap:atlas/mobs minecraft:voxelmap/pos_tex_color Sampler0=voxelmap:images/white.png 18 quads "
                + "140.0,12.0..180.0,52.0 ");
        assertDrawn(first, " 200.0,20.0..248.0,44.0 ");
        // The bear 10 blocks east, the crocodile 12 south, the cow 8 north-west; not the segment
        // at 5,5 nor the player in the middle.
        assertDrawn(first, "Sampler0=voxelmap:atlas/mobs 3 quads 70.0,60.0..78.0,68.0 60.0,72.0..68.0,80.0 52.0,52.0..60.0,60.0");
        // radarAllowed=false from the server: the map stays, the radar goes.
        List<String> denied = out.subList(second, out.size());
        assertDrawn(denied, "Sampler0=voxelmap:minimap 1 quads");
        assertTrue(denied.stream().noneMatch(line -> line.contains("atlas/mobs")), String.join("\n", denied));
    }
}
