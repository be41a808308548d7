/*
 * Checks per-tick world capture in a launcher-started game: columns stored for the chunks in view,
 * the movement trail, region files written when the world is switched or the game stops, and
 * reading them back on the next start. A late world id must move the captured world into its own
 * folder, and a reader must wait for region writes still queued on the save thread. settle serves
 * as the barrier between queuing work and checking its results.
 */
package com.zalmeren.voxelmap.persistent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmeren.voxelmap.MapSettingsManager;
import com.zalmeren.voxelmap.VoxelConstants;
import com.zalmeren.voxelmap.overlay.OverlayManager;
import com.zalmeren.voxelmap.persistent.columns.ColumnChunk;
import com.zalmeren.voxelmap.persistent.columns.ColumnRegion;
import com.zalmeren.voxelmap.persistent.columns.LevelChunkColumnSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;

import launcher.DrawRecord;
import launcher.Game;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientTickTest {
    @TempDir
    File gameDir;

    /** Waits for the captures and saves queued so far. */
    static void settle() throws Exception {
        // An empty task is queued and awaited; given the save executor runs tasks in the order
        // queued, all work queued before it has finished once get returns.
        ThreadManager.saveExecutorService.submit(() -> { }).get();
    }

    static ColumnStore store() {
        // Read from the shared VoxelMap instance, so it follows whichever game started last.
        return VoxelConstants.getVoxelMapInstance().getPersistentMap().getColumnStore();
    }

    /** Asserts the stored column at x, z tops out in the block the level holds at that height. */
    static void assertStoredTop(Level level, int x, int z) {
        // Regions are 256 blocks and chunks 16, so x -30 gives region -1, chunk -2 and local
        // column 2.
        ColumnRegion region = store().region(x >> 8, z >> 8, false);
        ColumnChunk chunk = region.getChunk(x >> 4, z >> 4);
        int y = chunk.topNonAir(x & 15, z & 15);
        // State names are compared: the level's block against the state the chunk stores at that
        // height, looked up through its region.
        assertEquals(LevelChunkColumnSource.stateName(level.getBlockState(new BlockPos(x, y, z))),
                LevelChunkColumnSource.stateName(region.blockState(chunk.stateAt(x & 15, y, z & 15))), x + "," + z);
    }

    @Test
    void eachTickCapturesTheChunksInViewAndRecordsTheTrail() throws Exception {
        Game game = Game.start(this.gameDir);
        VoxelConstants.clientTick();
        game.move(40, -30);
        VoxelConstants.clientTick();
        settle();

        for (int[] at : new int[][] {{0, 0}, {-64, -64}, {63, 63}, {12, -9}, {20, -15}}) {
            assertStoredTop(game.minecraft.level, at[0], at[1]);
        }
        // Chunk 2,-2 spans blocks 32..47 by -32..-17, which holds block 40,-30, so a change time
        // was recorded for it.
        assertTrue(VoxelConstants.getVoxelMapInstance().getPersistentMap().getChunkChangedAt(2, -2) > 0);
        // Drained first so the check below sees only what the trail draws.
        DrawRecord.drain();
        PathTrail.draw(new GuiGraphicsExtractor(320, 240), 1, null);
        assertFalse(DrawRecord.drain().isEmpty());
    }

    @Test
    void worldsAreWrittenOutOnSwitchAndStopAndReadBackByTheNextRun() throws Exception {
        Game game = Game.start(this.gameDir);
        VoxelConstants.clientTick();
        settle();
        // Capture is turned off before the switch, so the new world stores nothing and chunk 0,0
        // stays empty.
        MapSettingsManager.instance.map3dCapture = 0;
        game.joinWorld("other");
        VoxelConstants.clientTick();
        settle();
        File first = new File(this.gameDir, "voxelmap/cache/world/overworld/3d");
        // The first world's four regions around the origin are written by the switch alone.
        for (String region : new String[] {"-1,-1", "-1,0", "0,-1", "0,0"}) {
            assertTrue(new File(first, region + ".v3d").isFile(), region);
        }
        assertNull(store().chunk(0, 0));

        // Capture is back on for one tick, and stopping must then write the second world's region.
        MapSettingsManager.instance.map3dCapture = 1;
        VoxelConstants.clientTick();
        game.stop();
        assertTrue(new File(this.gameDir, "voxelmap/cache/other/overworld/3d/0,0.v3d").isFile());

        Game again = Game.start(this.gameDir);
        // With capture off, the columns asserted below can only come from the files the first run
        // wrote.
        MapSettingsManager.instance.map3dCapture = 0;
        VoxelConstants.clientTick();
        assertStoredTop(again.minecraft.level, 5, 7);
        assertStoredTop(again.minecraft.level, -30, 40);
    }

    @Test
    void aLateWorldIdMovesTheWorldToItsFolderAndTheNextServerStartsWithoutIdOrOverlays() throws Exception {
        Game game = Game.start(this.gameDir);
        // The first packet sent on joining asks for the world id.
        assertEquals("voxelmap:world_id", game.sentPackets().get(0).id().toString());
        VoxelConstants.clientTick();
        settle();
        // The id arrives after a tick has already captured the world without it.
        game.deliver(Identifier.parse("voxelmap:world_id"), Files.readAllBytes(Path.of("..", "examples", "world_a.bin")));
        game.deliver(Identifier.parse("voxelmap:overlay"), Files.readAllBytes(Path.of("..", "examples", "overlay.bin")));
        VoxelConstants.clientTick();
        settle();
        game.joinWorld("other");
        VoxelConstants.clientTick();
        settle();

        // Both the surface zip and the 3D region end up under the world-a folder.
        assertTrue(new File(this.gameDir, "voxelmap/cache/world/world-a/overworld/0,0.zip").isFile());
        assertTrue(new File(this.gameDir, "voxelmap/cache/world/world-a/overworld/3d/0,0.v3d").isFile());
        // Joining another server clears the world name and the overlays.
        assertNull(VoxelConstants.getVoxelMapInstance().getWaypointManager().getCurrentWorldName());
        assertTrue(OverlayManager.isEmpty());
    }

    @Test
    void aReaderAwaitsTheSurfaceRegionWritesQueuedOnAWorldSwitch() throws Exception {
        Game game = Game.start(this.gameDir);
        VoxelConstants.clientTick();
        settle();
        // The save thread is held, so the switch's writes of the old world's regions wait behind it.
        CountDownLatch release = new CountDownLatch(1);
        // Occupies the save thread until released, so the writes queued by the switch cannot run
        // yet.
        ThreadManager.saveExecutorService.execute(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // A one-element array lets the reader thread hand its result back.
        boolean[] read = new boolean[1];
        try {
            game.joinWorld("other");
            VoxelConstants.clientTick();
            File file = new File(this.gameDir, "voxelmap/cache/world/overworld/0,0.zip");
            Thread reader = new Thread(() -> {
                // Must block until the queued write of this file is done, so that isFile sees the
                // written file.
                ThreadManager.awaitSave(file.toPath());
                read[0] = file.isFile();
            });
            reader.start();
            // Gives the reader 300 ms to finish early, which it could only do by reading before
            // the write; then the writes are let through.
            reader.join(300);
            release.countDown();
            reader.join();
        } finally {
            // A second countDown does nothing once the count is zero and keeps the save thread
            // from staying blocked if anything above throws.
            release.countDown();
        }
        assertTrue(read[0]);
    }
}
