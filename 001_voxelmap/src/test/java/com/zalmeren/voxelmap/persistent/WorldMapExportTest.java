package com.zalmeren.voxelmap.persistent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmeren.voxelmap.VoxelConstants;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import launcher.DrawRecord;
import launcher.Game;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldMapExportTest {
    private static final KeyEvent ENTER = new KeyEvent(257, 0, 0);
    private static final KeyEvent BACKSPACE = new KeyEvent(259, 0, 0);

    @TempDir
    File gameDir;
    Game game;
    GuiPersistentMap screen;

    /** Opens the panel, draws a frame of it (which arms its Export button) and presses Enter; returns the image written, or null. */
    private BufferedImage export() throws Exception {
        this.screen.openExportPanel();
        return this.enter();
    }

    /** Draws a frame of the open panel and presses Enter; returns the image written, or null. */
    private BufferedImage enter() throws Exception {
        File folder = new File(this.gameDir, "screenshots/voxelmap");
        int before = folder.exists() ? folder.list().length : 0;
        this.screen.extractRenderState(new GuiGraphicsExtractor(this.screen.width, this.screen.height), 0, 0, 0);
        this.screen.keyPressed(ENTER);
        for (int i = 0; i < 500 && (WorldMapExport.isRunning() || this.game.minecraft.gui.getChat().lines().size() < before + 1); i++) {
            Thread.sleep(10);
            this.game.minecraft.runAllTasks();
        }
        if (!folder.exists() || folder.list().length == before) {
            return null;
        }
        List<String> chat = this.game.minecraft.gui.getChat().lines();
        String line = chat.get(chat.size() - 1);
        assertTrue(line.startsWith("Map exported to "), line);
        return ImageIO.read(new File(line.substring("Map exported to ".length())));
    }

    /** A column whose top is level with the one to its north, so the map paints it exactly in its block's colour. */
    private static int[] flatColumn(Level level, int x, int fromZ) {
        for (int z = fromZ; ; z++) {
            if (top(level, x, z) == top(level, x, z - 1)) {
                return new int[] {x, z, level.getBlockState(new BlockPos(x, top(level, x, z), z)).getBlock().mapColor() | 0xFF000000};
            }
        }
    }

    private static int top(Level level, int x, int z) {
        return level.getChunkSource().getChunkNow(x >> 4, z >> 4).topY(x & 15, z & 15);
    }

    @Test
    void thePanelExportsTheVisibleAndExploredAreasAndRefusesABadArea() throws Exception {
        this.game = Game.start(this.gameDir);
        this.game.deliver(Identifier.parse("voxelmap:overlay"), Files.readAllBytes(Path.of("..", "examples", "overlay.bin")));
        VoxelConstants.clientTick();
        VoxelConstants.getVoxelMapInstance().getPersistentMap().saveAll();
        this.screen = new GuiPersistentMap(null);
        this.game.minecraft.gui.setScreen(this.screen);
        PersistentMapSettingsManager options = VoxelConstants.getVoxelMapInstance().getPersistentMapOptions();
        Level level = this.game.minecraft.level;

        // Visible: the 427 x 217 blocks on screen around the player at 0.5, 0.5, one pixel a block, from -213, -120.
        options.exportGrid = false;
        options.exportOverlays = false;
        BufferedImage visible = this.export();
        assertNotNull(visible);
        assertEquals(427, visible.getWidth());
        assertEquals(217, visible.getHeight());
        int[] flat = flatColumn(level, -20, 10);
        assertEquals(flat[2], visible.getRGB(flat[0] + 213, flat[1] + 120));
        // Off the launcher's 8 x 8 chunks nothing is explored.
        assertEquals(0, visible.getRGB(0, 0));

        // The grid lightens the chunk line at x = 16; the spawn region's overlay tints its inside.
        options.exportGrid = true;
        options.exportOverlays = true;
        BufferedImage stamped = this.export();
        int[] onLine = flatColumn(level, 16, -30);
        assertNotEquals(onLine[2], stamped.getRGB(16 + 213, onLine[1] + 120));
        int[] inSpawn = flatColumn(level, -18, 12);
        assertNotEquals(visible.getRGB(inSpawn[0] + 213, inSpawn[1] + 120), stamped.getRGB(inSpawn[0] + 213, inSpawn[1] + 120));

        // Explored: the four region files, 512 x 512 blocks from -256, -256.
        options.exportArea = 1;
        options.exportGrid = false;
        options.exportOverlays = false;
        BufferedImage explored = this.export();
        assertEquals(512, explored.getWidth());
        assertEquals(512, explored.getHeight());
        assertEquals(flat[2], explored.getRGB(flat[0] + 256, flat[1] + 256));

        // A custom area typed wrong arms no export: Enter writes nothing and the panel stays, saying why.
        options.exportArea = 2;
        this.screen.openExportPanel();
        // The "from X" field: panel at 73,16, its field 36 in and 45 down.
        this.screen.mouseClicked(new MouseButtonEvent(113, 66, new MouseButtonInfo(0, 0)), false);
        "12a".codePoints().forEach(c -> this.screen.charTyped(new CharacterEvent(c, 0)));
        this.screen.keyPressed(ENTER);
        DrawRecord.drain();
        this.screen.extractRenderState(new GuiGraphicsExtractor(this.screen.width, this.screen.height), 0, 0, 0);
        List<String> drawn = DrawRecord.drain();
        assertTrue(drawn.stream().anyMatch(line -> line.endsWith("\"Enter whole block coordinates\"")), String.join("\n", drawn));
        assertFalse(WorldMapExport.isRunning());
        assertEquals(3, new File(this.gameDir, "screenshots/voxelmap").list().length);

        // Emptied, the field stays empty over a frame and takes the value typed: from x -50 to 213.
        for (int i = 0; i < 9; i++) {
            this.screen.keyPressed(BACKSPACE);
        }
        this.screen.extractRenderState(new GuiGraphicsExtractor(this.screen.width, this.screen.height), 0, 0, 0);
        "-50".codePoints().forEach(c -> this.screen.charTyped(new CharacterEvent(c, 0)));
        assertEquals(264, this.enter().getWidth());
    }
}
