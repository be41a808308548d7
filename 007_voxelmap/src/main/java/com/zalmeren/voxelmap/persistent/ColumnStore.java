/*
 * Stores captured 3D column data for chunks, grouped into regions of 16x16 chunks that are loaded
 * lazily from a per-world "3d" cache folder and written back later. capture encodes a loaded chunk
 * on ThreadManager's save executor, stores it in the region from captureRegion, records the change
 * time and marks the region dirty. tick periodically saves dirty regions and visited cells, then
 * evicts idle clean regions. newWorld bumps a generation counter, and work started under an older
 * generation is discarded before it can touch the new world's maps. Visited 64-block cells record
 * where the player has stayed, for one of the capture modes.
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

import net.minecraft.class_156;
import net.minecraft.class_2802;
import net.minecraft.class_2818;
import net.minecraft.class_638;

public final class ColumnStore {
    private static final long SAVE_INTERVAL = 30000;
    /**
     * Radius in blocks around waypoints and overlay markers for capture mode 2, compared as a
     * square.
     */
    private static final double NEARBY_RADIUS = 256;

    /**
     * Loaded regions keyed "regionX,regionZ" as built by key.
     */
    private final Map<String, ColumnRegion> regions = new ConcurrentHashMap<>();
    /**
     * Keys of regions with unsaved changes; evictIdle never drops these, and saveDirty removes a
     * key only after a successful write.
     */
    final Set<String> dirty = ConcurrentHashMap.newKeySet();
    /**
     * Packed chunk key mapped to the class_156.method_658 value taken when putChunk reported a
     * change; read by changedAt.
     */
    private final Map<Long, Long> changes = new ConcurrentHashMap<>();
    /**
     * Time each region key was last asked for, used by evictIdle.
     */
    private final Map<String, Long> lastAccess = new ConcurrentHashMap<>();
    /**
     * Misses are remembered for 10000 ms, and the whole memo is cleared once it holds 4096 keys.
     */
    private final MissingMemo absent = new MissingMemo(10000, 4096);
    /**
     * Incremented only in newWorld; async work compares its captured copy against this before
     * publishing anything.
     */
    private volatile int generation;
    private static final long IDLE_EVICT = 120000;
    /**
     * Packed chunk keys with a capture task queued, so the same chunk is not queued twice at once.
     */
    private final Set<Long> pendingCaptures = ConcurrentHashMap.newKeySet();
    private volatile class_638 level;
    /**
     * Resolved lazily by directory() and reset to null on each world change.
     */
    private volatile File directory;
    private long lastSave = System.currentTimeMillis();

    public synchronized void newWorld(class_638 level) {
        File oldDir = directory;
        // Dirty regions are collected before the maps are cleared; the save lambdas hold the
        // region objects, so clearing below does not lose their data.
        Map<String, ColumnRegion> toSave = new HashMap<>();
        for (String key : dirty) {
            ColumnRegion region = regions.get(key);
            if (region != null) {
                toSave.put(key, region);
            }
        }
        // When the old directory was never resolved there is no target, so nothing is written.
        if (oldDir != null) {
            for (Map.Entry<String, ColumnRegion> entry : toSave.entrySet()) {
                Path file = regionFile(oldDir.toPath(), entry.getKey());
                // Saves are submitted per file, so a later awaitSave on the same path waits for
                // this write before reading.
                ThreadManager.submitSave(file, () -> {
                    try {
                        Files.createDirectories(oldDir.toPath());
                        entry.getValue().save(file);
                    } catch (IOException e) {
                        VoxelConstants.getLogger().warn("Could not save 3D map region " + entry.getKey(), e);
                    }
                });
            }
            if (visitsDirty) {
                loadVisits();
                // The text is built now because visited is cleared below, before the task runs.
                String visits = visitsText();
                Path file = oldDir.toPath().resolve("visited.txt");
                ThreadManager.submitSave(file, () -> {
                    try {
                        Files.createDirectories(oldDir.toPath());
                        ThreadManager.writeAtomically(file, visits.getBytes(StandardCharsets.UTF_8));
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
        // Runs under the same lock that capture tasks take before publishing, so no task of the
        // old world can write into the fresh maps.
        generation++;
        this.level = level;
        directory = null;
        visitTicks.clear();
        visited.clear();
        visitsLoaded = false;
        visitsDirty = false;
    }

    /**
     * Milliseconds credited to each 64-block cell that has not yet reached the visited threshold.
     */
    private final Map<Long, Integer> visitTicks = new ConcurrentHashMap<>();
    /**
     * Cells that reached 60000 ms; saved to visited.txt as "cellX,cellZ" lines.
     */
    private final Set<Long> visited = ConcurrentHashMap.newKeySet();
    private boolean visitsLoaded;
    private boolean visitsDirty;
    private long lastVisit;

    /**
     * Credits the time since the previous call to the current cell, clamped to 0..1000 ms, so long
     * gaps count as one second. With calls every 50 ms inside one cell, 1200 calls reach 60000 and
     * the cell becomes visited. The time is credited to the current cell even when the previous
     * call was in another cell.
     */
    public void recordVisit(int blockX, int blockZ) {
        if (level == null) {
            return;
        }
        loadVisits();
        // 64x64 block cells packed as x in the high and z in the low 32 bits
        long key = ((long) (blockX >> 6) << 32) | ((blockZ >> 6) & 0xFFFFFFFFL);
        if (visited.contains(key)) {
            return;
        }
        long now = System.currentTimeMillis();
        int elapsed = (int) Math.min(1000, Math.max(0, now - lastVisit));
        lastVisit = now;
        int millis = visitTicks.merge(key, elapsed, Integer::sum);
        if (millis >= 60000) {
            visited.add(key);
            visitsDirty = true;
        }
    }

    /**
     * Checks the 5x5 block of cells around the point. For x = 200 the cell is 3, so cells 1..5 are
     * checked, covering blocks 64..383.
     */
    private boolean nearVisited(int x, int z) {
        loadVisits();
        int cellX = x >> 6;
        int cellZ = z >> 6;
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                if (visited.contains(((long) (cellX + dx) << 32) | ((cellZ + dz) & 0xFFFFFFFFL))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Marks the file loaded only once a directory is known, so calls made before that retry later.
     * It waits for any pending write of visited.txt from newWorld first. Lines that do not split
     * into two parts are skipped. A number parse error stops reading, but cells added before it
     * are kept.
     */
    private void loadVisits() {
        if (visitsLoaded) {
            return;
        }
        File dir = directory();
        if (dir == null) {
            return;
        }
        visitsLoaded = true;
        Path file = dir.toPath().resolve("visited.txt");
        ThreadManager.awaitSave(file);
        if (!Files.isRegularFile(file)) {
            return;
        }
        try {
            for (String line : Files.readAllLines(file)) {
                String[] parts = line.trim().split(",");
                if (parts.length == 2) {
                    visited.add(((long) Integer.parseInt(parts[0]) << 32)
                            | (Integer.parseInt(parts[1]) & 0xFFFFFFFFL));
                }
            }
        } catch (IOException | NumberFormatException e) {
            VoxelConstants.getLogger().warn("Could not read visited areas", e);
        }
    }

    /**
     * The flag is cleared before writing and restored on failure, so the next saveAll tries again.
     */
    private void saveVisits(File dir) throws IOException {
        if (!visitsDirty) {
            return;
        }
        loadVisits();
        visitsDirty = false;
        try {
            Files.createDirectories(dir.toPath());
            ThreadManager.writeAtomically(dir.toPath().resolve("visited.txt"),
                    visitsText().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            visitsDirty = true;
            throw e;
        }
    }

    /**
     * Inverse of the loadVisits format; the int casts recover negative halves, so cell (-1, -2)
     * becomes "-1,-2".
     */
    private String visitsText() {
        StringBuilder builder = new StringBuilder();
        for (long key : visited) {
            builder.append((int) (key >> 32)).append(',').append((int) key).append('\n');
        }
        return builder.toString();
    }

    /**
     * A map3dCapture of 0 turns capture off; 2 limits it to chunks near points of interest, 3 to
     * chunks near visited cells, and any other nonzero value captures every chunk.
     */
    public boolean captureEnabled(MapSettingsManager options) {
        return options.map3dAllowed && options.map3dCapture != 0;
    }

    public void capture(class_2818 chunk, MapSettingsManager options) {
        class_638 currentLevel = level;
        if (currentLevel == null || chunk == null || chunk.method_12223() || !captureEnabled(options)) {
            return;
        }
        int chunkX = chunk.method_12004().field_9181;
        int chunkZ = chunk.method_12004().field_9180;
        // Tests the block at the chunk's centre; chunk (3, -2) gives block (56, -24).
        if (options.map3dCapture == 2 && !nearPointOfInterest(chunkX * 16 + 8, chunkZ * 16 + 8)) {
            return;
        }
        if (options.map3dCapture == 3 && !nearVisited(chunkX * 16 + 8, chunkZ * 16 + 8)) {
            return;
        }
        // Same x-high, z-low packing as changedAt, so both use the same keys.
        long key = ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
        int captureGeneration = generation;
        if (!pendingCaptures.add(key)) {
            return;
        }
        ThreadManager.saveExecutorService.execute(() -> {
            if (captureGeneration != generation) {
                return;
            }
            // Removed before encoding, so a newer copy of the same chunk can be queued while this
            // one is encoded.
            pendingCaptures.remove(key);
            try {
                // Region coordinates are the chunk coordinates shifted right by 4; chunk -1 falls
                // in region -1, chunk 17 in region 1.
                ColumnRegion region = captureRegion(captureGeneration, chunkX >> 4, chunkZ >> 4);
                if (region == null) {
                    return;
                }
                ColumnChunk encoded = LevelChunkColumnSource.encode(currentLevel, chunk,
                        ((class_2802) currentLevel.method_2935())::method_21730, region);
                // the chunk may have been unloaded or replaced while encoding
                if (currentLevel.method_2935().method_21730(chunkX, chunkZ) != chunk) {
                    return;
                }
                // Held with newWorld, so a result from an older generation never reaches the
                // current maps.
                synchronized (this) {
                    if (captureGeneration != generation) {
                        return;
                    }
                    if (region.putChunk(chunkX, chunkZ, encoded)) {
                        changes.put(key, class_156.method_658());
                    }
                    // The region is marked dirty even when putChunk reports no change.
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

    /**
     * Synchronized, so the generation test and the region lookup or creation cannot interleave
     * with newWorld.
     */
    ColumnRegion captureRegion(int captureGeneration, int regionX, int regionZ) {
        File dir = directory();
        if (dir != null) {
            // Waits for a pending save of the file before taking the lock.
            ThreadManager.awaitSave(dir.toPath().resolve(ColumnRegion.fileName(regionX, regionZ)));
        }
        synchronized (this) {
            return captureGeneration == generation ? region(regionX, regionZ, true) : null;
        }
    }

    /**
     * Returns the cached region if there is one. Otherwise, if create is set or the key is not a
     * remembered miss, it waits for any pending save of the file. Then, under the lock, it
     * rechecks the generation and the map, and loads from disk or creates an empty region. A file
     * that cannot be read is logged and treated as missing. Misses are memoized only once a
     * directory is known, so misses taken before that are retried.
     */
    public ColumnRegion region(int regionX, int regionZ, boolean create) {
        String key = key(regionX, regionZ);
        // Recorded even on a miss; evictIdle later drops access times for keys not in regions.
        lastAccess.put(key, System.currentTimeMillis());
        ColumnRegion region = regions.get(key);
        if (region == null && (create || !absent.contains(key, System.currentTimeMillis()))) {
            int resolvedGeneration = generation;
            File dir = directory();
            Path file = dir == null ? null : dir.toPath().resolve(ColumnRegion.fileName(regionX, regionZ));
            if (file != null) {
                // Called outside the lock, so waiting for disk does not block other synchronized
                // calls.
                ThreadManager.awaitSave(file);
            }
            synchronized (this) {
                if (resolvedGeneration != generation) {
                    return null;
                }
                // Another thread may have loaded this region while this one waited.
                region = regions.get(key);
                if (region != null) {
                    return region;
                }
                if (file != null && Files.isRegularFile(file)) {
                    try {
                        region = ColumnRegion.load(file);
                    } catch (IOException e) {
                        VoxelConstants.getLogger().warn("Could not read 3D map region " + file, e);
                    }
                }
                if (region == null) {
                    if (!create) {
                        if (dir != null) {
                            absent.add(key, System.currentTimeMillis());
                        }
                        return null;
                    }
                    region = new ColumnRegion();
                }
                absent.remove(key);
                regions.put(key, region);
            }
        }
        return region;
    }

    /**
     * Never creates a region; returns null when none is in memory or on disk.
     */
    public ColumnChunk chunk(int chunkX, int chunkZ) {
        ColumnRegion region = region(chunkX >> 4, chunkZ >> 4, false);
        return region == null ? null : region.getChunk(chunkX, chunkZ);
    }

    /**
     * Returns 0 when no change was recorded for the chunk since the last world change.
     */
    public long changedAt(int chunkX, int chunkZ) {
        return changes.getOrDefault(((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL), 0L);
    }

    /**
     * Expected to be called repeatedly; saving comes before eviction, so just-saved regions are no
     * longer dirty and can be evicted in the same pass.
     */
    public void tick() {
        if (System.currentTimeMillis() - lastSave > SAVE_INTERVAL) {
            lastSave = System.currentTimeMillis();
            ThreadManager.saveExecutorService.execute(() -> {
                saveAll();
                evictIdle();
            });
        }
    }

    /**
     * A region with no recorded access counts as last used at time 0, so it is evicted unless
     * dirty.
     */
    private synchronized void evictIdle() {
        long now = System.currentTimeMillis();
        regions.keySet()
                .removeIf(key -> !dirty.contains(key) && now - lastAccess.getOrDefault(key, 0L) > IDLE_EVICT);
        lastAccess.keySet().retainAll(regions.keySet());
    }

    /**
     * Does nothing until a directory can be resolved; a failure to save visits is logged and does
     * not stop region saves.
     */
    public synchronized void saveAll() {
        File dir = directory();
        if (dir == null) {
            return;
        }
        try {
            saveVisits(dir);
        } catch (IOException e) {
            VoxelConstants.getLogger().warn("Could not save visited areas", e);
        }
        saveDirty(dir.toPath());
    }

    /**
     * Iterates a copy because keys are removed during the loop. A key whose region is no longer
     * loaded is dropped. A failed write keeps the key for the next pass. A successful write clears
     * any remembered miss, because the file now exists.
     */
    synchronized void saveDirty(Path dir) {
        for (String key : new ArrayList<>(dirty)) {
            ColumnRegion region = regions.get(key);
            if (region == null) {
                dirty.remove(key);
                continue;
            }
            try {
                Files.createDirectories(dir);
                region.save(regionFile(dir, key));
                dirty.remove(key);
                absent.remove(key);
            } catch (IOException e) {
                VoxelConstants.getLogger().warn("Could not save 3D map region " + key, e);
            }
        }
    }

    /**
     * Parses a key built by key back into region coordinates.
     */
    private static Path regionFile(Path dir, String key) {
        String[] parts = key.split(",");
        return dir.resolve(ColumnRegion.fileName(Integer.parseInt(parts[0]), Integer.parseInt(parts[1])));
    }

    /**
     * Returns null while the level is unset or a subworld is pending. Otherwise it builds
     * "<scrubbed subworld>/<scrubbed dimension storage name>/3d" under the data store's world
     * cache folder. The path is computed outside the lock and published under it only if the
     * generation is unchanged; the first value stored wins.
     */
    private File directory() {
        int resolvedGeneration = generation;
        File dir = directory;
        class_638 currentLevel = level;
        if (dir != null || currentLevel == null
                || VoxelConstants.getVoxelMapInstance().getPersistentMap().subworldPending()) {
            return dir;
        }
        String subworld = VoxelConstants.getVoxelMapInstance().getWaypointManager()
                .getCurrentSubworldDescriptor(false);
        String subworldPart = subworld == null || subworld.isEmpty() ? "" : TextUtils.scrubNameFile(subworld) + "/";
        String dimension = TextUtils.scrubNameFile(VoxelConstants.getVoxelMapInstance().getDimensionManager()
                .getDimensionContainerByWorld(currentLevel).getStorageName());
        dir = new File(VoxelConstants.getVoxelMapInstance().getDataStore()
                .getWorldCacheDir(subworldPart + dimension), "3d");
        synchronized (this) {
            if (resolvedGeneration != generation) {
                return null;
            }
            if (directory == null) {
                directory = dir;
            }
            return directory;
        }
    }

    /**
     * Only waypoints in the current world and dimension count, while overlay markers are all
     * checked. Distances stay squared; a waypoint at (200, 0) tested from (0, 0) gives 40000,
     * within 65536.
     */
    private boolean nearPointOfInterest(int x, int z) {
        double radiusSq = NEARBY_RADIUS * NEARBY_RADIUS;
        for (Waypoint waypoint : VoxelConstants.getVoxelMapInstance().getWaypointManager().getWaypoints()) {
            if (waypoint.inWorld && waypoint.inDimension) {
                double dx = waypoint.getX() - x;
                double dz = waypoint.getZ() - z;
                if (dx * dx + dz * dz <= radiusSq) {
                    return true;
                }
            }
        }
        for (OverlayMarker marker : OverlayManager.markers()) {
            double dx = marker.x() - x;
            double dz = marker.z() - z;
            if (dx * dx + dz * dz <= radiusSq) {
                return true;
            }
        }
        return false;
    }

    /**
     * For example region (-1, 2) gives "-1,2".
     */
    private static String key(int regionX, int regionZ) {
        return regionX + "," + regionZ;
    }

    // Remembers region keys that had no file on disk, so lookups are not repeated until the entry expires
    static final class MissingMemo {
        private final Map<String, Long> misses = new ConcurrentHashMap<>();
        private final long ttl;
        private final int maxEntries;

        MissingMemo(long ttl, int maxEntries) {
            this.ttl = ttl;
            this.maxEntries = maxEntries;
        }

        /**
         * Expired entries are removed on read; the two-argument remove skips an entry re-added
         * with a newer time in the meantime.
         */
        boolean contains(String key, long now) {
            Long at = misses.get(key);
            if (at == null) {
                return false;
            }
            if (now - at < ttl) {
                return true;
            }
            misses.remove(key, at);
            return false;
        }

        /**
         * When full, the whole map is cleared rather than only the oldest entries.
         */
        void add(String key, long now) {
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
