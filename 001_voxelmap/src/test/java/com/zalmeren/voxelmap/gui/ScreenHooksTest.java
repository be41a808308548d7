/*
 * Runs the launcher's game in-process with a list of steps and checks what it prints to standard
 * output: screen changes, drawn text, fills, post passes, chat lines and the camera each frame.
 * One test covers the server alias screen, the camera orbit behind the subworld screen, the
 * waypoint's beam and opening a world. Another checks the order in which a map screen draws its
 * background. The third exports the map and reads the colours back from the image.
 */
package com.zalmeren.voxelmap.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The screens' mixins, run by the launcher behind its mixin loader (launcher.boot.Main). */
class ScreenHooksTest {
    /**
     * Set once for the class by boot(); run() loads the game through it, so the game's classes
     * come from the mixin loader.
     */
    private static ClassLoader loader;

    @TempDir
    File gameDir;

    @BeforeAll
    static void boot() throws Exception {
        loader = launcher.boot.Main.boot();
    }

    private List<String> run(String... steps) throws Exception {
        List<String> args = new ArrayList<>(List.of("--game-dir", this.gameDir.getPath()));
        args.addAll(List.of(steps));
        // System.out is swapped for a buffer during the run and restored in finally even if main
        // throws, so every printed line is collected and later output goes back to the console.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            // Loaded by name through the boot loader rather than referenced directly, since a
            // direct reference would resolve launcher.Game through the test's own class loader.
            Class.forName("launcher.Game", true, loader).getMethod("main", String[].class).invoke(null, (Object) args.toArray(String[]::new));
        } finally {
            System.setOut(old);
        }
        return out.toString(StandardCharsets.UTF_8).lines().toList();
    }

    @Test
    void aliasButtonCameraOrbitWaypointsAndWorldOpening() throws Exception {
        Files.createDirectories(this.gameDir.toPath().resolve("voxelmap/cache"));
        Files.writeString(this.gameDir.toPath().resolve("voxelmap/cache/alpha.points"), "10,70,0,true,ffffff,,minecraft:overworld,\n");
        List<String> out = this.run("--world", "alpha", "--screen", "edit-server", "--click", "Server Alias", "--type", "home",
                "--click", "Done", "--screen", GuiSubworldsSelect.class.getName(), "--frames", "2", "--draw", "--key", "ESCAPE",
                "--open-world", "w1");

        assertTrue(out.contains("screen com.zalmeren.voxelmap.gui.GuiServerAliases"), String.join("\n", out));
        // Done goes back to the edit-server screen.
        assertEquals("screen net.minecraft.client.gui.screens.EditServerScreen", out.get(out.indexOf("typed \"home\"") + 2));
        Properties aliases = new Properties();
        aliases.load(Files.newBufferedReader(this.gameDir.toPath().resolve("config/voxelmap-server-aliases.properties")));
        assertEquals("home", aliases.getProperty("alpha"));
        // Behind the subworld screen the camera turns 5 x (1 + 0.7 cos((yaw + 45) / 45 pi)) a frame
        // and stands 0.475 ahead of the player.
        List<String> levels = out.stream().filter(line -> line.startsWith("level from")).toList();
        assertTrue(levels.get(0).matches("level from 0\\.49,[0-9.]+,0\\.97 yaw 1\\.5 pitch 0\\.0"), levels.get(0));
        // At yaw 0 the turn is 5 x (1 + 0.7 cos pi) = 1.5. At yaw 1.5 it is 5 x (1 + 0.7 cos(46.5
        // / 45 pi)), about 1.52, which gives the 3.0 on the second frame.
        assertTrue(levels.get(1).matches("level from 0\\.47,[0-9.]+,0\\.97 yaw 3\\.0 pitch 0\\.0"), levels.get(1));
        // After the level each frame, the waypoint's beam and icon.
        assertEquals(2, out.stream().filter(line -> line.startsWith(
                "draw voxelmap_waypoints -> main minecraft:voxelmap/beam Sampler0=voxelmap:atlas/waypoints 2 quads ")).count());
        assertTrue(out.contains("world w1 opened"));
    }

    @Test
    void mapScreensDrawTheirBackgroundFirst() throws Exception {
        List<String> out = this.run("--screen", GuiSubworldsSelect.class.getName(), "--frames", "1", "--draw");

        int title = out.indexOf("text 144.0,20.0 ffffffff \"Which World Are You In?\"");
        int blur = out.indexOf("post voxelmap:shaders/post/menu_blur.json 854x480 [voxelmap:box_blur, voxelmap:box_blur]");
        // The fill spans 427x240, half the 854x480 size of the blur pass in each direction.
        int tint = out.indexOf("fill 0.0,0.0 427.0,240.0 40000000");
        assertTrue(blur >= 0 && blur < tint && tint < title, String.join("\n", out));
    }

    @Test
    void blockColoursRegisteredByTheGameAreRecordedForTheMap() throws Exception {
        List<String> out = this.run("--ticks", "1", "--key", "M", "--ticks", "1", "--click", "Export...", "--frames", "1",
                "--key", "ENTER", "--wait", "2000", "--ticks", "1");

        String exported = out.stream().filter(line -> line.startsWith("chat Map exported to ")).findFirst().orElseThrow();
        BufferedImage map = ImageIO.read(new File(exported.substring("chat Map exported to ".length())));
        Set<Integer> colours = Arrays.stream(map.getRGB(0, 0, map.getWidth(), map.getHeight(), null, 0, map.getWidth()))
                .boxed().collect(Collectors.toSet());
        // Level, sunlit grass: its map colour 7fb238 times the grass tint the game registered, 91bd59.
        assertTrue(colours.contains(0xFF488313));
        // Per channel the tint multiplies and divides by 255, rounded down: 7f x 91 / ff = 48, b2
        // x bd / ff = 83, 38 x 59 / ff = 13, giving 488313. The untinted 7fb238 must not appear.
        assertFalse(colours.contains(0xFF7FB238));
        // Water is painted in its own colour, untinted.
        assertTrue(colours.contains(0xFF4040FF));
    }
}
