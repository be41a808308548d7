/*
 * Holds built map tiles keyed by long in least-recently-used order and keeps a running byte total
 * from each tile's bytes field. Inserting or trimming evicts the oldest tiles not in the caller's
 * keep set until the byte and entry limits hold, closing each evicted tile's GPU buffer. clear
 * drops every tile, bumps an epoch counter and forgets the anchor position set by anchor.
 */
package com.zalmeren.voxelmap.map3d;

import com.mojang.renderpearl.api.buffers.GpuBuffer;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

final class Map3DTileCache {

    static final long MAX_BYTES = 256L * 1024 * 1024;
    static final int MAX_ENTRIES = 8192;
    // Access-ordered, so iteration starts at the least recently used tile
    private final LinkedHashMap<Long, Tile> tiles = new LinkedHashMap<>(16, 0.75F, true);
    private final long maxBytes;
    private final int maxEntries;
    /**
     * Sum of bytes over the tiles currently held; every removal path goes through release to
     * subtract it.
     */
    private long bytes;
    /**
     * Increases on every clear, so callers can tell tiles built before a clear from later ones.
     */
    private int epoch;
    private boolean anchored;
    private int anchorX;
    private int anchorZ;

    Map3DTileCache(long maxBytes, int maxEntries) {
        this.maxBytes = maxBytes;
        this.maxEntries = maxEntries;
    }

    Tile get(long key) {
        return tiles.get(key);
    }

    void put(long key, Tile tile, Set<Long> keep) {
        // Removing first closes any old buffer under the same key and keeps the byte total from
        // counting it twice.
        remove(key);
        tiles.put(key, tile);
        bytes += tile.bytes;
        trim(keep);
    }

    void trim(Set<Long> keep) {
        Iterator<Map.Entry<Long, Tile>> iterator = tiles.entrySet().iterator();

        // Stops once both limits hold or entries run out, so if every remaining tile is in keep
        // the cache can stay over its limits.
        while ((bytes > maxBytes || tiles.size() > maxEntries) && iterator.hasNext()) {
            Map.Entry<Long, Tile> entry = iterator.next();

            // E.g. with maxEntries 2, tiles A, B, C oldest first and keep = {A}, A is skipped and
            // B is evicted, leaving 2 entries.
            if (!keep.contains(entry.getKey())) {
                iterator.remove();
                release(entry.getValue());
            }
        }
    }

    void remove(long key) {
        Tile tile = tiles.remove(key);

        if (tile != null) {
            release(tile);
        }
    }

    void clear() {
        for (Tile tile : tiles.values()) {
            release(tile);
        }

        tiles.clear();
        epoch++;
        anchored = false;
    }

    private void release(Tile tile) {
        bytes -= tile.bytes;

        if (tile.buffer != null) {
            tile.buffer.close();
        }
    }

    /**
     * Looks only at bytes, not the entry count.
     */
    boolean full() {
        return bytes > maxBytes;
    }

    long bytes() {
        return bytes;
    }

    int size() {
        return tiles.size();
    }

    int epoch() {
        return epoch;
    }

    boolean anchored() {
        return anchored;
    }

    int anchorX() {
        return anchorX;
    }

    int anchorZ() {
        return anchorZ;
    }

    void anchor(int anchorX, int anchorZ) {
        this.anchorX = anchorX;
        this.anchorZ = anchorZ;
        anchored = true;
    }

    /**
     * indexCount covers all indices and solidIndexCount is the leading solid part; bytes is what
     * the cache counts toward its byte limit.
     */
    record Tile(
        ObliqueMapView.Spec spec,
        GpuBuffer buffer,
        int indexCount,
        int solidIndexCount,
        long bytes,
        int quads,
        Set<Long> missing,
        long builtAt,
        long startedAt
    ) {}
}
