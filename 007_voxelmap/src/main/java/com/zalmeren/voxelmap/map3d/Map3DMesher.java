/*
 * Builds vertex meshes for square tiles of chunks from stored column data, and from the persistent
 * surface map where no column data exists. buildTile sets up a grid of lazily loaded per-chunk
 * Dense copies, one chunk wider than the tile on every side. In surface mode it first spreads the
 * high light nibble sideways and downward into overhangs. build then meshes loaded chunks block by
 * block in two passes, and covers chunks without data with merged heightfield quads. Every quad
 * goes through reserve, which caps the count at MAX_QUADS and stops all loops once full. Per-tile
 * state is dropped in a finally block, and Dense arrays are recycled through a thread-local pool.
 */
package com.zalmeren.voxelmap.map3d;

import com.zalmeren.voxelmap.ColorManager;
import com.zalmeren.voxelmap.VoxelConstants;
import com.zalmeren.voxelmap.persistent.CachedRegion;
import com.zalmeren.voxelmap.persistent.ColumnStore;
import com.zalmeren.voxelmap.persistent.CompressibleMapData;
import com.zalmeren.voxelmap.persistent.PersistentMap;
import com.zalmeren.voxelmap.persistent.columns.ColumnChunk;
import com.zalmeren.voxelmap.persistent.columns.ColumnRegion;
import com.zalmeren.voxelmap.persistent.columns.ColumnRun;
import com.zalmeren.voxelmap.util.BlockRepository;
import com.zalmeren.voxelmap.util.BlockTintSource;
import com.zalmeren.voxelmap.util.FluidModel;
import com.zalmeren.voxelmap.util.MutableBlockPos;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

import net.minecraft.class_1058;
import net.minecraft.class_10889;
import net.minecraft.class_1959;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2404;
import net.minecraft.class_2464;
import net.minecraft.class_2680;
import net.minecraft.class_287;
import net.minecraft.class_290;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3610;
import net.minecraft.class_4608;
import net.minecraft.class_5611;
import net.minecraft.class_5819;
import net.minecraft.class_638;
import net.minecraft.class_765;
import net.minecraft.class_773;
import net.minecraft.class_777;
import net.minecraft.class_9799;
import net.minecraft.class_9801;
import net.minecraft.class_9848;

import org.joml.Vector3fc;

public final class Map3DMesher {
    /**
     * Upper bound on quads counted by reserve. When it is reached, full is set and every meshing
     * loop stops adding geometry.
     */
    public static final int MAX_QUADS = 1000000;
    /**
     * Indexed by ordinal for faceLights. The visible and edges masks in meshBlock use one bit per
     * ordinal.
     */
    private static final class_2350[] DIRECTIONS = class_2350.values();
    /**
     * The two directions whose method_10148 offset steps along x. meshHeightfield draws the
     * x-facing walls of a merged z-run by looping over these; the two z-facing walls are drawn
     * separately.
     */
    private static final class_2350[] WEST_EAST = { class_2350.field_11039, class_2350.field_11034 };
    /**
     * Packed light returned for cells outside loaded column data and for faces above cutY. It is
     * built with the same method_23687 packing that lightAt applies to stored bytes.
     */
    private static final int OPEN_SKY = class_765.method_23687(0, 15);
    private static final int SHADE_SKY = 8;
    /**
     * Per-thread pool of Dense buffers. buildTile refills it in its finally block and load draws
     * from it through Dense.reuse.
     */
    private static final ThreadLocal<ArrayDeque<Dense>> SPARE = ThreadLocal.withInitial(ArrayDeque::new);
    /**
     * Returned for null entries in Dense and for cells above a chunk's Y range, or above cutY.
     */
    private static final class_2680 AIR = BlockRepository.air.method_9564();
    private static final class_2680 SOLID = class_2246.field_10340.method_9564();
        private final ColumnStore store;
        private final class_638 level;
        private final int originX;
        private final int originZ;
        private final boolean textured;
        /**
         * Integer.MAX_VALUE selects surface mode (surfaceOnly). Any other value caps the top Y
         * meshed in each column.
         */
        private final int cutY;
        /**
         * Lowest Y reached by walls, and the default edgeFloorY for each column.
         */
        private final int wallFloorY;
        /**
         * Reset for every column in meshChunk. Edge columns lower it to the chunk's minY, which
         * changes what solidOutside and unexplored report for neighbouring cells.
         */
        private int edgeFloorY;
        private final PersistentMap map = VoxelConstants.getVoxelMapInstance().getPersistentMap();
        /**
         * With min 1 and max 0, blockDense returns null for every chunk until setBlockArea is
         * called. Without that call, only heightfield geometry is built.
         */
        private int blockMinX = 1;
        private int blockMinZ = 1;
        private int blockMaxX;
        private int blockMaxZ;
        /**
         * Bit mask over direction ordinals that heightWall checks. -1 enables every wall until
         * buildTile stores the caller's mask.
         */
        private int sides = -1;
        private final boolean surfaceOnly;
        private final BooleanSupplier cancelled;
        /**
         * Region keys that pack the region x in the high 32 bits and the region z in the low 32
         * bits. Entries are added when needed map data was not loaded.
         */
        private final Set<Long> missingRegions = new HashSet<>();
        /**
         * Optional so that regions without surface data are cached too, and not looked up again
         * within the same tile. lastSurfaceKey and lastSurface form a one-entry fast path in front
         * of this map.
         */
        private final Map<Long, Optional<Surface>> surfaces = new HashMap<>();
        private long lastSurfaceKey;
        private Optional<Surface> lastSurface;
        /**
         * Square of gridSize by gridSize chunks, indexed gx * gridSize + gz. gridLoaded separates
         * "not loaded yet" from "loaded, but no data (null)".
         */
        private Dense[] grid = new Dense[0];
        private boolean[] gridLoaded = new boolean[0];
        private int gridMinX;
        private int gridMinZ;
        private int gridSize;
        /**
         * Light for each face direction, written while visibility is tested in meshBlock and read
         * when that face's quads are emitted.
         */
        private final int[] faceLights = new int[DIRECTIONS.length];
        /**
         * Memo of the last tint index and its colour. meshBlock resets it to Integer.MIN_VALUE for
         * each block, because tints depend on position.
         */
        private int tintIndex;
        private int tintColor;
        private final Map<class_2680, Integer> colorCache = new IdentityHashMap<>();
        private final Map<class_2680, Integer> baseColorCache = new IdentityHashMap<>();
        /**
         * Colour per state and per value from the surface biome lookup, used for coarse
         * heightfield cells. Cells that share both inputs then share one tint computation.
         */
        private final Map<class_2680, Map<class_1959, Integer>> biomeColorCache = new IdentityHashMap<>();
        private final class_773 models;
        /**
         * Seeded here, then reseeded per block in meshBlock from the position, so the same model
         * parts are picked for a block every time it is rebuilt.
         */
        private final class_5819 random = class_5819.method_43049(0L);
        private final List<class_10889> parts = new ArrayList<>();
        private final class_2338.class_2339 pos = new class_2338.class_2339();
        private final MutableBlockPos colorPos = new MutableBlockPos(0, 0, 0);
        private int quads;
        /**
         * Stays Integer.MAX_VALUE unless the block path runs; solidQuads() clamps it to quads.
         */
        private int solidQuads = Integer.MAX_VALUE;
        private boolean full;
        private class_1058 whiteSprite;

