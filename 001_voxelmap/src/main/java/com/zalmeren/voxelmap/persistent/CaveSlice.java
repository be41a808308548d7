/*
 * Builds and caches one 256 by 256 cave texture per map region, coloured by the first solid block
 * at or below a chosen Y and darkened by depth, plus a fog mask made from its pixels. texture()
 * returns the last finished image and queues at most one background build per region. Each build
 * renders on a worker thread, then the client thread registers the result and stores an Entry.
 * close() releases what was registered.
 */
package com.zalmeren.voxelmap.persistent;

import com.zalmeren.voxelmap.VoxelConstants;
import com.zalmeren.voxelmap.persistent.columns.ColumnChunk;
import com.zalmeren.voxelmap.persistent.columns.ColumnRegion;
import com.zalmeren.voxelmap.textures.ConfiguredDynamicTexture;
import com.zalmeren.voxelmap.util.BlockRepository;
import com.zalmeren.voxelmap.util.MutableBlockPos;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.world.level.block.state.BlockState;

final class CaveSlice {
    /**
     * Holds the last finished result for each packed region key; the stored y lets texture() tell
     * when a rebuild is needed.
     */
    private final Map<Long, Entry> textures = new HashMap<>();
    private final Set<Long> pending = new HashSet<>();
    /**
     * Caches colours per state by identity; worker threads share it, and the synchronized color()
     * guards it.
     */
    private final Map<BlockState, Integer> colors = new IdentityHashMap<>();
    private final MutableBlockPos colorPos = new MutableBlockPos(0, 64, 0);
    private final Map<Long, Identifier> registered = new HashMap<>();
    private volatile boolean closed;

    private record Entry(int y, Identifier id, Identifier fog, boolean empty) {
    }

    Identifier texture(ColumnStore source, int rx, int rz, int y) {
        this.closed = false;
        // Packs rx into the high 32 bits and rz into the low 32; masking stops a negative rz from
        // sign-extending over rx, so rx=1, rz=-1 gives 0x00000001FFFFFFFF.
        long key = (long) rx << 32 | rz & 4294967295L;
        Entry entry = this.textures.get(key);
        if (entry == null || entry.y != y) {
            if (this.pending.add(key)) {
                ThreadManager.executorService.execute(() -> this.build(source, key, rx, rz, y));
            }
        }

        // While a rebuild for a new y is pending, the stale image is still returned; null means no
        // image yet or an empty region.
        return entry != null && !entry.empty ? entry.id : null;
    }

    Identifier fog(int rx, int rz) {
        Entry entry = this.textures.get((long) rx << 32 | rz & 4294967295L);
        return entry != null && !entry.empty ? entry.fog : null;
    }

    private void build(ColumnStore source, long key, int rx, int rz, int y) {
        NativeImage image = null;
        NativeImage fog = null;

        // A failure in either step is logged and treated like an empty region, so the
        // client-thread task still clears the pending key.
        try {
            image = this.render(source, rx, rz, y);
            fog = image == null ? null : FogMask.build(image.getPixels(), 256);
        } catch (RuntimeException e) {
            VoxelConstants.getLogger().warn("Cave slice failed for region " + rx + "," + rz, e);
        }

        NativeImage done = image;
        NativeImage fogMask = fog;
        // Removing the key here, on the client thread, lets a later poll schedule a build again.
        Minecraft.getInstance().execute(() -> {
            this.pending.remove(key);
            if (done == null) {
                if (!this.closed) {
                    Entry old = this.textures.get(key);
                    // Recording an empty entry at this y stops texture() from rebuilding on every
                    // poll, while any older fog mask is kept.
                    this.textures.put(key, new Entry(y, null, old == null ? null : old.fog, true));
                }
            } else if (this.closed) {
                done.close();
                if (fogMask != null) {
                    fogMask.close();
                }
            } else {
                Identifier id = Identifier.fromNamespaceAndPath("voxelmap", "cave_slice/" + rx + "_" + rz);
                ConfiguredDynamicTexture texture = new ConfiguredDynamicTexture(() -> "VoxelMap cave slice", done);
                Minecraft.getInstance().getTextureManager().register(id, texture);
                this.registered.put(key, id);
                Identifier fogId = Identifier.fromNamespaceAndPath("voxelmap", "cave_slice_fog/" + rx + "_" + rz);
                this.textures.put(key, new Entry(y, id, FogMask.register(fogId, fogMask), false));
            }
        });
    }

    private NativeImage render(ColumnStore source, int rx, int rz, int y) {
        NativeImage image = null;
        ColumnRegion region = source.region(rx, rz, false);

        if (region != null) {
            image = new NativeImage(256, 256, true);
            boolean any;
            try {
                any = this.fill(image, region, rx, rz, y);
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

    private boolean fill(NativeImage image, ColumnRegion region, int rx, int rz, int y) {
        boolean any = false;

        // Each of the 16 by 16 chunks fills a 16 by 16 pixel block, so chunk (cx, cz) starts at
        // pixel (cx*16, cz*16).
        for (int cx = 0; cx < 16; ++cx) {
            for (int cz = 0; cz < 16; ++cz) {
                ColumnChunk chunk = region.getChunk(rx * 16 + cx, rz * 16 + cz);
                if (chunk != null) {
                    any = true;

                    for (int x = 0; x < 16; ++x) {
                        for (int z = 0; z < 16; ++z) {
                            int top = chunk.firstSolidAtOrBelow(x, Math.min(y, chunk.maxY()), z);
                            // Columns with no solid block at or under the slice keep this fixed
                            // dark colour.
                            int argb = -15724528;
                            if (top != Integer.MIN_VALUE) {
                                BlockState state = region.blockState(chunk.stateAt(x, top, z));
                                // Brightness falls linearly with depth below y and is floored at
                                // 0.3: with y=64, a block at 44 gets 0.5 and one at 0 gets 0.3.
                                float shade = Math.clamp(1.0F - (float) (y - top) / 40.0F, 0.3F, 1.0F);
                                argb = ARGB.scaleRGB(this.color(state), shade) | 0xFF000000;
                            }

                            image.setPixel(cx * 16 + x, cz * 16 + z, argb);
                        }
                    }
                }
            }
        }

        return any;
    }

    private synchronized int color(BlockState state) {
        Integer cached = this.colors.get(state);
        if (cached != null) {
            return cached;
        } else {
            int argb;
            // Multiplies the colour manager's default-tint colour, converted from ABGR, by the
            // opaque tint from layer 0; any runtime failure caches a fixed fallback colour for the
            // state instead.
            try {
                argb = ARGB.fromABGR(VoxelConstants.getVoxelMapInstance().getColorManager().getBlockColorWithDefaultTint(this.colorPos, BlockRepository.getStateId(state)));
                BlockTintSource tints = Minecraft.getInstance().getBlockColors().getTintSource(state, 0);
                if (tints != null) {
                    argb = ARGB.multiply(argb, tints.color(state) | 0xFF000000);
                }
            } catch (RuntimeException e) {
                argb = -8355712;
            }

            this.colors.put(state, argb);
            return argb;
        }
    }

    void close() {
        // This is set first so builds already in flight free their images when they land; a later
        // texture() call clears it again.
        this.closed = true;

        for (Entry entry : this.textures.values()) {
            if (entry.fog != null) {
                Minecraft.getInstance().getTextureManager().release(entry.fog);
            }
        }

        for (Identifier id : this.registered.values()) {
            Minecraft.getInstance().getTextureManager().release(id);
        }

        this.registered.clear();
        this.textures.clear();
    }
}
