/*
 * Keeps 3D column captures of client chunks in memory, grouped by region, loads regions lazily
 * from a per-world cache directory and writes changed ones back on a background executor. capture
 * encodes a chunk off-thread into a region obtained through captureRegion and region, then marks
 * that region dirty and records when the chunk changed; tick periodically runs saveAll and then
 * evictIdle. A generation counter, bumped by newWorld, lets queued work see that the world was
 * replaced and drop its result, while newWorld first queues saves of dirty regions and visit data
 * to the previous directory. Visited 64-block cells are tracked per world and, together with the
 * capture mode setting, limit which chunks get captured.
 */
package com.zalmeren.voxelmap.persistent;

import com.zalmeren.voxelmap.MapSettingsManager;
import com.zalmeren.voxelmap.VoxelConstants;
import com.zalmeren.voxelmap.overlay.OverlayManager;
import com.zalmeren.voxelmap.overlay.OverlayMarker;
import com.zalmeren.voxelmap.persistent.columns.ColumnChunk;
import com.zalmeren.voxelmap.persistent.columns.ColumnRegion;
import com.zalmeren.voxelmap.persistent.columns.LevelChunkColumnSource;
import com.zalmeren.voxelmap.util.TextUtils;
import com.zalmeren.voxelmap.util.Waypoint;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Util;
import net.minecraft.world.level.chunk.LevelChunk;

public final class ColumnStore {
    /**
     * Milliseconds between background saves; tick starts one only once more than this has passed.
     */
    private static final long SAVE_INTERVAL = 30_000L;
    private static final double NEARBY_RADIUS = 256.0;
    private final Map<String, ColumnRegion> regions = new ConcurrentHashMap<>();
    /**
     * Keys "x,z" of regions changed in memory since their last successful write; evictIdle never
     * drops these.
     */
    final Set<String> dirty = ConcurrentHashMap.newKeySet();
    /**
     * Packed chunk key to the Util.getMillis time of the chunk's last content change, read by
     * changedAt.
     */
    private final Map<Long, Long> changes = new ConcurrentHashMap<>();
    private final Map<String, Long> lastAccess = new ConcurrentHashMap<>();
    /**
     * Remembers regions found missing on disk for 10 seconds, up to 4096 keys, so repeated
     * non-creating lookups skip the file check.
     */
    private final MissingMemo absent = new MissingMemo(10_000L, 4096);
    /**
     * Incremented by newWorld; work that captured an older value discards its result.
     */
    private volatile int generation;
    private static final long IDLE_EVICT = 120_000L;
    /**
     * Chunk keys with a capture task queued, so repeated capture calls for one chunk queue only
     * one task until it starts.
     */
    private final Set<Long> pendingCaptures = ConcurrentHashMap.newKeySet();
    private volatile ClientLevel level;
    /**
     * Resolved lazily by directory(); null until a level is set and the subworld is known.
     */
    private volatile File directory;
    private long lastSave = System.currentTimeMillis();
    /**
     * Milliseconds spent so far in each not-yet-visited cell.
     */
    private final Map<Long, Integer> visitTicks = new ConcurrentHashMap<>();
    private final Set<Long> visited = ConcurrentHashMap.newKeySet();
    private boolean visitsLoaded, visitsDirty;
    private long lastVisit;