        /**
         * Stores the settings only. setBlockArea decides which chunks come from column data, and
         * buildTile does the work.
         */
        public Map3DMesher(ColumnStore store, class_638 level, int originX, int originZ, boolean textured, int cutY, int wallFloorY, BooleanSupplier cancelled) {
            this.store = store;
            this.level = level;
            this.originX = originX;
            this.originZ = originZ;
            this.textured = textured;
            this.cutY = cutY;
            this.wallFloorY = wallFloorY;
            this.edgeFloorY = wallFloorY;
            this.surfaceOnly = cutY == Integer.MAX_VALUE;
            this.cancelled = cancelled;
            class_310 minecraft = class_310.method_1551();
            this.models = minecraft.method_1541().method_3351();
        }

        public int quads() {
            return this.quads;
        }

        /**
         * Quad count at the end of pass 0 (the non-fluid pass), clamped to the total. Example: a
         * heightfield-only tile with 500 quads never sets solidQuads, so this returns 500.
         */
        public int solidQuads() {
            return Math.min(this.solidQuads, this.quads);
        }

        public Set<Long> missingRegions() {
            return this.missingRegions;
        }

        /**
         * The values are compared against chunk coordinates in blockDense; both ends are
         * inclusive.
         */
        public void setBlockArea(int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {
            this.blockMinX = minChunkX;
            this.blockMinZ = minChunkZ;
            this.blockMaxX = maxChunkX;
            this.blockMaxZ = maxChunkZ;
        }

        /**
         * Tile coordinates are in units of tileChunks chunks. Example: tileX 3 with tileChunks 8
         * covers chunks 24 to 31, and the grid starts at chunk 23 with size 10. The grid and the
         * surface cache are reset for every call; the quad count is not.
         */
        public class_9801 buildTile(class_9799 bytes, int tileX, int tileZ, int tileChunks, boolean blocks, int cell, int sides) {
            this.sides = sides;
            this.quads = 0;
            this.solidQuads = Integer.MAX_VALUE;
            this.full = false;
            class_287 builder = new class_287(bytes, VertexFormat.class_5596.field_27382, class_290.field_1580);
            int minX = tileX * tileChunks;
            int minZ = tileZ * tileChunks;
            this.gridMinX = minX - 1;
            this.gridMinZ = minZ - 1;
            this.gridSize = tileChunks + 2;
            // Fresh arrays for every tile. Every slot starts unloaded, and dense fills it on first
            // access.
            this.grid = new Dense[this.gridSize * this.gridSize];
            this.gridLoaded = new boolean[this.grid.length];

            try {
                // This must run before build, because it raises stored light and recomputes
                // firstLit, which litFloor and meshChunk then read.
                if (blocks && this.surfaceOnly) {
                    this.exposeOverhangs();
                }
                return this.build(builder, minX, minZ, tileChunks, blocks, cell);
            } finally {
                // Runs even when CancellationException escapes, so the buffers still return to the
                // pool. The pool never grows beyond one grid's worth.
                ArrayDeque<Dense> spare = SPARE.get();

                for (Dense dense : this.grid) {
                    if (dense != null && spare.size() < this.grid.length) {
                        spare.push(dense);
                    }
                }

                this.grid = new Dense[0];
                this.gridLoaded = new boolean[0];
                // The surface cache lasts for one tile only. Nulling lastSurface makes the next
                // surface call take the map path instead of reusing an old entry.
                this.surfaces.clear();
                this.lastSurface = null;
            }
        }

        /**
         * Pass 0 emits non-fluid geometry and pass 1 emits fluids, so every fluid quad follows
         * every solid one in the buffer; solidQuads marks the boundary. Chunks without column data
         * get a 16-block heightfield in pass 0, in surface mode only. When blocks is false, the
         * whole tile is one heightfield.
         */
        private class_9801 build(class_287 builder, int minX, int minZ, int tileChunks, boolean blocks, int cell) {
            if (blocks) {
                for (int pass = 0; pass < 2; pass++) {
                    for (int cx = minX; cx < minX + tileChunks && !this.full; cx++) {
                        for (int cz = minZ; cz < minZ + tileChunks && !this.full; cz++) {
                            this.checkCancelled();
                            Dense dense = this.blockDense(cx, cz);
                            if (dense != null) {
                                this.meshChunk(builder, dense, cx, cz, pass == 1);
                            } else if (this.surfaceOnly && pass == 0) {
                                this.meshHeightfield(builder, cx * 16, cz * 16, 16, cell);
                            }
                        }
                    }

                    if (pass == 0) {
                        this.solidQuads = this.quads;
                    }
                }
            } else if (this.surfaceOnly) {
                this.meshHeightfield(builder, minX * 16, minZ * 16, tileChunks * 16, cell);
            }

            return builder.method_60794();
        }

        /**
         * Counts the quad before any vertex is written. Callers must write no vertices when this
         * returns false, or the vertex count would no longer match the quad count.
         */
        private boolean reserve() {
            if (this.quads >= MAX_QUADS) {
                this.full = true;
                return false;
            } else {
                this.quads++;
                return true;
            }
        }

        /**
         * Polled between chunks, between Y layers and between heightfield rows. The exception
         * leaves buildTile through its finally block.
         */
        private void checkCancelled() {
            if (this.cancelled.getAsBoolean()) {
                throw new CancellationException();
            }
        }

        /**
         * Walks each column from the top down, from min(maxY, cutY) to a floor. In surface mode
         * the floor is litFloor; otherwise it is wallFloorY, clamped to the chunk's minY.
         */
        private void meshChunk(class_287 builder, Dense dense, int chunkX, int chunkZ, boolean fluids) {
            for (int localX = 0; localX < 16 && !this.full; localX++) {
                for (int localZ = 0; localZ < 16; localZ++) {
                    int worldX = chunkX * 16 + localX;
                    int worldZ = chunkZ * 16 + localZ;
                    // A result of Integer.MIN_VALUE marks an edge column, where some neighbour
                    // chunk is missing or starts higher.
                    int litFloor = this.surfaceOnly ? this.litFloor(dense, worldX, worldZ) : 0;
                    boolean edgeColumn = litFloor == Integer.MIN_VALUE;
                    // Lowering edgeFloorY to the chunk's bottom makes solidOutside treat
                    // neighbouring missing cells below it as solid. unexplored then flags faces
                    // above it.
                    this.edgeFloorY = edgeColumn ? dense.minY : this.wallFloorY;
                    boolean roofed = false;
                    int y = Math.min(dense.maxY, this.cutY);
                    // An edge column's floor of Integer.MIN_VALUE clamps to the chunk's minY, so
                    // the whole column is scanned.
                    int minY = this.surfaceOnly ? Math.max(dense.minY, litFloor) : Math.max(dense.minY, this.wallFloorY);

                    for (; y >= minY; y--) {
                        class_2680 state = dense.state(localX, y, localZ);
                        // Computed before roofed is updated, so the first covering block is never
                        // enclosed itself. Only cells below a cover, in edge columns, with high
                        // nibble 0 qualify.
                        boolean enclosed = edgeColumn && roofed && (dense.light(localX, y, localZ) >> 4 & 15) == 0;
                        // A cell counts as a cover when method_26215 is false and it holds no
                        // fluid.
                        roofed |= !state.method_26215() && state.method_26227().method_15769();
                        if (fluids) {
                            class_3610 fluid = state.method_26227();
                            if (!fluid.method_15769()) {
                                this.meshFluid(builder, fluid.method_15759(), worldX, y, worldZ, enclosed);
                            }
                        } else if (!state.method_26215() && !(state.method_26204() instanceof class_2404) && state.method_26217() == class_2464.field_11458) {
                            this.meshBlock(builder, state, worldX, y, worldZ, false);
                        } else if (enclosed) {
                            this.meshBlock(builder, SOLID, worldX, y, worldZ, true);
                        }
                    }
                }
            }
        }

        // Spreads sky light sideways through open cells and down onto covered floors so overhangs get meshed.
        private void exposeOverhangs() {
            // The Y range spans every loaded chunk in the grid. With none loaded, minY stays above
            // maxY and the sweeps are skipped.
            int size = this.gridSize * 16;
            int minY = Integer.MAX_VALUE;
            int maxY = Integer.MIN_VALUE;

            for (int gx = 0; gx < this.gridSize; gx++) {
                for (int gz = 0; gz < this.gridSize; gz++) {
                    Dense dense = this.blockDense(this.gridMinX + gx, this.gridMinZ + gz);
                    if (dense != null) {
                        minY = Math.min(minY, dense.minY);
                        maxY = Math.max(maxY, dense.maxY);
                    }
                }
            }

            // For each Y, every block row and column of the grid is swept in both directions. A
            // run starts at a passable cell with a nonzero high nibble and carries the value 8
            // through the passable cells after it. Example along a row: lit, air, air, stone, air
            // raises the two air cells and stops at the stone, so the last cell gains nothing.
            for (int y = minY; y <= maxY; y++) {
                this.checkCancelled();

                for (boolean alongX : new boolean[] { true, false }) {
                    for (int line = 0; line < size; line++) {
                        for (int step = -1; step <= 1; step += 2) {
                            boolean open = false;

                            // Sweeps forward when step is +1 and backward when step is -1, so runs
                            // spread both ways.
                            for (int t = step > 0 ? 0 : size - 1; t >= 0 && t < size; t += step) {
                                int x = this.gridMinX * 16 + (alongX ? t : line);
                                int z = this.gridMinZ * 16 + (alongX ? line : t);
                                Dense dense = this.blockDense(x >> 4, z >> 4);
                                if (dense != null && y >= dense.minY && y <= dense.maxY && passable(dense.state(x & 15, y, z & 15))) {
                                    if (open || (dense.light(x & 15, y, z & 15) >> 4 & 15) != 0) {
                                        open = true;
                                        dense.raiseSky(x & 15, y, z & 15, 8);
                                    }
                                } else {
                                    // Unloaded chunks and cells outside a chunk's Y range also end
                                    // a run.
                                    open = false;
                                }
                            }
                        }
                    }
                }
            }

            // Second phase, downward: each non-passable cell under a passable lit cell gets that
            // light. It is scaled down by the number of fluid cells stacked above, and never drops
            // below 1. Example: light 15 under 3 fluid cells gives 15 * 12 / 15 = 12. Light 8
            // under 15 or more fluid cells gives 0, which becomes 1.
            for (int gx = 0; gx < this.gridSize; gx++) {
                for (int gz = 0; gz < this.gridSize; gz++) {
                    Dense dense = this.blockDense(this.gridMinX + gx, this.gridMinZ + gz);
                    if (dense != null) {
                        for (int x = 0; x < 16; x++) {
                            for (int z = 0; z < 16; z++) {
                                int depth = 0;

                                for (int y = dense.maxY - 1; y >= dense.minY; y--) {
                                    class_2680 above = dense.state(x, y + 1, z);
                                    // Counts consecutive cells holding fluid directly above; any
                                    // cell without fluid resets the count.
                                    depth = above.method_26227().method_15769() ? 0 : depth + 1;
                                    int sky = dense.light(x, y + 1, z) >> 4;
                                    if (sky != 0 && passable(above) && !passable(dense.state(x, y, z))) {
                                        dense.raiseSky(x, y, z, Math.max(1, sky * Math.max(0, 15 - depth) / 15));
                                    }
                                }

                                // Raised light can move the lowest lit Y, so firstLit is refreshed
                                // before litFloor reads it.
                                dense.updateFirstLit(x, z);
                            }
                        }
                    }
                }
            }
        }

        /**
         * True for states where method_26215 holds, and for any state that holds a fluid. Light
         * spreads through both in exposeOverhangs.
         */
        private static boolean passable(class_2680 state) {
            return state.method_26215() || !state.method_26227().method_15769();
        }

        /**
         * The floor is one below the column's own firstLit, lowered further to any horizontal
         * neighbour's firstLit, so sides exposed down to a neighbour's lit level are meshed.
         * Example: own firstLit 70 and neighbours 72, 68, 75 and 71 give min(69, 68) = 68.
         */
        private int litFloor(Dense dense, int x, int z) {
            int floor = dense.firstLit[(z & 15) * 16 + (x & 15)] - 1;

            for (class_2350 direction : class_2350.class_2353.field_11062) {
                int nx = x + direction.method_10148();
                int nz = z + direction.method_10165();
                Dense neighbor = this.blockDense(nx >> 4, nz >> 4);
                if (neighbor != null && neighbor.minY <= dense.minY) {
                    floor = Math.min(floor, neighbor.firstLit[(nz & 15) * 16 + (nx & 15)]);
                } else {
                    return Integer.MIN_VALUE;
                }
            }

            return floor;
        }

        /**
         * Samples one height per cell of size cell on an n by n grid, plus a one-cell border
         * (stride n + 2) that is used only for walls. The four border corners are never sampled.
         * Cells with equal colour, light and height along z are merged into one top quad, with
         * walls down to each neighbour's height.
         */
        private void meshHeightfield(class_287 builder, int areaX, int areaZ, int size, int cell) {
            PersistentMap map = this.map;
            class_1058 white = this.whiteSprite();
            float u = (white.method_4594() + white.method_4577()) / 2.0F;
            float v = (white.method_4593() + white.method_4575()) / 2.0F;
            int n = size / cell;
            int stride = n + 2;
            int[] heights = new int[stride * stride];
            int[] colors = new int[n * n];
            int[] lights = new int[n * n];

            for (int i = -1; i <= n; i++) {
                for (int j = -1; j <= n; j++) {
                    int x = areaX + i * cell;
                    int z = areaZ + j * cell;
                    boolean sampled = i >= 0 && i < n || j >= 0 && j < n;
                    int height = sampled ? this.heightAt(x, z) : -32768;
                    // Applies only to border samples where exactly one index is outside the area,
                    // and only when cell is above 1. Such a sample becomes the lowest known height
                    // in its cell-sized square, so walls at the area's edge reach down to it.
                    if (cell > 1 && height != -32768 && (i >= 0 && i != n ? 0 : 1) != (j >= 0 && j != n ? 0 : 1)) {
                        height = this.edgeHeight(height, x, z, cell);
                    }

                    heights[(i + 1) * stride + j + 1] = height;
                    // Border samples without a height mark their region as missing when the map
                    // reports it unloaded.
                    if (sampled && height == -32768 && (i < 0 || i == n || j < 0 || j == n) && !map.isRegionLoaded(x, z)) {
                        // floorDiv by 256 gives the same region numbers as the shift by 8 in
                        // surface, so keys from both places match.
                        this.missingRegions.add(((long) Math.floorDiv(x, 256) << 32) | (long) Math.floorDiv(z, 256) & 4294967295L);
                    }
                }
            }

            for (int i = 0; i < n; i++) {
                this.checkCancelled();

                for (int j = 0; j < n; j++) {
                    int x = areaX + i * cell;
                    int z = areaZ + j * cell;
                    int height = heights[(i + 1) * stride + j + 1];
                    int color = height == -32768 ? map.getCachedColor(this.level, x, z, true) : this.surfaceColor(x, height, z, cell);
                    // Cells without a height, or with colour 0, keep colour 0 and are skipped when
                    // quads are built.
                    if (color != 0 && height != -32768) {
                        Surface surface = this.surface(x, z);
                        // The surface data packs two light values into the low and high nibbles;
                        // they are repacked with method_23687.
                        int packed = surface != null ? surface.data.light(x & 0xFF, z & 0xFF) : map.getSurfaceLightAt(x, z);
                        // The top byte is forced on, so a drawn cell's colour is never 0; 0 stays
                        // the marker for an empty cell.
                        colors[i * n + j] = color | -16777216;
                        lights[i * n + j] = class_765.method_23687(packed & 0xF, packed >> 4 & 0xF);
                    } else if (!map.isRegionLoaded(x, z)) {
                        this.missingRegions.add(((long) Math.floorDiv(x, 256) << 32) | (long) Math.floorDiv(z, 256) & 4294967295L);
                    }
                }
            }

            // Coordinates are shifted by originX and originZ so the vertices stay near zero.
            for (int i = 0; i < n && !this.full; i++) {
                float x0 = areaX + i * cell - this.originX;
                int j = 0;

                while (j < n && !this.full) {
                    int index = i * n + j;
                    int color = colors[index];
                    if (color == 0) {
                        j++;
                        continue;
                    }

                    int light = lights[index];
                    int height = heights[(i + 1) * stride + j + 1];
                    int k;
                    // Merge the run of equal cells along z into one quad.
                    for (k = j + 1; k < n && colors[i * n + k] == color && lights[i * n + k] == light && heights[(i + 1) * stride + k + 1] == height; k++) {
                    }

                    float z0 = areaZ + j * cell - this.originZ;
                    float length = (k - j) * cell;
                    float top = height;
                    // On a full budget it returns before writing vertices, which keeps reserve's
                    // count in line with the buffer.
                    if (!this.reserve()) {
                        return;
                    }

                    vertex(builder, x0, top, z0, u, v, color, light, 0.0F, 1.0F, 0.0F);
                    vertex(builder, x0, top, z0 + length, u, v, color, light, 0.0F, 1.0F, 0.0F);
                    vertex(builder, x0 + cell, top, z0 + length, u, v, color, light, 0.0F, 1.0F, 0.0F);
                    vertex(builder, x0 + cell, top, z0, u, v, color, light, 0.0F, 1.0F, 0.0F);
                    // The z-facing walls at the two ends of the run compare against the border or
                    // interior samples just before j and just after k - 1.
                    this.heightWall(builder, class_2350.field_11043, x0, z0, cell, length, top, heights[(i + 1) * stride + j], u, v, color, light);
                    this.heightWall(builder, class_2350.field_11035, x0, z0, cell, length, top, heights[(i + 1) * stride + k + 1], u, v, color, light);

                    // Along x, the neighbouring column may vary in height along the run, so the
                    // wall is split into sub-runs of equal neighbour height. Example: neighbour
                    // heights 64, 64, 70 beside a run of 3 give two walls, of lengths 2 * cell and
                    // 1 * cell.
                    for (class_2350 direction : WEST_EAST) {
                        int row = (i + 1 + direction.method_10148()) * stride + 1;
                        int e;

                        for (int m = j; m < k; m = e) {
                            int neighbor = heights[row + m];

                            for (e = m + 1; e < k && heights[row + e] == neighbor; e++) {
                            }

                            this.heightWall(builder, direction, x0, areaZ + m * cell - this.originZ, cell, (e - m) * cell, top, neighbor, u, v, color, light);
                        }
                    }

                    j = k;
                }
            }
        }

        /**
         * Returns the smallest height over the cell by cell square starting at x, z, ignoring
         * missing samples. The incoming height is included. It can only lower the value.
         */
        private int edgeHeight(int height, int x, int z, int cell) {
            for (int dx = 0; dx < cell; dx++) {
                for (int dz = 0; dz < cell; dz++) {
                    int h = this.heightAt(x + dx, z + dz);
                    if (h != -32768) {
                        height = Math.min(height, h);
                    }
                }
            }

            return height;
        }

        /**
         * Skipped when the direction's bit is clear in sides. Example: top 70 next to neighbour 64
         * gives a wall from 64 to 70. Next to neighbour 75, bottom is 70, so no wall is drawn.
         */
        private void heightWall(
            class_287 builder, class_2350 direction, float x0, float z0, float sizeX, float sizeZ, float top, int neighbor, float u, float v, int color, int light
        ) {
            if ((this.sides & 1 << direction.ordinal()) == 0) {
                return;
            }

            // A missing neighbour drops the wall at least sizeX below the top and down to
            // wallFloorY. Example: top 70, cell 4, wallFloorY 0 gives bottom 0.
            float bottom = neighbor == -32768 ? Math.min(top - sizeX, (float)this.wallFloorY) : Math.min(top, (float)neighbor);
            if (neighbor == -32768) {
                color = this.flatColor(SOLID) | -16777216;
            }

            if (bottom < top) {
                this.wall(builder, direction, x0, z0, sizeX, sizeZ, top, bottom, u, v, color, light);
            }
        }

        /**
         * Reads the state from the region's surface data or from the map. class_2404 blocks get
         * their flat colour. Tinted states are tinted one block below the surface height. States
         * missing or with method_26215 fall back to the map's cached colour.
         */
        private int surfaceColor(int x, int height, int z, int cell) {
            Surface surface = this.surface(x, z);
            class_2680 state = surface != null ? surface.data.state(x & 0xFF, z & 0xFF) : this.map.getSurfaceStateAt(x, z);
            if (state != null && !state.method_26215()) {
                if (state.method_26204() instanceof class_2404) {
                    return this.flatColor(state);
                } else {
                    // The biome value is looked up only for coarse cells of tinted states;
                    // otherwise the tint is computed per cell.
                    class_1959 biome = cell > 1 && BlockTintSource.get(state, 0) != null
                        ? (surface != null ? surface.data.biome(x & 0xFF, z & 0xFF) : this.map.getSurfaceBiomeAt(x, z))
                        : null;
                    return biome == null
                        ? this.tintedFlatColor(state, x, height - 1, z)
                        : this.biomeColorCache
                            .computeIfAbsent(state, key -> new IdentityHashMap<>())
                            .computeIfAbsent(biome, key -> this.tintedFlatColor(state, x, height - 1, z));
                }
            } else {
                return this.map.getCachedColor(this.level, x, z, true);
            }
        }

        /**
         * Finds the two bottom-edge corners on the face plane; a positive step direction puts the
         * plane at the far side. If the corner order faces the wrong way, the corners are swapped.
         * Example: a direction with x step 1 and z step 0 first gives a at z0 and b at z0 + sizeZ.
         * The test value sizeZ is positive, so they swap. Vertices go top a, bottom a, bottom b,
         * top b.
         */
        private void wall(class_287 builder, class_2350 direction, float x0, float z0, float sizeX, float sizeZ, float top, float bottom, float u, float v, int color, int light) {
            if (this.reserve()) {
                float ax = x0 + (direction.method_10148() > 0 ? sizeX : 0.0F);
                float az = z0 + (direction.method_10165() > 0 ? sizeZ : 0.0F);
                float bx = direction.method_10148() != 0 ? ax : ax + sizeX;
                float bz = direction.method_10165() != 0 ? az : az + sizeZ;
                if (direction.method_10148() * (bz - az) - direction.method_10165() * (bx - ax) > 0.0F) {
                    float tx = ax;
                    float tz = az;
                    ax = bx;
                    az = bz;
                    bx = tx;
                    bz = tz;
                }

                vertex(builder, ax, top, az, u, v, color, light, direction.method_10148(), 0.0F, direction.method_10165());
                vertex(builder, ax, bottom, az, u, v, color, light, direction.method_10148(), 0.0F, direction.method_10165());
                vertex(builder, bx, bottom, bz, u, v, color, light, direction.method_10148(), 0.0F, direction.method_10165());
                vertex(builder, bx, top, bz, u, v, color, light, direction.method_10148(), 0.0F, direction.method_10165());
            }
        }

        /**
         * Resolved once per mesher from the model sprite of field_10491's default state.
         * Heightfield quads use the centre of that sprite, so only the vertex colour varies.
         */
        private class_1058 whiteSprite() {
            if (this.whiteSprite == null) {
                this.whiteSprite = this.models.method_3339(class_2246.field_10491.method_9564());
            }

            return this.whiteSprite;
        }

        /**
         * Decides which faces of one block to emit. A face is considered only when method_9607
         * allows it, or when it borders unexplored area, and in surface mode only when its light
         * has a nonzero method_24187 value. Faces toward field_11033 are never tested. With fill
         * set, the block is drawn as SOLID on its edge faces.
         */
        private void meshBlock(class_287 builder, class_2680 state, int x, int y, int z, boolean fill) {
            // Above the cut, the top uses OPEN_SKY. Otherwise it uses the light of the cell above
            // when that cell holds the same state, or fill is set, and the block's own cell light
            // when it does not.
            int up = y + 1 > this.cutY ? OPEN_SKY : this.lightAt(x, !fill && this.stateAt(x, y + 1, z) != state ? y : y + 1, z);
            int visible = 0;
            int edges = 0;

            for (class_2350 direction : DIRECTIONS) {
                if (direction != class_2350.field_11033) {
                    int neighborY = y + direction.method_10164();
                    boolean cut = neighborY > this.cutY;
                    int light = direction == class_2350.field_11036 ? up : (cut ? OPEN_SKY : this.lightAt(x + direction.method_10148(), neighborY, z + direction.method_10165()));
                    if (!this.surfaceOnly || class_765.method_24187(light) != 0) {
                        class_2680 neighbor = cut ? AIR : this.stateAt(x + direction.method_10148(), neighborY, z + direction.method_10165());
                        // An edge face is kept, with its light, even when method_9607 would cull
                        // it.
                        if (this.unexplored(x + direction.method_10148(), neighborY, z + direction.method_10165())) {
                            edges |= 1 << direction.ordinal();
                            this.faceLights[direction.ordinal()] = light;
                        }

                        if (class_2248.method_9607(state, neighbor, direction)) {
                            visible |= 1 << direction.ordinal();
                            this.faceLights[direction.ordinal()] = light;
                        }
                    }
                }
            }

            boolean unculled = !this.surfaceOnly || class_765.method_24187(up) != 0;
            // When every visible face borders unexplored area, the block is swapped for SOLID on
            // exactly those faces. That includes blocks with no visible face but some edge.
            // Example: a block whose only visible face is an edge face becomes a SOLID face there.
            if (fill || edges != 0 && (visible & ~edges) == 0) {
                state = SOLID;
                visible = edges;
            }

            if (visible != 0 || unculled) {
                this.parts.clear();
                this.pos.method_10103(x, y, z);
                // Seeding from the position makes model selection repeat for the same block.
                this.random.method_43052(class_3532.method_15389(this.pos));
                this.models.method_3335(state).method_68513(this.random, this.parts);
                // Textured meshes keep -1 here and tint per quad in emit; flat meshes colour the
                // whole block once.
                int color = this.textured ? -1 : this.tintedFlatColor(state, x, y, z);
                this.tintIndex = Integer.MIN_VALUE;

                for (class_2350 direction : DIRECTIONS) {
                    if ((visible & 1 << direction.ordinal()) != 0) {
                        for (class_10889 part : this.parts) {
                            for (class_777 quad : part.method_68509(direction)) {
                                this.emit(builder, quad, state, x, y, z, this.faceLights[direction.ordinal()], color);
                            }
                        }
                    }
                }

                // Quads whose direction lookup is null are emitted when unculled, using the top
                // light.
                if (unculled) {
                    for (class_10889 part : this.parts) {
                        for (class_777 quad : part.method_68509(null)) {
                            this.emit(builder, quad, state, x, y, z, up, color);
                        }
                    }
                }
            }
        }

        /**
         * The fluid top sits at y + 0.875 when the cell above holds no fluid, and at full height
         * otherwise. Side walls use the sprite's centre UV, a colour scaled by 0.8 through
         * method_61321 and fixed light. They are drawn only toward columns without chunk data
         * where solidOutside is false, and never for enclosed cells.
         */
        private void meshFluid(class_287 builder, class_2680 state, int x, int y, int z, boolean enclosed) {
            class_3610 fluid = state.method_26227();
            FluidModel model = FluidModel.get(fluid);
            class_1058 sprite = model.stillSprite();
            float x0 = x - this.originX;
            float z0 = z - this.originZ;
            boolean cut = y + 1 > this.cutY;
            class_2680 above = cut ? AIR : this.stateAt(x, y + 1, z);
            boolean surface = above.method_26227().method_15769();
            float top = surface ? y + 0.875F : y + 1;

            for (class_2350 direction : class_2350.class_2353.field_11062) {
                int nx = x + direction.method_10148();
                int nz = z + direction.method_10165();
                if (!enclosed && this.blockDense(nx >> 4, nz >> 4) == null && !this.solidOutside(nx, y, nz)) {
                    this.wall(
                        builder,
                        direction,
                        x0,
                        z0,
                        1.0F,
                        1.0F,
                        top,
                        y,
                        (sprite.method_4594() + sprite.method_4577()) / 2.0F,
                        (sprite.method_4593() + sprite.method_4575()) / 2.0F,
                        class_9848.method_61321(this.fluidColor(model, state, x, y, z), 0.8F) | -16777216,
                        class_765.method_23687(0, 15)
                    );
                }
            }

            if (surface) {
                // Above the cut the surface uses the fixed packed light; otherwise it uses the
                // light of the cell above.
                int light = cut ? class_765.method_23687(0, 15) : this.lightAt(x, y + 1, z);
                if (!this.surfaceOnly || class_765.method_24187(light) != 0) {
                    if (this.reserve()) {
                        int color = this.fluidColor(model, state, x, y, z);
                        vertex(builder, x0, top, z0, sprite.method_4594(), sprite.method_4593(), color | -16777216, light, 0.0F, 1.0F, 0.0F);
                        vertex(builder, x0, top, z0 + 1.0F, sprite.method_4594(), sprite.method_4575(), color | -16777216, light, 0.0F, 1.0F, 0.0F);
                        vertex(builder, x0 + 1.0F, top, z0 + 1.0F, sprite.method_4577(), sprite.method_4575(), color | -16777216, light, 0.0F, 1.0F, 0.0F);
                        vertex(builder, x0 + 1.0F, top, z0, sprite.method_4577(), sprite.method_4593(), color | -16777216, light, 0.0F, 1.0F, 0.0F);
                    }
                }
            }
        }

        /**
         * Only tinted quads in textured mode call tint, and a repeated tint index reuses
         * tintColor. Vertex positions come from the model quad, offset by the block position minus
         * the origin.
         */
        private void emit(class_287 builder, class_777 quad, class_2680 state, int x, int y, int z, int light, int flatColor) {
            if (this.reserve()) {
                int color = flatColor;
                if (this.textured) {
                    color = -1;
                    if (quad.method_3360()) {
                        int index = quad.comp_3722();
                        if (index != this.tintIndex) {
                            this.tintIndex = index;
                            this.tintColor = this.tint(state, x, y, z, index);
                        }

                        color = this.tintColor;
                    }
                }

                class_2350 direction = quad.comp_3723();
                float bx = x - this.originX;
                float bz = z - this.originZ;

                for (int i = 0; i < 4; i++) {
                    Vector3fc p = quad.method_76648(i);
                    long uv = quad.method_76649(i);
                    vertex(
                        builder,
                        bx + p.x(),
                        y + p.y(),
                        bz + p.z(),
                        class_5611.method_76641(uv),
                        class_5611.method_76642(uv),
                        color | -16777216,
                        light,
                        direction.method_10148(),
                        direction.method_10164(),
                        direction.method_10165()
                    );
                }
            }
        }

        /**
         * Outside surface mode, light is baked into the colour. The larger of the two light
         * components, floored at 10, gives a factor of 0.25 + 0.75 * level / 15 for method_61321.
         * The original top byte is restored, and maximum packed light is written. Example: level
         * 10 gives 0.75, level 15 gives 1.0.
         */
        private void vertex(class_287 builder, float x, float y, float z, float u, float v, int color, int light, float nx, float ny, float nz) {
            if (!this.surfaceOnly) {
                int level = Math.max(Math.max(class_765.method_24186(light), class_765.method_24187(light)), 10);
                color = class_9848.method_61321(color, 0.25F + 0.75F * level / 15.0F) | color & -16777216;
                light = class_765.method_23687(15, 15);
            }

            builder.method_22912(x, y, z).method_39415(color).method_22913(u, v).method_22922(class_4608.field_21444).method_60803(light).method_22914(nx, ny, nz);
        }

        /**
         * Returns -1 when no tint source exists for this index. When the chunk is present in the
         * level, it asks the level. Otherwise it uses the stored map value, taken from the region
         * when surface data exists, and falls back to the source's default when -1 comes back. Any
         * RuntimeException also returns the default.
         */
        private int tint(class_2680 state, int x, int y, int z, int tintIndex) {
            BlockTintSource source = BlockTintSource.get(state, tintIndex);
            if (source == null) {
                return -1;
            } else {
                try {
                    if (this.level != null && this.level.method_8393(x >> 4, z >> 4)) {
                        this.pos.method_10103(x, y, z);
                        return source.colorInWorld(state, this.level, this.pos);
                    } else {
                        Surface surface = this.surface(x, z);
                        int stored = surface != null ? this.map.getBiomeTintAt(surface.region, this.level, state, x, y, z) : this.map.getBiomeTintAt(this.level, state, x, y, z);
                        return stored != -1 ? stored : source.color(state);
                    }
                } catch (RuntimeException e) {
                    return source.color(state);
                }
            }
        }

        private int fluidColor(FluidModel model, class_2680 state, int x, int y, int z) {
            // Textured meshes get the fluid model's tint; flat meshes get the state's cached flat
            // colour.
            return this.textured ? this.fluidTint(model, state, x, y, z) : this.flatColor(state);
        }

        /**
         * -1 when the fluid model has no tint source. Without a level, or after a
         * RuntimeException, it returns the source's default colour.
         */
        private int fluidTint(FluidModel model, class_2680 state, int x, int y, int z) {
            BlockTintSource source = model.tintSource();
            if (source == null) {
                return -1;
            } else {
                try {
                    this.pos.method_10103(x, y, z);
                    return this.level != null ? source.colorInWorld(state, this.level, this.pos) : source.color(state);
                } catch (RuntimeException e) {
                    return source.color(state);
                }
            }
        }

        /**
         * Untinted states use the cached flat colour. Tinted states combine the base colour
         * (computed without the default tint) with the position's tint through method_61322.
         */
        private int tintedFlatColor(class_2680 state, int x, int y, int z) {
            if (BlockTintSource.get(state, 0) == null) {
                return this.flatColor(state);
            } else {
                int tint = this.tint(state, x, y, z, 0);
                return class_9848.method_61322(this.cachedColor(this.baseColorCache, state, false), tint | -16777216);
            }
        }

        private int flatColor(class_2680 state) {
            return this.cachedColor(this.colorCache, state, true);
        }

        /**
         * Every colour is sampled at the fixed position 0, 64, 0, so one cached value per state
         * holds for all positions. A failure stores the fallback colour, so a failing state is not
         * retried.
         */
        private int cachedColor(Map<class_2680, Integer> cache, class_2680 state, boolean defaultTint) {
            Integer cached = cache.get(state);
            if (cached != null) {
                return cached;
            } else {
                int color;
                try {
                    this.colorPos.setXYZ(0, 64, 0);
                    ColorManager colors = VoxelConstants.getVoxelMapInstance().getColorManager();
                    int id = BlockRepository.getStateId(state);
                    color = class_9848.method_61338(
                        defaultTint ? colors.getBlockColorWithDefaultTint(this.colorPos, id) : colors.getBlockColor(this.colorPos, id, null)
                    );
                } catch (RuntimeException e) {
                    color = -8355712;
                }

                cache.put(state, color);
                return color;
            }
        }

        /**
         * Cells in chunks without column data are SOLID or AIR according to solidOutside. Cells
         * outside a loaded chunk's Y range read as AIR.
         */
        private class_2680 stateAt(int x, int y, int z) {
            Dense dense = this.blockDense(x >> 4, z >> 4);
            if (dense == null) {
                return this.solidOutside(x, y, z) ? SOLID : AIR;
            } else {
                return y >= dense.minY && y <= dense.maxY ? dense.state(x & 15, y, z & 15) : AIR;
            }
        }

        /**
         * True only in surface mode, at or above edgeFloorY, where there is neither column data
         * nor a map height.
         */
        private boolean unexplored(int x, int y, int z) {
            return this.surfaceOnly && y >= this.edgeFloorY && this.blockDense(x >> 4, z >> 4) == null && this.heightAt(x, z) == -32768;
        }

        /**
         * Below edgeFloorY, everything is solid. In full mode, nothing else is. In surface mode,
         * cells below the map height are solid. Example: height 64 makes y 63 solid and y 64 open.
         */
        private boolean solidOutside(int x, int y, int z) {
            if (y < this.edgeFloorY) {
                return true;
            } else if (!this.surfaceOnly) {
                return false;
            } else {
                int height = this.heightAt(x, z);
                return height != -32768 && y < height;
            }
        }

        private int heightAt(int x, int z) {
            // Uses the region's surface data when it exists, and otherwise asks the map. -32768
            // marks a missing height throughout this class.
            Surface surface = this.surface(x, z);
            return surface != null ? surface.data.height(x & 0xFF, z & 0xFF) : this.map.getHeightAt(x, z);
        }

        private Surface surface(int x, int z) {
            // Region key: region x in the high 32 bits, region z in the low 32 bits.
            long key = (long)(x >> 8) << 32 | (long)(z >> 8) & 4294967295L;
            // Consecutive lookups within the same 256-block region skip the map lookup.
            if (this.lastSurface == null || key != this.lastSurfaceKey) {
                this.lastSurfaceKey = key;
                this.lastSurface = this.surfaces.computeIfAbsent(key, k -> {
                    CachedRegion region = this.map.getLoadedRegion(x >> 8, z >> 8);
                    // A region counts as missing only when it has no cached entry and the map also
                    // reports it unloaded.
                    if (region == null && !this.map.isRegionLoaded(x, z)) {
                        this.missingRegions.add(k);
                    }

                    // Regions marked underground provide no surface data here.
                    CompressibleMapData.Surface data = region != null && !region.isUnderground() ? region.getMapData().surface() : null;
                    return Optional.ofNullable(data == null ? null : new Surface(region, data));
                });
            }

            return this.lastSurface.orElse(null);
        }

        /**
         * Chunks outside the block area yield null even when column data exists, so they fall back
         * to the heightfield.
         */
        private Dense blockDense(int chunkX, int chunkZ) {
            return chunkX >= this.blockMinX && chunkX <= this.blockMaxX && chunkZ >= this.blockMinZ && chunkZ <= this.blockMaxZ
            ? this.dense(chunkX, chunkZ)
            : null;
        }

        /**
         * Repacks a stored byte (low nibble, high nibble) into method_23687 form. Positions
         * without data or outside the Y range report OPEN_SKY.
         */
        private int lightAt(int x, int y, int z) {
            Dense dense = this.blockDense(x >> 4, z >> 4);
            if (dense != null && y >= dense.minY && y <= dense.maxY) {
                int light = dense.light(x & 15, y, z & 15);
                return class_765.method_23687(light & 15, light >> 4 & 15);
            } else {
                return OPEN_SKY;
            }
        }

        /**
         * Chunks inside the grid are loaded at most once per tile, null results included. Chunks
         * outside it, reachable through neighbour lookups, are reloaded on every call and never
         * cached.
         */
        private Dense dense(int chunkX, int chunkZ) {
            int gx = chunkX - this.gridMinX;
            int gz = chunkZ - this.gridMinZ;
            if (gx >= 0 && gz >= 0 && gx < this.gridSize && gz < this.gridSize) {
                int index = gx * this.gridSize + gz;
                if (!this.gridLoaded[index]) {
                    this.gridLoaded[index] = true;
                    this.grid[index] = this.load(chunkX, chunkZ);
                }

                return this.grid[index];
            } else {
                return this.load(chunkX, chunkZ);
            }
        }

        /**
         * Needs both the chunk and its region's palette; otherwise it returns null. Each run fills
         * cells from topY downward for length cells, so topY 70 with length 3 sets 70, 69 and 68.
         * set drops cells outside the chunk's range.
         */
        private Dense load(int chunkX, int chunkZ) {
            ColumnChunk chunk = this.store.chunk(chunkX, chunkZ);
            ColumnRegion region = chunk == null ? null : this.store.region(chunkX >> 4, chunkZ >> 4, false);
            if (chunk != null && region != null) {
                Dense dense = Dense.reuse(SPARE.get(), chunk.minY(), chunk.maxY());

                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        for (ColumnRun run : chunk.runs(x, z)) {
                            class_2680 state = region.blockState(run.paletteIndex());

                            for (int y = run.topY(); y > run.topY() - run.length(); y--) {
                                dense.set(x, y, z, state, (byte)run.light());
                            }
                        }

                        dense.updateFirstLit(x, z);
                    }
                }

                return dense;
            } else {
                return null;
            }
        }

        /**
         * Keeps the region with its surface data, so tint can pass the region to the map.
         */
        private record Surface(CachedRegion region, CompressibleMapData.Surface data) {
        }

        /**
         * Dense copy of one chunk. States and light bytes are stored in flat arrays ordered by Y,
         * then z, then x. The light byte has two nibbles; the high one is the value spread by
         * exposeOverhangs and tracked by firstLit.
         */
        private static final class Dense {
            private int minY;
            private int maxY;
            private final int height;
            private final class_2680[] states;
            private final byte[] light;
            /**
             * Per column (z * 16 + x), the lowest Y with a nonzero high nibble, or maxY + 1 when
             * there is none.
             */
            private final int[] firstLit = new int[256];

            private Dense(int minY, int maxY) {
                this.minY = minY;
                this.maxY = maxY;
                this.height = maxY - minY + 1;
                this.states = new class_2680[256 * this.height];
                this.light = new byte[256 * this.height];
            }

            /**
             * Matches pooled buffers by height only, because array sizes depend only on height.
             * The Y bounds are then reassigned and the contents cleared. Removing during the loop
             * is followed by an immediate return, so iteration never continues over the modified
             * deque.
             */
            private static Map3DMesher.Dense reuse(ArrayDeque<Map3DMesher.Dense> spare, int minY, int maxY) {
                for (Map3DMesher.Dense dense : spare) {
                    if (dense.height == maxY - minY + 1) {
                        spare.remove(dense);
                        dense.minY = minY;
                        dense.maxY = maxY;
                        Arrays.fill(dense.states, null);
                        Arrays.fill(dense.light, (byte)0);
                        return dense;
                    }
                }

                return new Map3DMesher.Dense(minY, maxY);
            }

            private int index(int x, int y, int z) {
                // Example: minY -64 with y -63, z 2, x 3 gives (1 * 16 + 2) * 16 + 3 = 291.
                return ((y - this.minY) * 16 + z) * 16 + x;
            }

            private void set(int x, int y, int z, class_2680 state, byte light) {
                if (y >= this.minY && y <= this.maxY) {
                    int index = this.index(x, y, z);
                    this.states[index] = state;
                    this.light[index] = light;
                }
            }

            /**
             * Only ever raises the high nibble and keeps the low one. Example: high 3 and low 5,
             * raised to 8, becomes high 8 and low 5. A raise to 2 changes nothing.
             */
            private void raiseSky(int x, int y, int z, int sky) {
                int index = this.index(x, y, z);
                if ((this.light[index] >> 4 & 15) < sky) {
                    this.light[index] = (byte)(sky << 4 | this.light[index] & 15);
                }
            }

            /**
             * Scans upward from minY. A column with no lit cell ends at maxY + 1.
             */
            private void updateFirstLit(int x, int z) {
                int y = this.minY;

                while (y <= this.maxY && (this.light(x, y, z) >> 4 & 15) == 0) {
                    y++;
                }

                this.firstLit[z * 16 + x] = y;
            }

            private class_2680 state(int x, int y, int z) {
                class_2680 state = this.states[this.index(x, y, z)];
                // Cells never written by load read as AIR.
                return state == null ? Map3DMesher.AIR : state;
            }

            private int light(int x, int y, int z) {
                // Masked so the byte reads as unsigned; callers then shift out the high nibble.
                return this.light[this.index(x, y, z)] & 255;
            }
        }
}
