/*
 * Builds a quad mesh for one square tile of the 3D map, using stored block columns where they
 * exist and a per-region heightfield from the persistent map elsewhere. buildTile sets up a grid
 * of per-chunk dense arrays covering the tile plus a one-chunk border. These arrays load lazily
 * from the ColumnStore and go back to a per-thread pool when the tile finishes. When blocks are
 * requested, chunks with column data are meshed block by block: solids in a first pass and fluids
 * in a second. In surface view, chunks without column data fall back to heightfield tops and
 * walls. Every quad is counted through reserve, which stops meshing at MAX_QUADS, and unloaded
 * regions met along the way are collected for the caller.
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
import com.zalmeren.voxelmap.util.MutableBlockPos;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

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

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.ARGB;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

import org.joml.Vector3fc;

public final class Map3DMesher {
    /**
     * Cached once because Direction.values() returns a new array on each call.
     */
    private static final Direction[] DIRECTIONS = Direction.values();
    private static final Direction[] WEST_EAST = {Direction.WEST, Direction.EAST};
    /**
     * Packed light with block light 0 and sky light 15, used for faces above the cut plane or
     * outside block data.
     */
    private static final int OPEN_SKY = LightCoordsUtil.pack(0, 15);
    /**
     * Per-thread pool of Dense buffers from earlier tiles; buffers are matched by height, since
     * array sizes depend only on height.
     */
    private static final ThreadLocal<ArrayDeque<Dense>> SPARE = ThreadLocal.withInitial(ArrayDeque::new);
    private static final BlockState AIR = BlockRepository.air.defaultBlockState();
    /**
     * Stone stands in for solid filler: hidden interiors, faces toward unexplored space, and
     * ground assumed below known heights.
     */
    private static final BlockState SOLID = Blocks.STONE.defaultBlockState();

    /**
     * Upper bound on quads per tile; reaching it sets full, which ends the meshing loops early.
     */
    public static final int MAX_QUADS = 1_000_000;

    /**
     * Keeps the region with its surface data so biome tints can be looked up against that region.
     */
    private record Surface(CachedRegion region, CompressibleMapData.Surface data) {
    }

    /**
     * Holds one chunk's 16x16 columns between minY and maxY as flat state and light arrays,
     * indexed by y, then z, then x.
     */
    private static final class Dense {
        private int minY;
        private int maxY;
        private final int height;
        private final BlockState[] states;
        private final byte[] light;
        /**
         * Per column, indexed z * 16 + x, the lowest y whose sky-light nibble is non-zero, or maxY
         * + 1 when no cell is lit; filled by load.
         */
        private final int[] firstLit = new int[256];

        private Dense(int minY, int maxY) {
            this.minY = minY;
            this.maxY = maxY;
            this.height = maxY - minY + 1;
            this.states = new BlockState[256 * this.height];
            this.light = new byte[256 * this.height];
        }

        /**
         * Takes a pooled buffer of the same height, re-bases it to the new range and clears states
         * and light. For example, a spare built for -64..319 (height 384) serves a request for
         * 0..383. Removing the match and returning at once keeps the for-each from seeing the
         * change. firstLit is not cleared here because load rewrites all 256 entries.
         */
        private static Dense reuse(ArrayDeque<Dense> spare, int minY, int maxY) {
            for (Dense dense : spare) {
                if (dense.height == maxY - minY + 1) {
                    spare.remove(dense);
                    dense.minY = minY;
                    dense.maxY = maxY;
                    Arrays.fill(dense.states, null);
                    Arrays.fill(dense.light, (byte) 0);
                    return dense;
                }
            }

            return new Dense(minY, maxY);
        }

        /**
         * Example: x = 3, z = 5, y = minY + 2 gives (2 * 16 + 5) * 16 + 3 = 595.
         */
        private int index(int x, int y, int z) {
            return ((y - this.minY) * 16 + z) * 16 + x;
        }

        private void set(int x, int y, int z, BlockState state, byte light) {
            // Cells of a run that fall outside the buffer's y range are dropped, which clips runs
            // to the chunk's bounds.
            if (y < this.minY || y > this.maxY) {
                return;
            }

            int index = this.index(x, y, z);
            this.states[index] = state;
            this.light[index] = light;
        }

        private BlockState state(int x, int y, int z) {
            BlockState state = this.states[this.index(x, y, z)];
            // Cells that no run covered are still null and read as air.
            return state == null ? AIR : state;
        }

        /**
         * The byte holds block light in the low four bits and sky light in the high four; the mask
         * keeps it unsigned.
         */
        private int light(int x, int y, int z) {
            return this.light[this.index(x, y, z)] & 0xFF;
        }
    }

    private final ColumnStore store;
    private final ClientLevel level;
    private final int originX;
    private final int originZ;
    private final boolean textured;
    /**
     * Highest y that is meshed; Integer.MAX_VALUE switches on surface view (surfaceOnly).
     */
    private final int cutY;
    /**
     * Lowest y for block columns outside surface view, and the floor for heightfield walls that
     * face unknown ground.
     */
    private final int wallFloorY;
    /**
     * Per-column floor read by solidOutside and unexplored; meshChunk sets it to the chunk's minY
     * for edge columns and to wallFloorY otherwise.
     */
    private int edgeFloorY;
    private final PersistentMap map = VoxelConstants.getVoxelMapInstance().getPersistentMap();
    /**
     * Inclusive chunk bounds for block meshing. The defaults (min 1, max 0) form an empty range,
     * so blockDense returns null until setBlockArea is called.
     */
    private int blockMinX = 1;
    private int blockMinZ = 1;
    private int blockMaxX;
    private int blockMaxZ;
    /**
     * Bitmask over Direction ordinals choosing which heightfield walls are drawn; -1 draws every
     * direction.
     */
    private int sides = -1;
    private final boolean surfaceOnly;
    private final BooleanSupplier cancelled;
    /**
     * Keys hold the 256-block region X in the high 32 bits and region Z in the low 32 bits.
     */
    private final Set<Long> missingRegions = new HashSet<>();
    /**
     * Per-region surface lookups for the current tile, with empty entries for regions that lack
     * surface data; lastSurfaceKey and lastSurface short-cut repeated hits on the same region.
     */
    private final Map<Long, Optional<Surface>> surfaces = new HashMap<>();
    private long lastSurfaceKey;
    private Optional<Surface> lastSurface;
    /**
     * gridSize x gridSize chunk buffers indexed gx * gridSize + gz. gridLoaded tells "not loaded
     * yet" apart from "loaded and absent", because both leave a null slot.
     */
    private Dense[] grid = new Dense[0];
    private boolean[] gridLoaded = new boolean[0];
    private int gridMinX;
    private int gridMinZ;
    private int gridSize;
    /**
     * Light chosen for each face in meshBlock, read back when that face's quads are emitted.
     */
    private final int[] faceLights = new int[DIRECTIONS.length];
    /**
     * Tint cached for the last tint index within one block; meshBlock resets tintIndex before
     * emitting each block.
     */
    private int tintIndex;
    private int tintColor;
    private final Map<BlockState, Integer> colorCache = new IdentityHashMap<>();
    private final Map<BlockState, Integer> baseColorCache = new IdentityHashMap<>();
    /**
     * Per state, then per biome, the tinted colour used for coarse heightfield cells, so each pair
     * is computed once.
     */
    private final Map<BlockState, Map<Biome, Integer>> biomeColorCache = new IdentityHashMap<>();
    private final BlockStateModelSet models;
    private final BlockColors blockColors;
    /**
     * Fixed seed; meshBlock reseeds it from each block position before collecting model parts.
     */
    private final RandomSource random = RandomSource.create(0L);
    private final List<BlockStateModelPart> parts = new ArrayList<>();
    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    private final MutableBlockPos colorPos = new MutableBlockPos(0, 0, 0);
    private int quads;
    /**
     * Quad count at the end of the solid pass; Integer.MAX_VALUE until that pass ends.
     */
    private int solidQuads = Integer.MAX_VALUE;
    private boolean full;
    private TextureAtlasSprite whiteSprite;

    /**
     * Reads the block model set and block colours from the running Minecraft client, so the client
     * instance must exist when this is built.
     */
    public Map3DMesher(ColumnStore store, ClientLevel level, int originX, int originZ, boolean textured, int cutY, int wallFloorY, BooleanSupplier cancelled) {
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

        Minecraft minecraft = Minecraft.getInstance();
        this.models = minecraft.getModelManager().getBlockStateModelSet();
        this.blockColors = minecraft.getBlockColors();
    }

    public int quads() {
        return this.quads;
    }

    /**
     * Quads before this index come from the solid pass (blocks and heightfield) and the rest from
     * the fluid pass. When no block pass ran, this equals quads().
     */
    public int solidQuads() {
        return Math.min(this.solidQuads, this.quads);
    }

    /**
     * Returns the live set, which keeps growing across tiles built with this mesher.
     */
    public Set<Long> missingRegions() {
        return this.missingRegions;
    }

    /**
     * Bounds are inclusive chunk coordinates and stay in force for every later tile.
     */
    public void setBlockArea(int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {
        this.blockMinX = minChunkX;
        this.blockMinZ = minChunkZ;
        this.blockMaxX = maxChunkX;
        this.blockMaxZ = maxChunkZ;
    }

    /**
     * Builds one tile of tileChunks x tileChunks chunks starting at chunk (tileX * tileChunks,
     * tileZ * tileChunks). The grid adds a one-chunk border so neighbour lookups at the tile edge
     * are cached too. For example, tileX = 2 and tileChunks = 4 cover chunks 8..11, the grid spans
     * 7..12, and gridSize is 6. The finally block runs even on cancellation: it returns buffers to
     * the pool and drops the grid and surface caches, while colour caches and missingRegions carry
     * over.
     */
    public MeshData buildTile(ByteBufferBuilder bytes, int tileX, int tileZ, int tileChunks, boolean blocks, int cell, int sides) {
        this.sides = sides;
        this.quads = 0;
        this.solidQuads = Integer.MAX_VALUE;
        this.full = false;
        BufferBuilder builder = new BufferBuilder(bytes, PrimitiveTopology.QUADS, DefaultVertexFormat.ENTITY);
        int minX = tileX * tileChunks;
        int minZ = tileZ * tileChunks;
        this.gridMinX = minX - 1;
        this.gridMinZ = minZ - 1;
        this.gridSize = tileChunks + 2;
        this.grid = new Dense[this.gridSize * this.gridSize];
        this.gridLoaded = new boolean[this.grid.length];

        try {
            return this.build(builder, minX, minZ, tileChunks, blocks, cell);
        } finally {
            ArrayDeque<Dense> spare = SPARE.get();
            for (Dense dense : this.grid) {
                // The pool is capped at one grid's worth of buffers so it cannot grow without
                // bound across tiles.
                if (dense != null && spare.size() < this.grid.length) {
                    spare.push(dense);
                }
            }

            this.grid = new Dense[0];
            this.gridLoaded = new boolean[0];
            this.surfaces.clear();
            this.lastSurface = null;
        }
    }

    /**
     * With blocks on, pass 0 meshes solids (and heightfield cells for chunks without data in
     * surface view) and pass 1 meshes fluids, so solid quads come first. With blocks off, surface
     * view meshes the whole tile as one heightfield, and otherwise nothing is added.
     */
    private MeshData build(BufferBuilder builder, int minX, int minZ, int tileChunks, boolean blocks, int cell) {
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
                    // Marks where solid quads end, for solidQuads().
                    this.solidQuads = this.quads;
                }
            }
        } else if (this.surfaceOnly) {
            this.meshHeightfield(builder, minX * 16, minZ * 16, tileChunks * 16, cell);
        }

        return builder.build();
    }

    /**
     * Counts a quad before its vertices are written. At the cap it sets full and returns false,
     * and the caller must skip that quad.
     */
    private boolean reserve() {
        if (this.quads >= MAX_QUADS) {
            this.full = true;
            return false;
        }

        this.quads++;
        return true;
    }

    private void checkCancelled() {
        if (this.cancelled.getAsBoolean()) {
            throw new CancellationException();
        }
    }

    /**
     * Walks each column top-down from min(maxY, cutY) to a floor. In surface view the floor is
     * litFloor; an edge column (Integer.MIN_VALUE) reaches down to the chunk's minY. Outside
     * surface view the floor is wallFloorY. roofed becomes true once a solid, non-fluid block has
     * been passed. Below that, in edge columns, cells with no sky light count as enclosed, and air
     * there is drawn as stone filler so the cut edge looks solid.
     */
    private void meshChunk(BufferBuilder builder, Dense dense, int chunkX, int chunkZ, boolean fluids) {
        for (int localX = 0; localX < 16 && !this.full; localX++) {
            for (int localZ = 0; localZ < 16; localZ++) {
                int worldX = chunkX * 16 + localX;
                int worldZ = chunkZ * 16 + localZ;
                int litFloor = this.surfaceOnly ? this.litFloor(dense, worldX, worldZ) : 0;
                boolean edgeColumn = litFloor == Integer.MIN_VALUE;
                // Set before any face test in this column, because solidOutside and unexplored
                // read it.
                this.edgeFloorY = edgeColumn ? dense.minY : this.wallFloorY;
                boolean roofed = false;
                int y = Math.min(dense.maxY, this.cutY);
                int minY = this.surfaceOnly ? Math.max(dense.minY, litFloor) : Math.max(dense.minY, this.wallFloorY);

                for (; y >= minY; y--) {
                    BlockState state = dense.state(localX, y, localZ);
                    // Computed before roofed is updated, so a block never counts as its own roof.
                    boolean enclosed = edgeColumn && roofed && (dense.light(localX, y, localZ) >> 4 & 15) == 0;
                    roofed |= !state.isAir() && state.getFluidState().isEmpty();

                    if (fluids) {
                        FluidState fluid = state.getFluidState();
                        if (!fluid.isEmpty()) {
                            // The fluid is meshed as its own block form, which also covers fluids
                            // held inside other blocks.
                            this.meshFluid(builder, fluid.createLegacyBlock(), worldX, y, worldZ, enclosed);
                        }
                    } else if (!state.isAir() && !(state.getBlock() instanceof LiquidBlock) && state.getRenderShape() == RenderShape.MODEL) {
                        this.meshBlock(builder, state, worldX, y, worldZ, false);
                    } else if (enclosed) {
                        this.meshBlock(builder, SOLID, worldX, y, worldZ, true);
                    }
                }
            }
        }
    }

    /**
     * Returns one below the column's own lowest lit cell, lowered further to the lowest lit cell
     * of each horizontal neighbour, so faces that border lit space beside the column are still
     * meshed. Example: own firstLit 70 and neighbours 72, 65, 70, 71 give min(69, 65) = 65.
     * Returns Integer.MIN_VALUE when a neighbour chunk has no block data or starts higher than
     * this one, which marks an edge column.
     */
    private int litFloor(Dense dense, int x, int z) {
        int floor = dense.firstLit[(z & 15) * 16 + (x & 15)] - 1;

        for (Direction direction : Direction.Plane.HORIZONTAL) {
            int nx = x + direction.getStepX();
            int nz = z + direction.getStepZ();
            // The shift floors negative coordinates, so x = -1 maps to chunk -1.
            Dense neighbor = this.blockDense(nx >> 4, nz >> 4);

            if (neighbor == null || neighbor.minY > dense.minY) {
                return Integer.MIN_VALUE;
            }

            floor = Math.min(floor, neighbor.firstLit[(nz & 15) * 16 + (nx & 15)]);
        }

        return floor;
    }

    /**
     * Samples one height per cell on an (n + 2) x (n + 2) grid whose outer ring holds neighbour
     * heights for walls; -32768 marks an unknown height. A second loop picks colour and light for
     * each inner cell, and a third merges runs and emits top quads and walls. Example: size 16 and
     * cell 4 give n = 4, a stride of 6 and 36 height samples.
     */
    private void meshHeightfield(BufferBuilder builder, int areaX, int areaZ, int size, int cell) {
        PersistentMap map = this.map;
        TextureAtlasSprite white = this.whiteSprite();
        float u = (white.getU0() + white.getU1()) / 2.0F;
        float v = (white.getV0() + white.getV1()) / 2.0F;

        int n = size / cell;
        int stride = n + 2;
        int[] heights = new int[stride * stride];
        int[] colors = new int[n * n];
        int[] lights = new int[n * n];

        for (int i = -1; i <= n; i++) {
            for (int j = -1; j <= n; j++) {
                int x = areaX + i * cell;
                int z = areaZ + j * cell;
                // The four ring corners are skipped because no wall reads them.
                boolean sampled = i >= 0 && i < n || j >= 0 && j < n;
                int height = sampled ? this.heightAt(x, z) : -32768;

                // Border samples of coarse cells drop to the lowest height found within the cell
                if (cell > 1 && height != -32768 && (i >= 0 && i != n) != (j >= 0 && j != n)) {
                    // Only ring samples (exactly one index outside 0..n-1) reach this. The lowered
                    // height lets walls run down to the lowest known ground in the neighbouring
                    // cell rather than stopping at its corner sample.
                    height = this.edgeHeight(height, x, z, cell);
                }

                heights[(i + 1) * stride + j + 1] = height;

                // An unknown ring height is recorded as missing only when the persistent map
                // reports its region unloaded; the key is the floored 256-block region.
                if (sampled && height == -32768 && (i < 0 || i == n || j < 0 || j == n) && !map.isRegionLoaded(x, z)) {
                    this.missingRegions.add((long) Math.floorDiv(x, 256) << 32 | (long) Math.floorDiv(z, 256) & 4294967295L);
                }
            }
        }

        for (int i = 0; i < n; i++) {
            this.checkCancelled();

            for (int j = 0; j < n; j++) {
                int x = areaX + i * cell;
                int z = areaZ + j * cell;
                int height = heights[(i + 1) * stride + j + 1];

                // Cells of unknown height fall back to the map's cached colour; known heights are
                // coloured from the surface block.
                int color = height == -32768 ? map.getCachedColor(this.level, x, z, true) : this.surfaceColor(x, height, z, cell);
                // Cells of unknown height, or with colour 0, keep 0 in colors and are skipped when
                // emitting.
                if (color != 0 && height != -32768) {
                    Surface surface = this.surface(x, z);
                    // Surface light is packed as block light in the low four bits and sky light in
                    // the next four.
                    int packed = surface != null ? surface.data.light(x & 255, z & 255) : map.getSurfaceLightAt(x, z);
                    // Alpha is forced to opaque, so a drawn cell never equals the 0 skip marker.
                    colors[i * n + j] = color | 0xFF000000;
                    lights[i * n + j] = LightCoordsUtil.pack(packed & 15, packed >> 4 & 15);
                } else if (!map.isRegionLoaded(x, z)) {
                    this.missingRegions.add((long) Math.floorDiv(x, 256) << 32 | (long) Math.floorDiv(z, 256) & 4294967295L);
                }
            }
        }

        for (int i = 0; i < n && !this.full; i++) {
            // Vertex positions are relative to originX and originZ.
            float x0 = areaX + i * cell - this.originX;

            for (int j = 0; j < n && !this.full; j++) {
                int index = i * n + j;
                int color = colors[index];
                if (color == 0) {
                    continue;
                }

                int light = lights[index];
                int height = heights[(i + 1) * stride + j + 1];
                int k = j + 1;

                // Merge a run of cells along z with the same colour, light and height into one quad
                while (k < n
                    && colors[i * n + k] == color
                    && lights[i * n + k] == light
                    && heights[(i + 1) * stride + k + 1] == height) {
                    k++;
                }

                // Example: cells j = 2..4 match, so k = 5, the quad spans 3 * cell along z, and j
                // is set to 4 so the loop resumes at 5.
                float z0 = areaZ + j * cell - this.originZ;
                float length = (k - j) * cell;
                float top = height;
                if (!this.reserve()) {
                    return;
                }

                // Top face at the cell's height, facing up, covering cell along x and length along
                // z.
                this.vertex(builder, x0, top, z0, u, v, color, light, 0.0F, 1.0F, 0.0F);
                this.vertex(builder, x0, top, z0 + length, u, v, color, light, 0.0F, 1.0F, 0.0F);
                this.vertex(builder, x0 + cell, top, z0 + length, u, v, color, light, 0.0F, 1.0F, 0.0F);
                this.vertex(builder, x0 + cell, top, z0, u, v, color, light, 0.0F, 1.0F, 0.0F);

                // North compares with the cell just before the run, south with the cell just after
                // it; both span the run's full length.
                this.heightWall(builder, Direction.NORTH, x0, z0, cell, length, top, heights[(i + 1) * stride + j], u, v, color, light);
                this.heightWall(builder, Direction.SOUTH, x0, z0, cell, length, top, heights[(i + 1) * stride + k + 1], u, v, color, light);

                // West and east neighbours can change along the run, so these walls are split into
                // sub-runs of equal neighbour height. row points at column i - 1 or i + 1 of the
                // height grid, offset past its ring entry.
                for (Direction direction : WEST_EAST) {
                    int row = (i + 1 + direction.getStepX()) * stride + 1;
                    int m = j;

                    while (m < k) {
                        int neighbor = heights[row + m];
                        int e = m + 1;

                        while (e < k && heights[row + e] == neighbor) {
                            e++;
                        }

                        this.heightWall(builder, direction, x0, areaZ + m * cell - this.originZ, cell, (e - m) * cell, top, neighbor, u, v, color, light);
                        m = e;
                    }
                }

                // Skips the cells merged into this quad.
                j = k - 1;
            }
        }
    }

    /**
     * Returns the lowest known height in the cell x cell block starting at (x, z), starting from
     * the given height and skipping unknown samples. A cell of 4 costs 16 height lookups.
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
     * Draws nothing unless the direction's bit is set in sides. Against a known neighbour, the
     * wall spans from the neighbour's height up to top, so a neighbour of 66 under a top of 70
     * gives 66..70, and a higher neighbour gives no wall. Against unknown ground it reaches at
     * least one cell deep and down to wallFloorY: top 70, cell 4 and wallFloorY 0 give a bottom of
     * min(66, 0) = 0.
     */
    private void heightWall(BufferBuilder builder, Direction direction, float x0, float z0, float sizeX, float sizeZ, float top, int neighbor, float u, float v, int color, int light) {
        if ((this.sides & 1 << direction.ordinal()) == 0) {
            return;
        }

        float bottom = neighbor == -32768
            ? Math.min(top - sizeX, this.wallFloorY)
            : Math.min(top, neighbor);

        // Walls facing unexplored space take the stone colour, whatever the column's colour
        if (neighbor == -32768) {
            color = this.flatColor(SOLID) | 0xFF000000;
        }

        if (bottom < top) {
            this.wall(builder, direction, x0, z0, sizeX, sizeZ, top, bottom, u, v, color, light);
        }
    }

    /**
     * Reads the surface block from region data when present, otherwise from the persistent map.
     * Air or no state uses the map's cached colour, and liquid blocks use their flat colour. A
     * biome is looked up only for coarse cells whose block has a tint source at index 0. For
     * those, the first colour computed for a state and biome pair is reused for all later cells.
     * Colours are sampled one block below the stored height.
     */
    private int surfaceColor(int x, int height, int z, int cell) {
        Surface surface = this.surface(x, z);
        BlockState state = surface != null ? surface.data.state(x & 255, z & 255) : this.map.getSurfaceStateAt(x, z);
        if (state == null || state.isAir()) {
            return this.map.getCachedColor(this.level, x, z, true);
        }

        if (state.getBlock() instanceof LiquidBlock) {
            return this.flatColor(state);
        }

        Biome biome = cell > 1 && this.blockColors.getTintSource(state, 0) != null
            ? surface != null ? surface.data.biome(x & 255, z & 255) : this.map.getSurfaceBiomeAt(x, z)
            : null;

        if (biome == null) {
            return this.tintedFlatColor(state, x, height - 1, z);
        }

        return this.biomeColorCache.computeIfAbsent(state, key -> new IdentityHashMap<>())
            .computeIfAbsent(biome, key -> this.tintedFlatColor(state, x, height - 1, z));
    }

    /**
     * Emits one vertical quad on the side of the box x0..x0 + sizeX, z0..z0 + sizeZ facing
     * direction, from bottom to top. The wall sits on the far edge for positive steps and the near
     * edge otherwise. Example, EAST: a = (x0 + sizeX, z0) and b = (x0 + sizeX, z0 + sizeZ); the
     * test gives sizeZ > 0, so the ends swap.
     */
    private void wall(BufferBuilder builder, Direction direction, float x0, float z0, float sizeX, float sizeZ, float top, float bottom, float u, float v, int color, int light) {
        if (!this.reserve()) {
            return;
        }

        float ax = x0 + (direction.getStepX() > 0 ? sizeX : 0.0F);
        float az = z0 + (direction.getStepZ() > 0 ? sizeZ : 0.0F);
        float bx = direction.getStepX() != 0 ? ax : ax + sizeX;
        float bz = direction.getStepZ() != 0 ? az : az + sizeZ;

        // Swap the ends so the winding matches the outward normal
        if (direction.getStepX() * (bz - az) - direction.getStepZ() * (bx - ax) > 0.0F) {
            float tx = ax;
            float tz = az;
            ax = bx;
            az = bz;
            bx = tx;
            bz = tz;
        }

        this.vertex(builder, ax, top, az, u, v, color, light, direction.getStepX(), 0.0F, direction.getStepZ());
        this.vertex(builder, ax, bottom, az, u, v, color, light, direction.getStepX(), 0.0F, direction.getStepZ());
        this.vertex(builder, bx, bottom, bz, u, v, color, light, direction.getStepX(), 0.0F, direction.getStepZ());
        this.vertex(builder, bx, top, bz, u, v, color, light, direction.getStepX(), 0.0F, direction.getStepZ());
    }

    /**
     * Fetches the snow block's particle sprite once and reuses it; heightfield quads sample the
     * centre of its UV range.
     */
    private TextureAtlasSprite whiteSprite() {
        if (this.whiteSprite == null) {
            this.whiteSprite = this.models.getParticleMaterial(Blocks.SNOW_BLOCK.defaultBlockState()).sprite();
        }

        return this.whiteSprite;
    }

    /**
     * Collects a light and a visibility bit for each face except DOWN, then emits the model's
     * quads for the visible faces. Unculled model quads are added when allowed. DOWN faces are
     * never emitted, because their bit is never set. When fill is true, the block is drawn as
     * stone on its unexplored faces only.
     */
    private void meshBlock(BufferBuilder builder, BlockState state, int x, int y, int z, boolean fill) {
        // Anything above the cut plane counts as open sky
        int up = y + 1 > this.cutY ? OPEN_SKY : this.lightAt(x, !fill && this.stateAt(x, y + 1, z) != state ? y : y + 1, z);
        int faceCulling = 0;
        int edges = 0;

        for (Direction direction : DIRECTIONS) {
            if (direction != Direction.DOWN) {
                int neighborY = y + direction.getStepY();
                boolean cut = neighborY > this.cutY;
                int light = direction == Direction.UP ? up : cut ? OPEN_SKY : this.lightAt(x + direction.getStepX(), neighborY, z + direction.getStepZ());

                // Surface view skips faces whose neighbour has no sky light
                if (this.surfaceOnly && LightCoordsUtil.sky(light) == 0) {
                    continue;
                }

                BlockState neighbor = cut ? AIR : this.stateAt(x + direction.getStepX(), neighborY, z + direction.getStepZ());

                // Faces next to unexplored space are recorded separately so they can be drawn as
                // stone below.
                if (this.unexplored(x + direction.getStepX(), neighborY, z + direction.getStepZ())) {
                    edges |= 1 << direction.ordinal();
                    this.faceLights[direction.ordinal()] = light;
                }

                // Standard face culling against the neighbour decides the normal visible faces.
                if (Block.shouldRenderFace(state, neighbor, direction)) {
                    faceCulling |= 1 << direction.ordinal();
                    this.faceLights[direction.ordinal()] = light;
                }
            }
        }

        // Unculled quads are drawn outside surface view or where the block above sees the sky
        boolean unculled = !this.surfaceOnly || LightCoordsUtil.sky(up) != 0;

        // Fillers, and blocks whose visible faces all border unexplored space, are drawn as solid stone on those faces
        if (fill || edges != 0 && (faceCulling & ~edges) == 0) {
            state = SOLID;
            faceCulling = edges;
        }

        // Nothing to draw when no face is visible and unculled quads are not wanted.
        if (faceCulling == 0 && !unculled) {
            return;
        }

        this.parts.clear();
        this.pos.set(x, y, z);
        // Seeding from the position keeps random model variants the same for a block on every
        // rebuild.
        this.random.setSeed(Mth.getSeed(this.pos));
        this.models.get(state).collectParts(this.random, this.parts);

        // Textured mode starts from -1 (all bits set) and applies per-quad tints in emit; flat
        // mode uses one colour for the whole block.
        int color = this.textured ? -1 : this.tintedFlatColor(state, x, y, z);
        // Resets the tint cache so emit computes this block's tints afresh.
        this.tintIndex = Integer.MIN_VALUE;

        for (Direction direction : DIRECTIONS) {
            if ((faceCulling & 1 << direction.ordinal()) != 0) {
                for (BlockStateModelPart part : this.parts) {
                    for (BakedQuad quad : part.getQuads(direction)) {
                        this.emit(builder, quad, state, x, y, z, this.faceLights[direction.ordinal()], color);
                    }
                }
            }
        }

        if (!unculled) {
            return;
        }

        // Quads with no cull face use the light from above.
        for (BlockStateModelPart part : this.parts) {
            for (BakedQuad quad : part.getQuads(null)) {
                this.emit(builder, quad, state, x, y, z, up, color);
            }
        }
    }

    /**
     * Adds side walls where the fluid borders a chunk with no block data and non-solid space, then
     * a top face when no fluid lies above. A surface top is lowered to y + 0.875. Walls use the
     * fluid colour scaled by 0.8 with full sky light, and they are added even when the top is
     * skipped.
     */
    private void meshFluid(BufferBuilder builder, BlockState state, int x, int y, int z, boolean enclosed) {
        FluidState fluid = state.getFluidState();
        FluidModel model = Minecraft.getInstance().getModelManager().getFluidStateModelSet().get(fluid);
        TextureAtlasSprite sprite = model.stillMaterial().sprite();
        float x0 = x - this.originX;
        float z0 = z - this.originZ;
        boolean cut = y + 1 > this.cutY;
        BlockState above = cut ? AIR : this.stateAt(x, y + 1, z);
        boolean surface = above.getFluidState().isEmpty();
        float top = surface ? y + 0.875F : y + 1;

        for (Direction direction : Direction.Plane.HORIZONTAL) {
            int nx = x + direction.getStepX();
            int nz = z + direction.getStepZ();

            // Side wall where a non-enclosed fluid borders unloaded, non-solid space
            if (!enclosed && this.blockDense(nx >> 4, nz >> 4) == null && !this.solidOutside(nx, y, nz)) {
                this.wall(
                    builder, direction, x0, z0, 1.0F, 1.0F, top, y,
                    (sprite.getU0() + sprite.getU1()) / 2.0F,
                    (sprite.getV0() + sprite.getV1()) / 2.0F,
                    ARGB.scaleRGB(this.fluidColor(model, state, x, y, z), 0.8F) | 0xFF000000,
                    LightCoordsUtil.pack(0, 15)
                );
            }
        }

        if (!surface) {
            return;
        }

        // Above the cut plane the top counts as open sky; otherwise it takes the light of the cell
        // above.
        int light = cut ? LightCoordsUtil.pack(0, 15) : this.lightAt(x, y + 1, z);
        // Surface view skips fluid tops without sky light
        if (this.surfaceOnly && LightCoordsUtil.sky(light) == 0) {
            return;
        }

        if (!this.reserve()) {
            return;
        }

        int color = this.fluidColor(model, state, x, y, z);

        this.vertex(builder, x0, top, z0, sprite.getU0(), sprite.getV0(), color | 0xFF000000, light, 0.0F, 1.0F, 0.0F);
        this.vertex(builder, x0, top, z0 + 1.0F, sprite.getU0(), sprite.getV1(), color | 0xFF000000, light, 0.0F, 1.0F, 0.0F);
        this.vertex(builder, x0 + 1.0F, top, z0 + 1.0F, sprite.getU1(), sprite.getV1(), color | 0xFF000000, light, 0.0F, 1.0F, 0.0F);
        this.vertex(builder, x0 + 1.0F, top, z0, sprite.getU1(), sprite.getV0(), color | 0xFF000000, light, 0.0F, 1.0F, 0.0F);
    }

    /**
     * Emits one baked quad offset to the block's position relative to the origin. In textured
     * mode, untinted quads are -1 and tinted quads use the tint for their index, computed once per
     * index within a block. In flat mode every quad gets flatColor.
     */
    private void emit(BufferBuilder builder, BakedQuad quad, BlockState state, int x, int y, int z, int light, int flatColor) {
        if (!this.reserve()) {
            return;
        }

        int color = flatColor;
        if (this.textured) {
            color = -1;
            if (quad.materialInfo().isTinted()) {
                int index = quad.materialInfo().tintIndex();
                if (index != this.tintIndex) {
                    this.tintIndex = index;
                    this.tintColor = this.tint(state, x, y, z, index);
                }

                color = this.tintColor;
            }
        }

        Direction direction = quad.direction();
        float bx = x - this.originX;
        float bz = z - this.originZ;

        for (int i = 0; i < 4; i++) {
            Vector3fc p = quad.position(i);
            long uv = quad.packedUV(i);
            this.vertex(builder, bx + p.x(), y + p.y(), bz + p.z(), UVPair.unpackU(uv), UVPair.unpackV(uv), color | 0xFF000000, light, direction.getStepX(), direction.getStepY(), direction.getStepZ());
        }
    }

    /**
     * Example outside surface view: sky 4 and block 0 give a level of max(4, 10) = 10, scaling by
     * 0.25 + 0.75 * 10 / 15 = 0.75; full light scales by 1.0. Brightness therefore never drops
     * below 0.75, and alpha is kept.
     */
    private void vertex(BufferBuilder builder, float x, float y, float z, float u, float v, int color, int light, float nx, float ny, float nz) {
        // Outside surface view, light is baked into the vertex colour and the vertex is drawn fully lit
        if (!this.surfaceOnly) {
            int level = Math.max(Math.max(LightCoordsUtil.block(light), LightCoordsUtil.sky(light)), 10);
            color = ARGB.scaleRGB(color, 0.25F + 0.75F * level / 15.0F) | color & 0xFF000000;
            light = LightCoordsUtil.pack(15, 15);
        }

        builder.addVertex(x, y, z)
            .setColor(color)
            .setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(light)
            .setNormal(nx, ny, nz);
    }

    /**
     * Returns -1 when the state has no tint source for this index. Uses the live world colour when
     * the chunk is loaded in the client level. Otherwise it uses the stored biome tint, per region
     * when surface data exists, and falls back to the source's default colour when the stored tint
     * is -1 or any lookup throws.
     */
    private int tint(BlockState state, int x, int y, int z, int tintIndex) {
        BlockTintSource source = this.blockColors.getTintSource(state, tintIndex);
        if (source == null) {
            return -1;
        }

        try {
            if (this.level != null && this.level.hasChunk(x >> 4, z >> 4)) {
                this.pos.set(x, y, z);
                return source.colorInWorld(state, this.level, this.pos);
            }

            Surface surface = this.surface(x, z);
            int stored = surface != null ? this.map.getBiomeTintAt(surface.region, this.level, state, x, y, z) : this.map.getBiomeTintAt(this.level, state, x, y, z);
            return stored != -1 ? stored : source.color(state);
        } catch (RuntimeException e) {
            return source.color(state);
        }
    }

    /**
     * Textured mode uses the fluid model's tint; flat mode uses the block's cached flat colour.
     */
    private int fluidColor(FluidModel model, BlockState state, int x, int y, int z) {
        return this.textured ? this.fluidTint(model, state, x, y, z) : this.flatColor(state);
    }

    /**
     * Returns -1 when the fluid model has no tint source; without a level, or on a runtime
     * failure, the source's default colour is used.
     */
    private int fluidTint(FluidModel model, BlockState state, int x, int y, int z) {
        BlockTintSource source = model.tintSource();
        if (source == null) {
            return -1;
        }

        try {
            this.pos.set(x, y, z);
            return this.level != null ? source.colorInWorld(state, this.level, this.pos) : source.color(state);
        } catch (RuntimeException e) {
            return source.color(state);
        }
    }

    /**
     * Multiplies the block's untinted base colour by the tint at this position; states with no
     * tint source at index 0 use the flat colour with its default tint.
     */
    private int tintedFlatColor(BlockState state, int x, int y, int z) {
        if (this.blockColors.getTintSource(state, 0) == null) {
            return this.flatColor(state);
        }

        int tint = this.tint(state, x, y, z, 0);
        return ARGB.multiply(this.cachedColor(this.baseColorCache, state, false), tint | 0xFF000000);
    }

    private int flatColor(BlockState state) {
        return this.cachedColor(this.colorCache, state, true);
    }

    /**
     * Looks up the colour from the ColorManager at the fixed position (0, 64, 0) and converts it
     * from ABGR to ARGB. A runtime failure yields a fixed fallback colour. Each result, fallback
     * included, is cached per state.
     */
    private int cachedColor(Map<BlockState, Integer> cache, BlockState state, boolean defaultTint) {
        Integer cached = cache.get(state);
        if (cached != null) {
            return cached;
        }

        int color;
        try {
            this.colorPos.setXYZ(0, 64, 0);
            ColorManager colors = VoxelConstants.getVoxelMapInstance().getColorManager();
            int id = BlockRepository.getStateId(state);
            color = ARGB.fromABGR(defaultTint ? colors.getBlockColorWithDefaultTint(this.colorPos, id) : colors.getBlockColor(this.colorPos, id, null));
        } catch (RuntimeException e) {
            color = -8355712;
        }

        cache.put(state, color);
        return color;
    }

    /**
     * Where there is no block data, returns stone if solidOutside says so and air otherwise;
     * heights outside a chunk's y range read as air.
     */
    private BlockState stateAt(int x, int y, int z) {
        Dense dense = this.blockDense(x >> 4, z >> 4);
        if (dense == null) {
            return this.solidOutside(x, y, z) ? SOLID : AIR;
        }

        return y >= dense.minY && y <= dense.maxY ? dense.state(x & 15, y, z & 15) : AIR;
    }

    /**
     * True only in surface view, at or above edgeFloorY, where there is neither block data nor a
     * known height.
     */
    private boolean unexplored(int x, int y, int z) {
        return this.surfaceOnly && y >= this.edgeFloorY && this.blockDense(x >> 4, z >> 4) == null && this.heightAt(x, z) == -32768;
    }

    /**
     * Cells below edgeFloorY are always solid; outside surface view nothing else is.
     */
    private boolean solidOutside(int x, int y, int z) {
        if (y < this.edgeFloorY) {
            return true;
        }

        if (!this.surfaceOnly) {
            return false;
        }

        // In surface view, anything below the known surface height counts as solid
        int height = this.heightAt(x, z);
        return height != -32768 && y < height;
    }

    /**
     * Reads region surface data when available, otherwise the persistent map; callers treat -32768
     * as unknown.
     */
    private int heightAt(int x, int z) {
        Surface surface = this.surface(x, z);
        return surface != null ? surface.data.height(x & 255, z & 255) : this.map.getHeightAt(x, z);
    }

    /**
     * Keys regions by coordinates shifted right by 8, which floors like the floorDiv by 256 used
     * elsewhere. Underground regions and regions without data give an empty entry. A region is
     * added to missingRegions when it is not loaded and the map reports it unloaded. The null
     * check covers the first call and the reset made at the end of buildTile.
     */
    private Surface surface(int x, int z) {
        long key = (long) (x >> 8) << 32 | (long) (z >> 8) & 4294967295L;
        if (this.lastSurface == null || key != this.lastSurfaceKey) {
            this.lastSurfaceKey = key;
            this.lastSurface = this.surfaces.computeIfAbsent(key, k -> {
                CachedRegion region = this.map.getLoadedRegion(x >> 8, z >> 8);
                if (region == null && !this.map.isRegionLoaded(x, z)) {
                    this.missingRegions.add(k);
                }

                CompressibleMapData.Surface data = region != null && !region.isUnderground() ? region.getMapData().surface() : null;
                return Optional.ofNullable(data == null ? null : new Surface(region, data));
            });
        }

        return this.lastSurface.orElse(null);
    }

    /**
     * Chunks outside the setBlockArea bounds count as having no block data, even when the store
     * holds them.
     */
    private Dense blockDense(int chunkX, int chunkZ) {
        return chunkX >= this.blockMinX && chunkX <= this.blockMaxX && chunkZ >= this.blockMinZ && chunkZ <= this.blockMaxZ ? this.dense(chunkX, chunkZ) : null;
    }

    /**
     * Without block data or outside the chunk's y range, a cell reads as open sky with no block
     * light.
     */
    private int lightAt(int x, int y, int z) {
        Dense dense = this.blockDense(x >> 4, z >> 4);
        if (dense == null || y < dense.minY || y > dense.maxY) {
            return LightCoordsUtil.pack(0, 15);
        }

        int light = dense.light(x & 15, y, z & 15);
        return LightCoordsUtil.pack(light & 15, light >> 4 & 15);
    }

    /**
     * Chunks within the tile and its border are loaded at most once per tile. Chunks further out
     * are loaded again on every call and are not returned to the pool.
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
        }

        return this.load(chunkX, chunkZ);
    }

    /**
     * Returns null unless the store holds both the chunk and its region of 16x16 chunks. Each
     * run's palette index resolves through the region, and cells no run covers stay air with zero
     * light.
     */
    private Dense load(int chunkX, int chunkZ) {
        ColumnChunk chunk = this.store.chunk(chunkX, chunkZ);
        ColumnRegion region = chunk == null ? null : this.store.region(chunkX >> 4, chunkZ >> 4, false);
        if (chunk == null || region == null) {
            return null;
        }

        Dense dense = Dense.reuse(SPARE.get(), chunk.minY(), chunk.maxY());

        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                for (ColumnRun run : chunk.runs(x, z)) {
                    BlockState state = region.blockState(run.paletteIndex());

                    // A run fills downward from topY for length cells; topY 70 with length 3 sets
                    // y = 70, 69 and 68.
                    for (int y = run.topY(); y > run.topY() - run.length(); y--) {
                        dense.set(x, y, z, state, (byte) run.light());
                    }
                }

                // Scans up from minY for the first cell with non-zero sky light; a column with
                // none stores maxY + 1.
                int y = dense.minY;
                while (y <= dense.maxY && (dense.light(x, y, z) >> 4 & 15) == 0) {
                    y++;
                }

                dense.firstLit[z * 16 + x] = y;
            }
        }

        return dense;
    }
}