    public synchronized void newWorld(ClientLevel level) {
        File oldDirectory = directory;
        // Snapshot the dirty regions before the maps are cleared below.
        Map<String, ColumnRegion> persist = new HashMap<>();
        for (String key : dirty) {
            ColumnRegion region = regions.get(key);
            if (region != null) {
                persist.put(key, region);
            }
        }
        if (oldDirectory != null) {
            for (Map.Entry<String, ColumnRegion> entry : persist.entrySet()) {
                Path file = regionFile(oldDirectory.toPath(), entry.getKey());
                // The task holds the old directory and region objects, so it still writes the
                // previous world's files after this method resets all state.
                ThreadManager.submitSave(file, () -> {
                    try {
                        Files.createDirectories(oldDirectory.toPath());
                        entry.getValue().save(file);
                    } catch (IOException e) {
                        VoxelConstants.getLogger().warn("Could not save 3D map region " + entry.getKey(), e);
                    }
                });
            }
            if (visitsDirty) {
                // Merges the stored cells in first; without this the file would be rewritten with
                // only the cells found this session. directory() still returns the old directory
                // here because it is reset further down.
                loadVisits();
                // Built now, on this thread, because visited is cleared before the save task runs.
                String content = visitsText();
                Path file = oldDirectory.toPath().resolve("visited.txt");
                ThreadManager.submitSave(file, () -> {
                    try {
                        Files.createDirectories(oldDirectory.toPath());
                        ThreadManager.writeAtomically(file, content.getBytes(StandardCharsets.UTF_8));
                    } catch (IOException e) {
                        VoxelConstants.getLogger().warn("Could not save visited areas", e);
                    }
                });
            }
        }
        regions.clear();
        absent.clear();
        changes.clear();
        lastAccess.clear();
        dirty.clear();
        pendingCaptures.clear();
        // Queued capture tasks and region lookups started under the old world see a different
        // generation and return without storing anything.
        generation++;
        this.level = level;
        // Makes directory() resolve again for the new level.
        directory = null;
        visitTicks.clear();
        visited.clear();
        visitsLoaded = false;
        visitsDirty = false;
    }

    public void recordVisit(int x, int z) {
        if (level == null) {
            return;
        }
        loadVisits();
        // 64x64 block cells, packed as x in the high and z in the low 32 bits
        long key = ((long) (x >> 6) << 32) | ((z >> 6) & 0xFFFFFFFFL);
        if (visited.contains(key)) {
            return;
        }
        long now = System.currentTimeMillis();
        // Each call adds at most one second, so a long gap, such as the first call when lastVisit
        // is 0, does not mark a cell at once; called every 50 ms, a cell needs 1200 calls to reach
        // 60,000.
        int elapsed = (int) Math.min(1000L, Math.max(0, now - lastVisit));
        lastVisit = now;
        int total = visitTicks.merge(key, elapsed, Integer::sum);
        // a cell counts as visited after one minute spent in it
        if (total >= 60_000) {
            visited.add(key);
            visitsDirty = true;
        }
    }

