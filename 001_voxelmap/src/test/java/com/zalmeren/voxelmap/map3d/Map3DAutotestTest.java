/*
 * Turns on the autotest in its zoom mode through system properties, with its output folder, then
 * launches the game. The test checks that the run stopped the client and left its results. These
 * are a summary row for each zoom step in a fixed order, each with a fill time other than -1, more
 * than 100 rows of frame timings and a named screenshot.
 */
package com.zalmeren.voxelmap.map3d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmeren.voxelmap.LauncherOutput;

import java.io.File;
import java.nio.file.Files;
import java.util.List;


import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** -Dvoxelmap.autotest in its zoom mode, run by the launcher behind its mixin loader (the test class has its own JVM). */
class Map3DAutotestTest {
    @TempDir
    File gameDir;

    @Test
    void theZoomRunWritesItsFramesSummaryAndShotsThenStopsTheClient() throws Exception {
        File outDir = new File(this.gameDir, "autotest");
        System.setProperty("voxelmap.autotest", "");
        System.setProperty("voxelmap.autotest.mode", "zoom");
        System.setProperty("voxelmap.autotest.out", outDir.getPath());
        System.setProperty("voxelmap.autotest.z", "0");
        String run = String.join("\n", LauncherOutput.launch(this.gameDir, "--run", "240"));
        assertTrue(run.contains("; the client stopped"), run);

        List<String> summary = Files.readAllLines(new File(outDir, "summary2d.csv").toPath());
        // subList(1, ...) skips the header row, and the first column names each step.
        assertEquals(List.of("z0125", "z1_32", "z1_128", "z1_128_reopen", "z1_32_grid", "z0125_back", "z1_12"),
                summary.subList(1, summary.size()).stream().map(line -> line.split(",")[0]).toList());
        // Every level filled (fill_ms is not -1) from the regions or the LOD.
        assertTrue(summary.stream().skip(1).noneMatch(line -> line.split(",")[2].equals("-1")), String.join("\n", summary));
        assertTrue(Files.readAllLines(new File(outDir, "frames2d.csv").toPath()).size() > 100);
        assertTrue(new File(outDir, "screenshots/13_z1_12_pan_mid.png").isFile());
    }
}
