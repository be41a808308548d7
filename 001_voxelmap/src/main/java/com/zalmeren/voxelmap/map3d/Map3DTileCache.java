/*
 * Holds built tile meshes by long key in an access-ordered map, so iteration runs from least to
 * most recently used, and keeps a running byte total as the sum of each stored tile's bytes. put()
 * replaces any tile under the same key and then trims; trim() evicts from the oldest end, skipping
 * protected keys, until both budgets are met. An epoch counter and anchor coordinates are stored
 * alongside for callers.
 */
package com.zalmeren.voxelmap.map3d;

import com.mojang.blaze3d.buffers.GpuBuffer;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Cache of built tiles plus the area anchor. Tiles are kept in access order, so eviction removes the
 * least-recently-used tiles first once the byte or entry budget is exceeded. clear() releases every tile,
 * bumps the epoch and drops the anchor.
 */
final class Map3DTileCache {
    static final long MAX_BYTES = 256L * 1024 * 1024;
    static final int MAX_ENTRIES = 8192;
    /**
     * With accessOrder true, get() and put() move an entry to the end, which makes the iterator in
     * trim() visit least recently used tiles first.
     */
    private final LinkedHashMap<Long, Tile> tiles = new LinkedHashMap<>(16, 0.75f, true);

    private final long maxBytes;
    private final int maxEntries;
    private long bytes;
    private int epoch;

    private boolean anchored;
    private int anchorX;
    private int anchorZ;

    Map3DTileCache(long maxBytes, int maxEntries) {
        this.maxBytes = maxBytes;
        this.maxEntries = maxEntries;
    }

    Map3DTileCache.Tile get(long key) {
        return this.tiles.get(key);
    }

    void put(long key, Map3DTileCache.Tile tile, Set<Long> protect) {
        // Releasing the previous tile first subtracts its bytes and closes its buffer; otherwise
        // the total would count both tiles and the old buffer would stay open.
        this.remove(key);
        this.tiles.put(key, tile);
        this.bytes = this.bytes + tile.bytes;
        this.trim(protect);
    }

    void trim(Set<Long> protect) {
        Iterator<Map.Entry<Long, Tile>> iterator = this.tiles.entrySet().iterator();
        // Stops once both budgets are met or every entry has been visited. Protected tiles are
        // never evicted, so if they alone exceed the budget the cache stays over it. Example: with
        // maxEntries 2 and three tiles, the oldest of them protected, the second oldest is
        // removed.
        while ((this.bytes > this.maxBytes || this.tiles.size() > this.maxEntries) && iterator.hasNext()) {
            Map.Entry<Long, Tile> entry = iterator.next();
            if (!protect.contains(entry.getKey())) {
                iterator.remove();
                this.release(entry.getValue());
            }
        }
    }

    void remove(long key) {
        Map3DTileCache.Tile tile = this.tiles.remove(key);
        if (tile != null) {
            this.release(tile);
        }
    }

    void clear() {
        for (Map3DTileCache.Tile tile : this.tiles.values()) {
            this.release(tile);
        }

        this.tiles.clear();
        // The epoch differs before and after each clear.
        this.epoch++;
        // Only the flag resets; anchorX and anchorZ keep their old values until anchor() is called
        // again.
        this.anchored = false;
    }

    private void release(Map3DTileCache.Tile tile) {
        // Bytes are subtracted even for a tile with no buffer, so the total stays equal to the sum
        // over the stored tiles.
        this.bytes = this.bytes - tile.bytes;
        if (tile.buffer != null) {
            tile.buffer.close();
        }
    }

    boolean full() {
        return this.bytes > this.maxBytes;
    }

    long bytes() {
        return this.bytes;
    }

    int size() {
        return this.tiles.size();
    }

    int epoch() {
        return this.epoch;
    }

    boolean anchored() {
        return this.anchored;
    }

    int anchorX() {
        return this.anchorX;
    }

    int anchorZ() {
        return this.anchorZ;
    }

    void anchor(int anchorX, int anchorZ) {
        this.anchorX = anchorX;
        this.anchorZ = anchorZ;
        this.anchored = true;
    }

    /** A built tile mesh and its bookkeeping. */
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