    /**
     * Checks the 5x5 block of cells around the point, i.e. up to two cells (128 to 191 blocks)
     * away on each axis.
     */
    private boolean nearVisited(int x, int z) {
        loadVisits();
        int cx = x >> 6;
        int cz = z >> 6;
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                if (visited.contains(((long) (cx + dx) << 32) | ((cz + dz) & 0xFFFFFFFFL))) {
                    return true;
                }
            }
        }
        return false;
    }

    private void loadVisits() {
        if (visitsLoaded) {
            return;
        }
        File directory = directory();
        if (directory == null) {
            return;
        }
        // Set only after a directory is known, so calls made before it resolves try again later.
        visitsLoaded = true;
        Path file = directory.toPath().resolve("visited.txt");
        // Waits for a queued write of the file so the read sees its latest contents.
        ThreadManager.awaitSave(file);
        if (!Files.isRegularFile(file)) {
            return;
        }
        try {
            // Lines without exactly two fields are skipped; a bad number ends reading at that
            // line, keeping the cells read before it.
            for (String line : Files.readAllLines(file)) {
                String[] parts = line.trim().split(",");
                if (parts.length == 2) {
                    visited.add(((long) Integer.parseInt(parts[0]) << 32) | (Integer.parseInt(parts[1]) & 0xFFFFFFFFL));
                }
            }
        } catch (IOException | NumberFormatException e) {
            VoxelConstants.getLogger().warn("Could not read visited areas", e);
        }
    }

    private void saveVisits(File directory) throws IOException {
        if (!visitsDirty) {
            return;
        }
        loadVisits();
        // Cleared before writing and restored on failure, so the next saveAll retries.
        visitsDirty = false;
        try {
            Files.createDirectories(directory.toPath());
            ThreadManager.writeAtomically(directory.toPath().resolve("visited.txt"), visitsText().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            visitsDirty = true;
            throw e;
        }
    }

    private String visitsText() {
        StringBuilder content = new StringBuilder();
        // One "cx,cz" line per cell, splitting the packed key into its high and low ints, the form
        // loadVisits parses.
        for (long key : visited) {
            content.append((int) (key >> 32)).append(',').append((int) key).append('\n');
        }
        return content.toString();
    }

    /**
     * Mode 0 turns capture off; in capture, 2 limits it to chunks near waypoints or markers and 3
     * to chunks near visited cells, while other non-zero values capture everywhere.
     */
    public boolean captureEnabled(MapSettingsManager options) {
        return options.map3dAllowed && options.map3dCapture != 0;
    }

    public void capture(LevelChunk chunk, MapSettingsManager options) {
        ClientLevel clientLevel = level;
        if (clientLevel == null || chunk == null || chunk.isEmpty() || !captureEnabled(options)) {
            return;
        }
        int chunkX = chunk.getPos().x();
        int chunkZ = chunk.getPos().z();
        // Tests the chunk's centre block.
        if (options.map3dCapture == 2 && !nearPointOfInterest(chunkX * 16 + 8, chunkZ * 16 + 8)) {
            return;
        }
        if (options.map3dCapture == 3 && !nearVisited(chunkX * 16 + 8, chunkZ * 16 + 8)) {
            return;
        }
        long chunkKey = ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
        int capturedGeneration = generation;
        // add returns false while a task for this chunk is still queued.
        if (!pendingCaptures.add(chunkKey)) {
            return;
        }
        ThreadManager.saveExecutorService.execute(() -> {
            if (capturedGeneration != generation) {
                return;
            }
            // Removed before encoding, so a later reload of the chunk can queue a new capture.
            pendingCaptures.remove(chunkKey);
            try {
                // A region holds 16x16 chunks; chunk -1 maps to region -1 through the arithmetic
                // shift.
                ColumnRegion target = captureRegion(capturedGeneration, chunkX >> 4, chunkZ >> 4);
                if (target == null) {
                    return;
                }
                ColumnChunk column = LevelChunkColumnSource.encode(clientLevel, chunk, clientLevel.getChunkSource()::getChunkNow, target);
                // the chunk was unloaded or replaced while encoding
                if (clientLevel.getChunkSource().getChunkNow(chunkX, chunkZ) != chunk) {
                    return;
                }
                // Shares the lock with newWorld, so the generation check and the store happen with
                // no world switch in between.
                synchronized (ColumnStore.this) {
                    if (capturedGeneration != generation) {
                        return;
                    }
                    // The change time is recorded only when putChunk reports a change, but the
                    // region is marked dirty either way.
                    if (target.putChunk(chunkX, chunkZ, column)) {
                        changes.put(chunkKey, Util.getMillis());
                    }
                    dirty.add(key(chunkX >> 4, chunkZ >> 4));
                }
            } catch (RuntimeException e) {
                VoxelConstants.getLogger().warn("3D capture failed for chunk " + chunkX + "," + chunkZ, e);
            }
        });
    }

    int generation() {
        return generation;
    }

    ColumnRegion captureRegion(int world, int regionX, int regionZ) {
        File directory = directory();
        if (directory != null) {
            // Waits for a pending save of the file before taking the lock.
            ThreadManager.awaitSave(directory.toPath().resolve(ColumnRegion.fileName(regionX, regionZ)));
        }
        synchronized (this) {
            // Returns null if the world changed while waiting.
            return world == generation ? region(regionX, regionZ, true) : null;
        }
    }

    /**
     * Returns the in-memory region, or loads it from disk, or, when create is true, makes an empty
     * one; returns null for a stale world or, without create, when no file exists.
     */
    public ColumnRegion region(int regionX, int regionZ, boolean create) {
        String regionKey = key(regionX, regionZ);
        lastAccess.put(regionKey, System.currentTimeMillis());
        ColumnRegion region = regions.get(regionKey);
        // Fast path without the lock; the missing-file memo is consulted only when not creating.
        if (region != null || !create && absent.contains(regionKey, System.currentTimeMillis())) {
            return region;
        }
        // The generation is captured before waiting so a world switch during awaitSave is caught
        // below.
        int world = generation;
        File directory = directory();
        Path file = directory == null ? null : directory.toPath().resolve(ColumnRegion.fileName(regionX, regionZ));
        if (file != null) {
            ThreadManager.awaitSave(file);
        }
        synchronized (this) {
            if (world != generation) {
                return null;
            }
            // Checked again under the lock in case another thread loaded the region meanwhile.
            region = regions.get(regionKey);
            if (region != null) {
                return region;
            }
            if (file != null && Files.isRegularFile(file)) {
                try {
                    region = ColumnRegion.load(file);
                } catch (IOException e) {
                    // A failed read is logged and handled like a missing file.
                    VoxelConstants.getLogger().warn("Could not read 3D map region " + file, e);
                }
            }
            if (region == null) {
                if (!create) {
                    // A miss is remembered only once the directory is known, so lookups before it
                    // resolves are not suppressed.
                    if (directory != null) {
                        absent.add(regionKey, System.currentTimeMillis());
                    }
                    return null;
                }
                region = new ColumnRegion();
            }
            // The region now exists, so any remembered miss is stale.
            absent.remove(regionKey);
            regions.put(regionKey, region);
            return region;
        }
    }

    public ColumnChunk chunk(int chunkX, int chunkZ) {
        ColumnRegion region = region(chunkX >> 4, chunkZ >> 4, false);
        // Null when the region is neither in memory nor on disk.
        return region == null ? null : region.getChunk(chunkX, chunkZ);
    }

    public long changedAt(int chunkX, int chunkZ) {
        // Returns 0 for a chunk that has not changed since the current world was set.
        return changes.getOrDefault(((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL), 0L);
    }

    public void tick() {
        if (System.currentTimeMillis() - lastSave > SAVE_INTERVAL) {
            // Updated before queuing so later ticks do not queue more saves.
            lastSave = System.currentTimeMillis();
            ThreadManager.saveExecutorService.execute(() -> {
                saveAll();
                evictIdle();
            });
        }
    }

    private synchronized void evictIdle() {
        long now = System.currentTimeMillis();
        // Dirty regions stay regardless of age, so unsaved captures are kept; a region with no
        // access time counts as accessed at time 0 and is evicted.
        regions.keySet().removeIf(key -> !dirty.contains(key) && now - lastAccess.getOrDefault(key, 0L) > IDLE_EVICT);
        // Drops access times of evicted regions.
        lastAccess.keySet().retainAll(regions.keySet());
    }

    public synchronized void saveAll() {
        File directory = directory();
        if (directory == null) {
            return;
        }
        try {
            saveVisits(directory);
        } catch (IOException e) {
            VoxelConstants.getLogger().warn("Could not save visited areas", e);
        }
        saveDirty(directory.toPath());
    }

    synchronized void saveDirty(Path directory) {
        // Iterates over a copy because keys are removed during the loop.
        for (String key : new ArrayList<>(dirty)) {
            ColumnRegion region = regions.get(key);
            if (region == null) {
                // A dirty key whose region is no longer loaded has nothing to write.
                dirty.remove(key);
                continue;
            }
            try {
                Files.createDirectories(directory);
                region.save(regionFile(directory, key));
                dirty.remove(key);
                absent.remove(key);
            } catch (IOException e) {
                // The key stays dirty, so the next save retries it.
                VoxelConstants.getLogger().warn("Could not save 3D map region " + key, e);
            }
        }
    }

    private static Path regionFile(Path directory, String key) {
        // Parses the "x,z" key back into region coordinates.
        String[] parts = key.split(",");
        return directory.resolve(ColumnRegion.fileName(Integer.parseInt(parts[0]), Integer.parseInt(parts[1])));
    }

    /**
     * Builds the cache path from the scrubbed subworld descriptor and dimension storage name plus
     * a "3d" subdirectory; returns null while no level is set or a subworld choice is pending.
     */
    private File directory() {
        int world = generation;
        File result = directory;
        ClientLevel currentLevel = level;
        if (result == null && currentLevel != null && !VoxelConstants.getVoxelMapInstance().getPersistentMap().subworldPending()) {
            String subworldDescriptor = VoxelConstants.getVoxelMapInstance().getWaypointManager().getCurrentSubworldDescriptor(false);
            String subworld = subworldDescriptor != null && !subworldDescriptor.isEmpty() ? TextUtils.scrubNameFile(subworldDescriptor) + "/" : "";
            String dimension = TextUtils.scrubNameFile(VoxelConstants.getVoxelMapInstance().getDimensionManager().getDimensionContainerByWorld(currentLevel).getStorageName());
            result = new File(VoxelConstants.getVoxelMapInstance().getDataStore().getWorldCacheDir(subworld + dimension), "3d");
            // The path is computed outside the lock; here a result for a replaced world is
            // discarded, and the first stored value wins.
            synchronized (this) {
                if (world != generation) {
                    return null;
                }
                if (directory == null) {
                    directory = result;
                }
                return directory;
            }
        }
        return result;
    }

    private boolean nearPointOfInterest(int x, int z) {
        // Compares squared horizontal distances, so a point within 256 blocks of a waypoint or
        // marker counts.
        double radius = NEARBY_RADIUS * NEARBY_RADIUS;
        for (Waypoint waypoint : VoxelConstants.getVoxelMapInstance().getWaypointManager().getWaypoints()) {
            // Only waypoints in the current world and dimension count; overlay markers are all
            // checked.
            if (waypoint.inWorld && waypoint.inDimension) {
                double dx = waypoint.getX() - x;
                double dz = waypoint.getZ() - z;
                if (dx * dx + dz * dz <= radius) {
                    return true;
                }
            }
        }
        for (OverlayMarker marker : OverlayManager.markers()) {
            double dx = marker.x() - x;
            double dz = marker.z() - z;
            if (dx * dx + dz * dz <= radius) {
                return true;
            }
        }
        return false;
    }

    private static String key(int x, int z) {
        return x + "," + z;
    }

    /**
     * A set of keys whose entries expire after ttl milliseconds.
     */
    static final class MissingMemo {
        private final Map<String, Long> misses = new ConcurrentHashMap<>();
        private final long ttl;
        private final int maxEntries;

        MissingMemo(long ttl, int maxEntries) {
            this.ttl = ttl;
            this.maxEntries = maxEntries;
        }

        boolean contains(String key, long now) {
            Long at = misses.get(key);
            if (at == null) {
                return false;
            }
            if (now - at < ttl) {
                return true;
            }
            // The two-argument remove leaves an entry that was re-added meanwhile.
            misses.remove(key, at);
            return false;
        }

        void add(String key, long now) {
            // When full, every entry is dropped rather than the oldest one.
            if (misses.size() >= maxEntries) {
                misses.clear();
            }
            misses.put(key, now);
        }

        void remove(String key) {
            misses.remove(key);
        }

        void clear() {
            misses.clear();
        }

        int size() {
            return misses.size();
        }
    }
}
