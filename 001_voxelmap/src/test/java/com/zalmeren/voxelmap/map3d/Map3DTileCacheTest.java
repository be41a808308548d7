/*
 * Tests Map3DTileCache's byte budget with 40-byte tiles against a limit of 100. Over budget, the
 * least recently used tile is evicted and its GPU buffer closed. Keep sets stop eviction, trim
 * applies a smaller keep set, and clear closes every remaining buffer and moves the epoch on.
 */
package com.zalmeren.voxelmap.map3d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.buffers.GpuBuffer;

import java.util.Set;

import org.junit.jupiter.api.Test;

class Map3DTileCacheTest {
    private static final ObliqueMapView.Spec SPEC = new ObliqueMapView.Spec(false, 1, -1, false, Integer.MAX_VALUE, 0);

    private static Map3DTileCache.Tile tile(GpuBuffer buffer, long bytes) {
        return new Map3DTileCache.Tile(SPEC, buffer, 6, 6, bytes, 1, Set.of(), 0, 0);
    }

    /** Over budget the least recently used tile goes, its buffer closed, unless kept; kept tiles may hold the cache over budget. */
    @Test
    void evictsLeastRecentlyUsedUnkeptTiles() {
        Map3DTileCache cache = new Map3DTileCache(100, 3);
        GpuBuffer[] buffers = new GpuBuffer[5];
        // Starts at 1, so each buffer's index matches its tile's key.
        for (int i = 1; i < 5; i++) {
            buffers[i] = new GpuBuffer(() -> "tile", GpuBuffer.USAGE_VERTEX, 4);
        }
        cache.put(1, tile(buffers[1], 40), Set.of());
        cache.put(2, tile(buffers[2], 40), Set.of());
        cache.get(1);
        // The get(1) above made tile 2 the least recently used, so adding tile 3, which brings the
        // total to 120 bytes, evicts tile 2.
        cache.put(3, tile(buffers[3], 40), Set.of());
        assertNull(cache.get(2));
        assertTrue(buffers[2].isClosed());
        assertEquals(80, cache.bytes());

        cache.put(4, tile(buffers[4], 40), Set.of(1L, 3L, 4L));
        assertEquals(120, cache.bytes());
        assertTrue(cache.full());
        // With only 4 kept, trim drops tile 1, the less recently used of 1 and 3, leaving 80
        // bytes.
        cache.trim(Set.of(4L));
        assertEquals(80, cache.bytes());
        assertTrue(buffers[1].isClosed());
        assertFalse(buffers[3].isClosed() || buffers[4].isClosed());

        cache.clear();
        assertEquals(0, cache.size());
        assertEquals(1, cache.epoch());
        assertTrue(buffers[3].isClosed() && buffers[4].isClosed());
    }
}
