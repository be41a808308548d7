/*
 * Keeps built tiles keyed by long in a LinkedHashMap in access order, so get and put move an entry
 * to the end and iteration begins at the least recently used. A running byte total is kept in step
 * with the map: put adds a tile's bytes, and release subtracts them and closes its vertex buffer.
 * trim evicts from the oldest end while either limit is exceeded, sparing keys in the keep set.
 * clear drops everything, bumps the epoch and forgets the anchor.
 */
package com.zalmeren.voxelmap.map3d;

import com.mojang.blaze3d.vertex.VertexBuffer;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Store of built tiles in access order, bounded by count and bytes. */
final class Map3DTileCache {
    /**
     * 256L << 20 is 268,435,456 bytes.
     */
    static final long MAX_BYTES = 256L << 20;
    static final int MAX_ENTRIES = 8_192;

    record Tile(ObliqueMapView.Spec spec, VertexBuffer buffer, int indexCount, int solidIndexCount, long bytes, int quads, Set<Long> missing, long builtAt, long startedAt) {
    }

    /**
     * The third constructor argument true selects access order, which makes the first entries in
     * iteration the least recently used.
     */
    private final LinkedHashMap<Long, Tile> tiles = new LinkedHashMap<>(16, 0.75F, true);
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

    Tile get(long key) {
        return this.tiles.get(key);
    }

    void put(long key, Tile tile, Set<Long> keep) {
        // Removing first keeps an existing tile under the same key from being counted twice, and
        // closes its buffer.
        remove(key);
        this.tiles.put(key, tile);
        this.bytes += tile.bytes;
        trim(keep);
    }

    void trim(Set<Long> keep) {
        Iterator<Map.Entry<Long, Tile>> iterator = this.tiles.entrySet().iterator();
        // The loop may end with limits still exceeded when every remaining entry is in keep; full
        // then keeps reporting true.
        while ((this.bytes > this.maxBytes || this.tiles.size() > this.maxEntries) && iterator.hasNext()) {
            Map.Entry<Long, Tile> entry = iterator.next();
            if (!keep.contains(entry.getKey())) {
                iterator.remove();
                release(entry.getValue());
            }
        }
    }

    void remove(long key) {
        Tile tile = this.tiles.remove(key);
        if (tile != null) {
            release(tile);
        }
    }

    void clear() {
        for (Tile tile : this.tiles.values()) {
            release(tile);
        }
        this.tiles.clear();
        // The epoch changes on every clear, so a value stored earlier can be compared to detect
        // that a clear happened.
        this.epoch++;
        this.anchored = false;
    }

    private void release(Tile tile) {
        this.bytes -= tile.bytes;
        if (tile.buffer != null) {
            tile.buffer.close();
        }
    }

    boolean full() {
        return this.bytes > this.maxBytes || this.tiles.size() > this.maxEntries;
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

    void anchor(int x, int z) {
        this.anchorX = x;
        this.anchorZ = z;
        this.anchored = true;
    }
}
