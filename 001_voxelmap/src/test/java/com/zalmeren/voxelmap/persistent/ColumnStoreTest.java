/*
 * Tests ColumnStore directly on a launcher-started game's level: which permissions and capture
 * modes let a chunk be stored, how a failed region file lookup is remembered, and how the save
 * interval evicts idle regions. Settings are changed on the shared MapSettingsManager instance
 * between calls, and each capture is followed by ClientTickTest.settle so that the stored result
 * can be checked.
 */
package com.zalmeren.voxelmap.persistent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmeren.voxelmap.MapSettingsManager;
import com.zalmeren.voxelmap.VoxelConstants;
import com.zalmeren.voxelmap.persistent.columns.ColumnRegion;
import com.zalmeren.voxelmap.util.Waypoint;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import launcher.Game;
import net.minecraft.client.multiplayer.ClientLevel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ColumnStoreTest {
    @TempDir
    File gameDir;

    private static boolean captures(ColumnStore store, ClientLevel level, int chunkX, int chunkZ) throws Exception {
        // Captures an already loaded chunk with the current settings and waits for the save thread
        // before looking the chunk up.
        store.capture(level.getChunkSource().getChunkNow(chunkX, chunkZ), MapSettingsManager.instance);
        ClientTickTest.settle();
        return store.chunk(chunkX, chunkZ) != null;
    }

    @Test
    void captureFollowsThePermissionAndTheMode() throws Exception {
        Game game = Game.start(this.gameDir);
        ClientLevel level = game.minecraft.level;
        File directory = new File(this.gameDir, "voxelmap/cache/world/overworld/3d");
        Files.createDirectories(directory.toPath());
        // Cell 2,2 covers blocks 128..191: chunk 3,3 lies within two cells of it, chunk -4,-4 does not.
        Files.writeString(new File(directory, "visited.txt").toPath(), "2,2\n");
        ColumnStore store = new ColumnStore();
        store.newWorld(level);
        MapSettingsManager options = MapSettingsManager.instance;

        options.map3dAllowed = false;
        // Denied permission stops the capture; once allowed, mode 0 stops it too.
        assertFalse(captures(store, level, 0, 0));
        options.map3dAllowed = true;
        options.map3dCapture = 0;
        assertFalse(captures(store, level, 0, 0));

        options.map3dCapture = 2;
        List<Waypoint> waypoints = VoxelConstants.getVoxelMapInstance().getWaypointManager().getWaypoints();
        // Chunk 0,0 covers blocks 0..15; a waypoint at x 300 is too far for mode 2 to capture it,
        // one at x 200 is near enough.
        waypoints.add(new Waypoint(300, 64, 8));
        assertFalse(captures(store, level, 0, 0));
        waypoints.add(new Waypoint(200, 64, 8));
        assertTrue(captures(store, level, 0, 0));

        options.map3dCapture = 3;
        // Cells are 64 blocks: chunk -4,-4 starts at block -64, in cell -1, three cells from 2,2,
        // while chunk 3,3 at blocks 48..63 lies in cell 0, two away.
        assertFalse(captures(store, level, -4, -4));
        assertTrue(captures(store, level, 3, 3));
        options.map3dCapture = 1;
        // Mode 1 stores the chunk with no nearness test.
        assertTrue(captures(store, level, -4, -4));
    }

    @Test
    void aMissingRegionFileIsRememberedUntilItsTimeRunsOut() throws Exception {
        Game game = Game.start(this.gameDir);
        ColumnStore store = new ColumnStore();
        store.newWorld(game.minecraft.level);
        assertNull(store.region(5, 5, false));
        File file = new File(this.gameDir, "voxelmap/cache/world/overworld/3d/" + ColumnRegion.fileName(5, 5));
        Files.createDirectories(file.getParentFile().toPath());
        // An empty region saved to the very file the store just failed to find.
        new ColumnRegion().save(file.toPath());
        // The miss is remembered, so the new file is not looked for; a creating lookup skips the memo.
        assertNull(store.region(5, 5, false));
        ColumnRegion loaded = store.region(5, 5, true);
        // The creating lookup also registers the region, so the plain lookup returns the same
        // instance.
        assertSame(loaded, store.region(5, 5, false));

        // A memo with a lifetime of 100 and room for 2 entries, driven by times passed in
        // explicitly.
        ColumnStore.MissingMemo memo = new ColumnStore.MissingMemo(100, 2);
        memo.add("a", 0);
        assertTrue(memo.contains("a", 99));
        // At time 100 the entry has expired, and the check itself removes it, leaving the memo
        // empty.
        assertFalse(memo.contains("a", 100));
        assertEquals(0, memo.size());
        memo.add("a", 0);
        memo.add("b", 0);
        memo.add("c", 0);
        // Full: emptied at once before the new entry goes in.
        assertEquals(1, memo.size());
        assertTrue(memo.contains("c", 1));
    }

    @Test
    @SuppressWarnings("unchecked")
    void theSaveIntervalEvictsIdleRegionsButNeverUnsavedOnes() throws Exception {
        // No world: nothing can be saved, so the dirty region stays dirty.
        ColumnStore store = new ColumnStore();
        // Region 0,0 is idle and clean, 1,0 idle but dirty, and 2,0 has just been accessed.
        store.region(0, 0, true);
        ColumnRegion dirty = store.region(1, 0, true);
        ColumnRegion recent = store.region(2, 0, true);
        store.dirty.add("1,0");
        // The access times are backdated through reflection.
        Map<String, Long> lastAccess = (Map<String, Long>) field("lastAccess").get(store);
        lastAccess.put("0,0", 0L);
        lastAccess.put("1,0", 0L);
        // A last save at time 0 makes the save interval due on the next tick.
        field("lastSave").setLong(store, 0L);

        store.tick();
        ClientTickTest.settle();
        // The idle clean region is evicted, the dirty one is kept though equally idle, and the
        // recent one is kept.
        assertNull(store.region(0, 0, false));
        assertSame(dirty, store.region(1, 0, false));
        assertSame(recent, store.region(2, 0, false));
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field field = ColumnStore.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
