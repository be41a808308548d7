/*
 * Builds and caches one 256×256 top-down image per region, with a fog mask for each. Each image
 * shows the first solid block at or below a chosen height, darkened by depth. texture() is the
 * entry point: it returns whatever is cached and queues a build on ThreadManager.executorService
 * when nothing is cached or the cache was built for another height. The pixels are rendered
 * off-thread, and the texture is created and stored in a callback passed to execute. fog() reads
 * the same cache. close() releases every id and sets closed, so builds that finish later drop
 * their images.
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
import com.mojang.blaze3d.platform.NativeImage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;

final class CaveSlice {

    /**
     * y is the slice height the entry was built for. empty marks a region with no stored chunks or
     * a failed build, so both getters return null for it.
     */
    private record Entry(int y, ResourceLocation id, ResourceLocation fog, boolean empty) {}

    /**
     * Last finished entry per packed region key; a stale entry is kept until its rebuild lands.
     */
    private final Map<Long, Entry> textures = new HashMap<>();
    /**
     * Keys with a build in flight, so each region has at most one queued build at a time.
     */
    private final Set<Long> pending = new HashSet<>();
    /**
     * Identity-keyed cache of block colours, filled from worker threads through color().
     */
    private final Map<BlockState, Integer> colors = new IdentityHashMap<>();
    private final MutableBlockPos colorPos = new MutableBlockPos(0, 64, 0);
    /**
     * Slice texture ids per key, released in close().
     */
    private final Map<Long, ResourceLocation> registered = new HashMap<>();
    private volatile boolean closed;

    /**
     * The key is masked so a negative regionZ, such as -1, cannot sign-extend over regionX in the
     * high bits.
     */
    ResourceLocation texture(ColumnStore store, int regionX, int regionZ, int y) {
        closed = false;
        // region X in the high 32 bits, region Z in the low 32 bits
        long key = ((long) regionX << 32) | (regionZ & 0xFFFFFFFFL);
        Entry entry = this.textures.get(key);
        // A queued build is skipped while pending still holds the key, so repeated calls during
        // one frame queue a single build.
        if ((entry == null || entry.y != y) && this.pending.add(key)) {
            ThreadManager.executorService.execute(() -> build(store, key, regionX, regionZ, y));
        }
        // While a rebuild for a new y runs, the old height's texture is still returned.
        return entry == null || entry.empty ? null : entry.id;
    }

    ResourceLocation fog(int regionX, int regionZ) {
        Entry entry = this.textures.get(((long) regionX << 32) | (regionZ & 0xFFFFFFFFL));
        return entry == null || entry.empty ? null : entry.fog;
    }

    private void build(ColumnStore store, long key, int regionX, int regionZ, int y) {
        NativeImage image = null;
        NativeImage mask = null;
        try {
            image = render(store, regionX, regionZ, y);
            mask = image == null ? null : FogMask.build(Arrays.stream(image.m_266370_()).map(ARGB::fromABGR).toArray(), 256);
        } catch (RuntimeException ex) {
            // The failure is logged and image stays null, so the callback stores an empty entry
            // instead of retrying forever.
            VoxelConstants.getLogger().warn("Cave slice failed for region " + regionX + "," + regionZ, ex);
        }
        NativeImage result = image;
        NativeImage fogMask = mask;
        // pending is cleared only here, after the result is stored, so no second build for the key
        // starts before this one finishes.
        Minecraft.m_91087_().execute(() -> {
            this.pending.remove(key);
            if (result == null) {
                if (!this.closed) {
                    Entry old = this.textures.get(key);
                    this.textures.put(key, new Entry(y, null, old == null ? null : old.fog, true));
                }
                return;
            }
            // A close() that ran during the build discards the native images rather than
            // registering ids that close() has already passed.
            if (this.closed) {
                result.close();
                if (fogMask != null) {
                    fogMask.close();
                }
                return;
            }
            ResourceLocation id = new ResourceLocation("voxelmap", "cave_slice/" + regionX + "_" + regionZ);
            ConfiguredDynamicTexture texture = new ConfiguredDynamicTexture(() -> "VoxelMap cave slice", result);
            Minecraft.m_91087_().m_91097_().m_118495_(id, texture);
            this.registered.put(key, id);
            ResourceLocation fogId = new ResourceLocation("voxelmap", "cave_slice_fog/" + regionX + "_" + regionZ);
            this.textures.put(key, new Entry(y, id, FogMask.register(fogId, fogMask), false));
        });
    }

    private NativeImage render(ColumnStore store, int regionX, int regionZ, int y) {
        NativeImage image = null;
        // The false argument is passed to store.region(); when it returns null, no image is made
        // and the region is treated as empty.
        ColumnRegion region = store.region(regionX, regionZ, false);
        if (region != null) {
            image = new NativeImage(256, 256, true);
            boolean any;
            try {
                any = fill(image, region, regionX, regionZ, y);
            } catch (RuntimeException ex) {
                // The native image is freed before rethrowing, because build() never sees it.
                image.close();
                throw ex;
            }
            // A region with no chunks at all gives null, not an all-dark image.
            if (!any) {
                image.close();
                image = null;
            }
        }
        return image;
    }

    private boolean fill(NativeImage image, ColumnRegion region, int regionX, int regionZ, int y) {
        boolean any = false;
        for (int subX = 0; subX < 16; subX++) {
            for (int subZ = 0; subZ < 16; subZ++) {
                // Chunk coordinates are the region's 16×16 chunk grid, so chunk (subX, subZ) fills
                // pixels subX*16 to subX*16+15.
                ColumnChunk chunk = region.getChunk((regionX * 16) + subX, (regionZ * 16) + subZ);
                if (chunk == null) {
                    continue;
                }
                any = true;
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        // The search starts at y clamped to the chunk's top. Integer.MIN_VALUE
                        // means no solid block was found, and the pixel stays 0xFF101010.
                        int solid = chunk.firstSolidAtOrBelow(x, Math.min(y, chunk.maxY()), z);
                        int color = 0xFF101010;
                        if (solid != Integer.MIN_VALUE) {
                            BlockState state = region.blockState(chunk.stateAt(x, solid, z));
                            // Each block below y fades the colour by 1/40, floored at 0.3. With
                            // y=64 and solid=44, 1-20/40 gives 0.5; with solid=20, the result -0.1
                            // is clamped to 0.3.
                            float shade = Mth.m_14036_(1.0F - (float) (y - solid) / 40.0F, 0.3F, 1.0F);
                            color = ARGB.scaleRGB(color(state), shade) | 0xFF000000;
                        }
                        // Colours are worked in ARGB and converted only when written, so FogMask
                        // gets them back through ARGB::fromABGR.
                        image.m_84988_((subX * 16) + x, (subZ * 16) + z, ARGB.toABGR(color));
                    }
                }
            }
        }
        return any;
    }

    /**
     * synchronized because several executor builds can call this at once on the shared maps and
     * colorPos.
     */
    private synchronized int color(BlockState state) {
        Integer cached = this.colors.get(state);
        if (cached != null) {
            return cached;
        }
        int color;
        try {
            color = ARGB.fromABGR(VoxelConstants.getVoxelMapInstance().getColorManager().getBlockColorWithDefaultTint(this.colorPos, BlockRepository.getStateId(state)));
            BlockTintSource tint = BlockTintSource.get(state, 0);
            if (tint != null) {
                color = ARGB.multiply(color, tint.color(state) | 0xFF000000);
            }
        } catch (RuntimeException ex) {
            // A lookup failure gives a fixed grey that is cached too, so a failing state is not
            // looked up again.
            color = 0xFF808080;
        }
        this.colors.put(state, color);
        return color;
    }

    /**
     * closed stays set until the next texture() call. Fog ids come from the entries and slice ids
     * from registered, and each is passed to m_118513_ before both maps are cleared.
     */
    void close() {
        this.closed = true;
        for (Entry entry : this.textures.values()) {
            if (entry.fog != null) {
                Minecraft.m_91087_().m_91097_().m_118513_(entry.fog);
            }
        }
        for (ResourceLocation id : this.registered.values()) {
            Minecraft.m_91087_().m_91097_().m_118513_(id);
        }
        this.registered.clear();
        this.textures.clear();
    }

}
