/*
 * Builds and caches one cave texture plus a fog mask per region. The caller polls texture() each
 * frame; a miss or changed y queues build() on the shared executor, which runs render, fill and
 * color and then passes the images to the client thread. There, the client thread clears the
 * pending key and registers both textures. The build callback changes textures, pending and
 * registered only on the client thread, while the colors cache is shared by worker threads through
 * the synchronized color(). After close(), late builds throw their images away.
 */
package com.zalmeren.voxelmap.persistent;

import com.zalmeren.voxelmap.VoxelConstants;
import com.zalmeren.voxelmap.persistent.columns.ColumnChunk;
import com.zalmeren.voxelmap.persistent.columns.ColumnRegion;
import com.zalmeren.voxelmap.textures.ConfiguredDynamicTexture;
import com.zalmeren.voxelmap.util.ARGB;
import com.zalmeren.voxelmap.util.BlockRepository;
import com.zalmeren.voxelmap.util.BlockTintSource;
import com.zalmeren.voxelmap.util.MutableBlockPos;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1011;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;

/// A 256x256 top-down texture per cached region holding each column's first
/// solid block at or below the requested y, shaded by how far below the view
/// it sits.
///
/// It is rebuilt lazily, off the render thread, only for regions the column
/// store already holds, and the texture is uploaded on the client thread.
final class CaveSlice {
    /**
     * Holds one entry per packed region key; an empty entry marks a region that produced no image,
     * so it is not rebuilt at the same y.
     */
    private final Map<Long, Entry> textures = new HashMap<>();
    /**
     * While a build is in flight, add returns false, so polling every frame queues at most one
     * build per region.
     */
    private final Set<Long> pending = new HashSet<>();
    private final Map<class_2680, Integer> colors = new IdentityHashMap<>();
    private final MutableBlockPos colorPos = new MutableBlockPos(0, 64, 0);
    private final Map<Long, class_2960> registered = new HashMap<>();
    /**
     * Read in the client-thread callback after being set on another call path; texture() clears it
     * so the object can build again after close().
     */
    private volatile boolean closed;

    /// Returns the region's cave layer texture, scheduling a rebuild when there
    /// is none for this y. Until the rebuild lands the previous texture keeps
    /// being returned; null means the region has no texture yet or no columns.
    class_2960 texture(ColumnStore store, int regionX, int regionZ, int y) {
        this.closed = false;
        // The mask stops a negative regionZ from sign-extending over regionX, so (1, -1) and (0,
        // -1) get different keys.
        long key = (long) regionX << 32 | (long) regionZ & 0xFFFFFFFFL;
        Entry entry = this.textures.get(key);
        // An empty entry at an older y also triggers a rebuild.
        if ((entry == null || entry.y != y) && this.pending.add(key)) {
            ThreadManager.executorService.execute(() -> this.build(store, key, regionX, regionZ, y));
        }
        return entry != null && !entry.empty ? entry.id : null;
    }

    /// The region's underground fog mask, or null when none has been built yet.
    class_2960 fog(int regionX, int regionZ) {
        Entry entry = this.textures.get((long) regionX << 32 | (long) regionZ & 0xFFFFFFFFL);
        return entry != null && !entry.empty ? entry.fog : null;
    }

    private void build(ColumnStore store, long key, int regionX, int regionZ, int y) {
        class_1011 image = null;
        class_1011 mask = null;
        try {
            image = this.render(store, regionX, regionZ, y);
            // The fog mask is built from the finished pixels, converted back to ARGB, as a
            // 256-wide grid.
            mask = image == null ? null : FogMask.build(Arrays.stream(image.method_48463()).map(ARGB::fromABGR).toArray(), 256);
        } catch (RuntimeException e) {
            VoxelConstants.getLogger().warn("Cave slice failed for region " + regionX + "," + regionZ, e);
        }

        class_1011 result = image;
        class_1011 fogMask = mask;
        // A failed or empty build still arrives here with a null result and is recorded as empty,
        // so it is not retried until y changes.
        class_310.method_1551().execute(() -> {
            this.pending.remove(key);
            if (result == null) {
                if (!this.closed) {
                    Entry old = this.textures.get(key);
                    this.textures.put(key, new Entry(y, null, old == null ? null : old.fog, true));
                }
            } else if (this.closed) {
                result.close();
                if (fogMask != null) {
                    fogMask.close();
                }
            } else {
                // The id depends only on the region, so every rebuild registers under the same id.
                class_2960 id = new class_2960("voxelmap", "cave_slice/" + regionX + "_" + regionZ);
                ConfiguredDynamicTexture texture = new ConfiguredDynamicTexture(() -> "VoxelMap cave slice", result);
                class_310.method_1551().method_1531().method_4616(id, texture);
                this.registered.put(key, id);
                class_2960 fogId = new class_2960("voxelmap", "cave_slice_fog/" + regionX + "_" + regionZ);
                this.textures.put(key, new Entry(y, id, FogMask.register(fogId, fogMask), false));
            }
        });
    }

