/*
 * Runs one scripted launcher session and splits its printed log at marker lines into phases: the
 * HUD before the map opens, the world map before and after the Towns toggle is clicked, and the
 * HUD after the screen closes. Each phase must show or lack the Towns drawings, and the hidden
 * state must end up saved.
 */
package com.zalmeren.voxelmap.persistent;

import static com.zalmeren.voxelmap.persistent.WorldMapScreenTest.assertDrawn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmeren.voxelmap.LauncherOutput;

import java.io.File;
import java.io.Reader;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The world map's overlay category toggles, clicked through the launcher. */
class CategoryTogglesTest {
    @TempDir
    File gameDir;

    @Test
    void aToggleHidesItsCategoryOnTheMapAndMinimapAndIsKept() throws Exception {
        // The script's order fixes the phases: a HUD frame, M opens the map, a frame, a click on
        // the toggle's label, a frame, the screen closed, a last frame.
        List<String> out = LauncherOutput.launch(this.gameDir, "--payload", "voxelmap:overlay=../examples/overlay.bin", "--ticks", "1",
                "--frames", "1", "--draw", "--key", "M", "--ticks", "1", "--frames", "1", "--draw", "--click", "✔ Towns", "--frames", "1", "--draw",
                "--screen", "none", "--frames", "1", "--draw", "--wait", "1000");
        // indexOf gives -1 for a missing marker and the subList calls then throw, so every marker
        // must be printed.
        int map = out.indexOf("key M pressed in the game");
        int clicked = out.indexOf("click 54,26 used");
        int closed = out.indexOf("screen none");
        List<String> hud = out.subList(0, map);
        List<String> hudHidden = out.subList(closed, out.size());
        // Towns: the Spawn region and the Well marker; Claims: the Gate.
        assertDrawn(out.subList(map, clicked), "text ", " \"Well\"");
        List<String> hidden = out.subList(clicked, closed);
        assertDrawn(hidden, "text ", " \"✘ Towns\"");
        assertDrawn(hidden, "text ", " \"Gate\"");
        // Neither the Spawn region nor the Well marker may be labelled once Towns is off.
        assertTrue(hidden.stream().noneMatch(line -> line.endsWith("\"Spawn\"") || line.endsWith("\"Well\"")), String.join("\n", hidden));
        // The minimap's Spawn fill and Well marker.
        for (String drawn : List.of(" 29.4,29.4..98.6,98.6", "Sampler0=voxelmap:atlas/waypoints 1 quads 54.3,65.7..62.3,73.7")) {
            assertTrue(hud.stream().anyMatch(line -> line.contains(drawn)), drawn + " in\n" + String.join("\n", hud));
            assertTrue(hudHidden.stream().noneMatch(line -> line.contains(drawn)), drawn + " in\n" + String.join("\n", hudHidden));
        }
        Properties saved = new Properties();
        try (Reader reader = Files.newBufferedReader(this.gameDir.toPath().resolve("config/voxelmap-overlay-categories.properties"))) {
            saved.load(reader);
        }
        // Exactly one key ends in |towns, whatever the world is named, and it holds false.
        assertEquals(List.of("false"), saved.stringPropertyNames().stream().filter(key -> key.endsWith("|towns")).map(saved::getProperty).toList());
    }
}
