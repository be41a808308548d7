package com.zalmeren.voxelmap.persistent;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmeren.voxelmap.VoxelConstants;
import com.zalmeren.voxelmap.overlay.OverlayIcons;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import launcher.DrawRecord;
import launcher.Game;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldMapScreenTest {
    private static final String ICON = "0706accbb367aa2d82cdffbb7072594d0839c433b6628649c7811951749043a9";

    @TempDir
    File gameDir;

    /** Draws frames of the screen until one draws a line the test wants, for up to five seconds; returns all drawn. */
    static List<String> drawUntil(GuiPersistentMap screen, Predicate<String> wanted) throws InterruptedException {
        List<String> drawn = new ArrayList<>();
        for (int i = 0; i < 250 && drawn.stream().noneMatch(wanted); i++) {
            Minecraft.getInstance().runAllTasks();
            DrawRecord.drain();
            screen.extractRenderState(new GuiGraphicsExtractor(screen.width, screen.height), 100, 100, 0);
            drawn = DrawRecord.drain();
            Thread.sleep(20);
        }
        return drawn;
    }

    @Test
    void theMapDrawsRegionsOverlaysAndTrailThenTheLodOnceZoomedOut() throws Exception {
        Game game = Game.start(this.gameDir);
        game.deliver(Identifier.parse("voxelmap:overlay"), Files.readAllBytes(Path.of("..", "examples", "overlay.bin")));
        game.deliver(Identifier.parse("voxelmap:overlay"), Files.readAllBytes(Path.of("..", "examples", "icon.bin")));
        VoxelConstants.clientTick();
        game.move(20, 0);
        VoxelConstants.clientTick();
        VoxelConstants.getVoxelMapInstance().getPersistentMap().saveAll();
        for (int i = 0; i < 100 && OverlayIcons.get(ICON) == null; i++) {
            Thread.sleep(20);
            game.minecraft.runAllTasks();
        }
        // The world map key the mod registered with the game (M) opens the map on the next tick.
        assertTrue(game.keyMappings.stream().anyMatch(mapping -> mapping.getName().equals("key.voxelmap.fullscreen") && mapping.getKey() == 77));
        KeyMapping.click(77);
        VoxelConstants.clientTick();
        GuiPersistentMap screen = (GuiPersistentMap) game.minecraft.gui.screen();

        List<String> drawn = drawUntil(screen, line -> line.startsWith("blit voxelmap:worldmap/-1_-1 "));
        String all = String.join("\n", drawn);
        // The spawn region's fill, the Well marker's server icon, the Gate marker's point from the atlas, the trail.
        assertTrue(drawn.stream().anyMatch(line -> line.startsWith("quad untextured ") && line.endsWith(" 4000aa00")), all);
        assertTrue(drawn.stream().anyMatch(line -> line.startsWith("quad VoxelMap server icon ")), all);
        assertTrue(drawn.stream().anyMatch(line -> line.startsWith("quad voxelmap:atlas/waypoints ") && line.endsWith(" ffffff00")), all);
        assertTrue(drawn.stream().anyMatch(line -> line.startsWith("quad untextured ") && line.endsWith("30c0ff")), all);
        // The player stands at the corner of four regions, each one texture at one texel per block.
        for (String region : new String[] {"-1_-1", "-1_0", "0_-1", "0_0"}) {
            assertTrue(drawn.stream().anyMatch(line -> line.startsWith("blit voxelmap:worldmap/" + region + " ")), region + "\n" + drawn);
        }
        assertTrue(drawn.contains("blit voxelmap:worldmap/0_0 193.0,119.5 449.0,375.5 uv 0.0,0.0 256x256 of 256x256 ffffffff"), String.join("\n", drawn));

        // The cave view button: the 3D store cut at the player's feet, each region's unexplored edges fogged.
        screen.mouseClicked(new MouseButtonEvent(109, 228, new MouseButtonInfo(0, 0)), false);
        assertTrue(GuiPersistentMap.isCaveView());
        drawn = drawUntil(screen, line -> line.startsWith("blit voxelmap:cave_slice_fog/0_0 "));
        assertTrue(drawn.stream().anyMatch(line -> line.startsWith("blit voxelmap:cave_slice/0_0 193.0,119.5 449.0,375.5 ")), String.join("\n", drawn));
        assertTrue(drawn.stream().anyMatch(line -> line.startsWith("blit voxelmap:cave_slice_fog/0_0 193.0,119.5 449.0,375.5 uv 0.0,0.0 128x128 of 128x128")), String.join("\n", drawn));
        assertTrue(drawn.stream().noneMatch(line -> line.startsWith("blit voxelmap:worldmap/")));
        screen.mouseClicked(new MouseButtonEvent(109, 228, new MouseButtonInfo(0, 0)), false);

        // Four notches out (1/16 pixel per block): the level-1 LOD tile (16 blocks a texel) that holds the four regions.
        screen.mouseScrolled(213, 120, 0, -4);
        Thread.sleep(750);
        drawn = drawUntil(screen, line -> line.startsWith("blit voxelmap:maplod/1/-1_-1_"));
        assertTrue(drawn.stream().anyMatch(line -> line.startsWith("blit voxelmap:maplod/1/-1_-1_")), String.join("\n", drawn));
        assertTrue(drawn.stream().noneMatch(line -> line.startsWith("blit voxelmap:worldmap/")));
    }
}