    private class_1011 render(ColumnStore store, int regionX, int regionZ, int y) {
        class_1011 image = null;
        // With no region, the null image leads to an empty entry.
        ColumnRegion region = store.region(regionX, regionZ, false);
        if (region != null) {
            image = new class_1011(256, 256, true);
            boolean any;
            try {
                // The image is closed before the exception is rethrown, so the warning in build()
                // is all that remains.
                any = this.fill(image, region, regionX, regionZ, y);
            } catch (RuntimeException e) {
                image.close();
                throw e;
            }

            if (!any) {
                image.close();
                image = null;
            }
        }

        return image;
    }

    /// Paints every column that has a chunk; the rest keep the transparent
    /// fill.
    private boolean fill(class_1011 image, ColumnRegion region, int regionX, int regionZ, int y) {
        boolean any = false;

        for (int sx = 0; sx < 16; ++sx) {
            for (int sz = 0; sz < 16; ++sz) {
                // Region 2 with sx 3 reads chunk 35.
                ColumnChunk chunk = region.getChunk(regionX * 16 + sx, regionZ * 16 + sz);
                if (chunk != null) {
                    any = true;

                    for (int lx = 0; lx < 16; ++lx) {
                        for (int lz = 0; lz < 16; ++lz) {
                            // The search starts no higher than the chunk's stored top.
                            int solidY = chunk.firstSolidAtOrBelow(lx, Math.min(y, chunk.maxY()), lz);
                            // Columns with no solid block get this fixed color instead of a shaded
                            // block color.
                            int color = -15724528;
                            // Integer.MIN_VALUE means the search found no solid block.
                            if (solidY != 0x80000000) {
                                class_2680 state = region.blockState(chunk.stateAt(lx, solidY, lz));
                                // Shade drops by 1/40 per block below y, bounded by 0.3 and 1.0:
                                // 20 blocks down gives 0.5, and 28 or more gives 0.3.
                                float shadow = class_3532.method_15363(1.0F - (float) (y - solidY) / 40.0F, 0.3F, 1.0F);
                                color = ARGB.scaleRGB(this.color(state), shadow) | 0xFF000000;
                            }

                            // Pixel x is sx * 16 + lx, so chunk 3, column 5 lands at x 53.
                            image.method_4305(sx * 16 + lx, sz * 16 + lz, ARGB.toABGR(color));
                        }
                    }
                }
            }
        }
        return any;
    }

    /**
     * Synchronized because parallel builds share the colors map and colorPos.
     */
    private synchronized int color(class_2680 state) {
        Integer cached = this.colors.get(state);
        if (cached != null) {
            return cached;
        } else {
            int color;
            try {
                color = ARGB.fromABGR(VoxelConstants.getVoxelMapInstance().getColorManager().getBlockColorWithDefaultTint(this.colorPos, BlockRepository.getStateId(state)));
                BlockTintSource tint = BlockTintSource.get(state, 0);
                if (tint != null) {
                    // The tint's alpha is forced opaque so that multiplying keeps the block color
                    // opaque.
                    color = ARGB.multiply(color, tint.color(state) | 0xFF000000);
                }
            } catch (RuntimeException e) {
                // This fallback is cached too, so a failing state is looked up only once.
                color = -8355712;
            }

            this.colors.put(state, color);
            return color;
        }
    }

    void close() {
        // The flag is set first, so builds that land later discard their images.
        this.closed = true;

        for (Entry entry : this.textures.values()) {
            if (entry.fog != null) {
                // Fog ids live only in entries, so they are released here; base texture ids come
                // from registered.
                class_310.method_1551().method_1531().method_4615(entry.fog);
            }
        }

        for (class_2960 id : this.registered.values()) {
            class_310.method_1551().method_1531().method_4615(id);
        }

        this.registered.clear();
        this.textures.clear();
    }

    private record Entry(int y, class_2960 id, class_2960 fog, boolean empty) {
    }
}
