/*
 * Builds the vertex mesh for one square tile of the 3D map, writing quads into a BufferBuilder
 * relative to a fixed origin. Chunks inside the configured block area are expanded from stored
 * column runs into per-chunk Dense arrays and meshed block by block, then in a second pass fluid
 * by fluid. Chunks outside that area fall back to the persistent map's stored surface heights and
 * colors, drawn as merged strips with walls. In surface-only mode exposeOverhangs first spreads
 * sky light through the tile's Dense grid, and that light then decides which cells and faces are
 * kept. All meshing shares one quad budget, per-tile caches of chunks and surface regions, and
 * per-column state such as edgeFloorY; callers read quads, solidQuads and missingRegions after
 * buildTile returns.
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
import com.zalmeren.voxelmap.rendering.ByteBufferBuilder;
import com.zalmeren.voxelmap.rendering.MeshData;
import com.zalmeren.voxelmap.util.ARGB;
import com.zalmeren.voxelmap.util.BlockRepository;
import com.zalmeren.voxelmap.util.BlockTintSource;
import com.zalmeren.voxelmap.util.FluidModel;
import com.zalmeren.voxelmap.util.MutableBlockPos;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/**
 * Holds all scratch state in unsynchronised fields, so one instance must not build tiles
 * concurrently; setBlockArea must be called before buildTile for any block data to be meshed.
 */
public final class Map3DMesher {
    /**
     * Upper bound on quads for this instance, counted across both passes; quads is only ever
     * incremented, so the budget also spans every tile built with the same instance.
     */
    public static final int MAX_QUADS = 1_000_000;
    private static final Direction[] DIRECTIONS = Direction.values();
    private static final Direction[] WEST_EAST = new Direction[]{Direction.WEST, Direction.EAST};
    private static final int OPEN_SKY = LightTexture.m_109885_(0, 15);
    /**
     * Sky level given to passable cells reached by the sideways spread in exposeOverhangs;
     * raiseSky never lowers a brighter value.
     */
    private static final int SHADE_SKY = 8;
    /**
     * Per-thread pool of Dense buffers, filled by buildTile and drawn from by Dense.reuse, so a
     * new states and light array is not allocated for every chunk of every tile.
     */
    private static final ThreadLocal<ArrayDeque<Dense>> SPARE = ThreadLocal.withInitial(ArrayDeque::new);
    private static final BlockState AIR = BlockRepository.air.m_49966_();
    private static final BlockState SOLID = Blocks.f_50069_.m_49966_();
    /**
     * Blocks whose model already failed once; shared across all meshers and threads so each
     * failing block is logged only once.
     */
    private static final Set<Block> failedBlocks = ConcurrentHashMap.newKeySet();
    private final ColumnStore store;
    private final ClientLevel level;
    private final int originX;
    private final int originZ;
    /**
     * When false, quads get a flat per-block color instead of white with per-quad tints.
     */
    private final boolean textured;
    /**
     * Highest y meshed; faces above it count as open to the sky with OPEN_SKY light.
     * Integer.MAX_VALUE selects surface-only mode.
     */
    private final int cutY;
    /**
     * Lowest y meshed outside surface-only mode, and the lower limit for heightfield walls toward
     * missing heights.
     */
    private final int wallFloorY;
    /**
     * Per-column floor read by unexplored and solidOutside; meshChunk sets it for every column, to
     * the chunk's minY in edge columns and back to wallFloorY otherwise.
     */
    private int edgeFloorY;
    private final PersistentMap map = VoxelConstants.getVoxelMapInstance().getPersistentMap();
    // Chunk area in which block data from the column store is meshed.
    private int blockMinX = 1, blockMinZ = 1, blockMaxX, blockMaxZ;
    /**
     * Bit mask indexed by Direction.ordinal() of the heightfield wall directions to draw; -1
     * allows all of them.
     */
    private int sides = -1;
    // True when there is no cut height: only what is lit from the sky is meshed.
    private final boolean surfaceOnly;
    private final BooleanSupplier cancelled;
    /**
     * Region keys, region x in the high 32 bits and region z in the low 32 bits, for areas whose
     * data was not available while meshing; it is only added to here, so it accumulates across
     * tiles.
     */
    private final Set<Long> missingRegions = new HashSet<>();
    /**
     * Per-tile memo of surface lookups by region key; an empty Optional records that a region has
     * no usable surface so it is not looked up again.
     */
    private final Map<Long, Optional<Surface>> surfaces = new HashMap<>();
    /**
     * Together with lastSurface, a one-entry cache in front of surfaces for consecutive lookups in
     * the same region.
     */
    private long lastSurfaceKey;
    private Optional<Surface> lastSurface;
    /**
     * Chunk data for the tile plus a one-chunk border, indexed gx * gridSize + gz; a null entry
     * means no data or not yet loaded.
     */
    private Dense[] grid = new Dense[0];
    /**
     * Separates loaded-without-data from not-loaded-yet, since both leave null in grid.
     */
    private boolean[] gridLoaded = new boolean[0];
    private int gridMinX;
    private int gridMinZ;
    private int gridSize;
    /**
     * Per-direction light chosen in meshBlock's first loop and read in its second; only entries
     * whose bit is set in the face mask are meaningful.
     */
    private final int[] faceLights = new int[DIRECTIONS.length];
    /**
     * Memo of the last tint index and its color for emit; reset to Integer.MIN_VALUE per block so
     * a tint never carries over to another position.
     */
    private int tintIndex;
    private int tintColor;
    /**
     * Flat colors by state with the default tint applied; IdentityHashMap compares states by
     * reference.
     */
    private final Map<BlockState, Integer> colorCache = new IdentityHashMap<>();
    private final Map<BlockState, Integer> baseColorCache = new IdentityHashMap<>();
    /**
     * Downsampled tinted surface colors, first by state and then by biome; filled by surfaceColor
     * only when cell is above 1.
     */
    private final Map<BlockState, Map<Biome, Integer>> biomeColorCache = new IdentityHashMap<>();
    private final BlockModelShaper models;
    /**
     * Fixed-seed random, reseeded from the block position before every model query so a block's
     * quads come out the same each time.
     */
    private final RandomSource random = RandomSource.m_216335_(0);
    private final FaceGetter faceGetter = new FaceGetter();
    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    private final MutableBlockPos colorPos = new MutableBlockPos(0, 0, 0);
    /**
     * Quads reserved so far; every quad written to the builder first passes through reserve, so
     * this matches the buffer.
     */
    private int quads;
    // Quads emitted before the fluid pass.
    private int solidQuads = Integer.MAX_VALUE;
    /**
     * Set once the budget is spent; the chunk, column and strip loops check it to stop early.
     */
    private boolean full;
    private TextureAtlasSprite whiteSprite;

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
        Minecraft client = Minecraft.m_91087_();
        this.models = client.m_91289_().m_110907_();
    }

    public int quads() {
        return this.quads;
    }

    public int solidQuads() {
        // solidQuads stays Integer.MAX_VALUE until a block tile finishes pass 0, so before that
        // this returns quads.
        return Math.min(this.solidQuads, this.quads);
    }

    public Set<Long> missingRegions() {
        return this.missingRegions;
    }

    /**
     * Bounds are inclusive. With the initial values min 1 and max 0 no chunk is in range, so
     * blockDense returns null everywhere until this is called.
     */
    public void setBlockArea(int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {
        this.blockMinX = minChunkX;
        this.blockMinZ = minChunkZ;
        this.blockMaxX = maxChunkX;
        this.blockMaxZ = maxChunkZ;
    }

    /**
     * sides is kept for heightWall. The grid covers the tile's chunks plus one chunk on every
     * side: tileX 2 with tileChunks 4 meshes chunks 8 to 11, and the grid spans 7 to 12 with
     * gridSize 6.
     */
    public MeshData buildTile(ByteBufferBuilder bytes, int tileX, int tileZ, int tileChunks, boolean blocks, int cell, int sides) {
        this.sides = sides;
        this.quads = 0;
        this.solidQuads = Integer.MAX_VALUE;
        this.full = false;
        BufferBuilder builder = bytes.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
        int chunkX = tileX * tileChunks;
        int chunkZ = tileZ * tileChunks;
        this.gridMinX = chunkX - 1;
        this.gridMinZ = chunkZ - 1;
        this.gridSize = tileChunks + 2;
        this.grid = new Dense[this.gridSize * this.gridSize];
        this.gridLoaded = new boolean[this.grid.length];
        try {
            // Light spreading runs before meshing and edits the Dense arrays cached in grid, so
            // build reads the raised light.
            if (blocks && this.surfaceOnly) {
                this.exposeOverhangs();
            }
            return this.build(builder, chunkX, chunkZ, tileChunks, blocks, cell);
        } finally {
            // Dense buffers go back to this thread's pool, capped at the grid size, and the
            // per-tile caches are dropped even when build throws, for example on cancellation.
            ArrayDeque<Dense> spare = SPARE.get();
            for (Dense dense : this.grid) {
                if (dense != null && spare.size() < this.grid.length) {
                    spare.push(dense);
                }
            }
            this.grid = new Dense[0];
            this.gridLoaded = new boolean[0];
            // lastSurface must be cleared too, because surface() trusts it whenever the key
            // matches.
            this.surfaces.clear();
            this.lastSurface = null;
        }
    }

    /**
     * With blocks, chunks in the block area are meshed from Dense data and the others as per-chunk
     * heightfields; without blocks the whole tile is one heightfield.
     */
    private MeshData build(BufferBuilder builder, int chunkX, int chunkZ, int tileChunks, boolean blocks, int cell) {
        if (blocks) {
            // Pass 0 meshes blocks and heightfields, pass 1 meshes fluids.
            for (int pass = 0; pass < 2; pass++) {
                // Running fluids as a second pass places all their quads after the solid ones, at
                // the count solidQuads records.
                for (int cx = chunkX; cx < chunkX + tileChunks && !this.full; cx++) {
                    for (int cz = chunkZ; cz < chunkZ + tileChunks && !this.full; cz++) {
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
            this.meshHeightfield(builder, chunkX * 16, chunkZ * 16, tileChunks * 16, cell);
        }
        return MeshData.of(builder.m_231168_());
    }

    /**
     * Takes one quad from the budget; marks the mesh full once the budget is spent.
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
        // Cancellation is thrown so it unwinds every loop at once; meshChunk rethrows it past its
        // model error handler.
        if (this.cancelled.getAsBoolean()) {
            throw new CancellationException();
        }
    }

    /**
     * Meshes each column from min(maxY, cutY) down to a floor: the lit floor in surface-only mode,
     * otherwise wallFloorY.
     */
    private void meshChunk(BufferBuilder builder, Dense dense, int chunkX, int chunkZ, boolean fluids) {
        // Only this loop checks full; calls made after that emit nothing because reserve refuses
        // once the budget is spent.
        for (int dx = 0; dx < 16 && !this.full; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                int x = chunkX * 16 + dx;
                int z = chunkZ * 16 + dz;
                // Integer.MIN_VALUE marks an edge column, one beside a chunk without data or with
                // a higher minY.
                int litFloor = this.surfaceOnly ? this.litFloor(dense, x, z) : 0;
                boolean edgeColumn = litFloor == Integer.MIN_VALUE;
                // Edge columns mesh down to the chunk's minY, and unexplored and solidOutside use
                // the same floor for this column's neighbours.
                this.edgeFloorY = edgeColumn ? dense.minY : this.wallFloorY;
                boolean roofed = false;
                int top = Math.min(dense.maxY, this.cutY);
                // Example in surface-only mode: minY -64 and litFloor 62 give bottom 62; an edge
                // column gives max(-64, Integer.MIN_VALUE) = -64.
                int bottom = this.surfaceOnly
                        ? Math.max(dense.minY, litFloor)
                        : Math.max(dense.minY, this.wallFloorY);
                for (int y = top; y >= bottom; y--) {
                    BlockState state = dense.state(dx, y, dz);
                    // enclosed is decided before roofed takes this cell into account, so a cell
                    // never roofs itself; it needs a non-passable cell somewhere above in the
                    // column and no sky light of its own.
                    boolean enclosed = edgeColumn && roofed && (dense.light(dx, y, dz) >> 4 & 0xF) == 0;
                    roofed |= !state.m_60795_() && state.m_60819_().m_76178_();
                    if (enclosed && !fluids && (state.m_60795_() || state.m_60734_() instanceof LiquidBlock || state.m_60799_() != RenderShape.MODEL)) {
                        // Unlit cells under a roof in an edge column are drawn as solid blocks.
                        this.meshBlock(builder, SOLID, x, y, z, true);
                    }
                    if (state.m_60795_()) {
                        continue;
                    }
                    // Pass 1 meshes only the fluid of each cell, including fluid inside blocks
                    // that are not LiquidBlock; pass 0 meshes only non-liquid blocks whose render
                    // shape is MODEL.
                    if (fluids) {
                        FluidState fluid = state.m_60819_();
                        if (!fluid.m_76178_()) {
                            this.meshFluid(builder, fluid.m_76188_(), x, y, z, enclosed);
                        }
                    } else if (!(state.m_60734_() instanceof LiquidBlock) && state.m_60799_() == RenderShape.MODEL) {
                        // A broken block model may throw from the quad emitter.
                        try {
                            this.meshBlock(builder, state, x, y, z, false);
                        } catch (CancellationException e) {
                            throw e;
                        } catch (RuntimeException | LinkageError e) {
                            // add returns false for a block already recorded, so the warning
                            // appears once per block; the block is still tried and skipped at
                            // every cell.
                            if (Map3DMesher.failedBlocks.add(state.m_60734_())) {
                                VoxelConstants.getLogger().warn("Skipping {} in the 3D map, its model failed", state.m_60734_(), e);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Spreads sky light sideways along rows of passable cells starting from lit ones, then down
     * onto the tops of solid blocks, and refreshes the first lit height of every column.
     */
    private void exposeOverhangs() {
        // n is the grid width in blocks; lines run across the whole grid, border chunks included.
        int n = this.gridSize * 16;
        // The y range is the union over the grid's chunks; a chunk without data, or a y outside
        // its range, stops the spread.
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (int i = 0; i < this.gridSize; i++) {
            for (int j = 0; j < this.gridSize; j++) {
                Dense dense = this.blockDense(this.gridMinX + i, this.gridMinZ + j);
                if (dense == null) {
                    continue;
                }
                minY = Math.min(minY, dense.minY);
                maxY = Math.max(maxY, dense.maxY);
            }
        }
        for (int y = minY; y <= maxY; y++) {
            this.checkCancelled();
            // Every row is scanned along X and along Z in both directions, so light enters a
            // passable run from either end.
            for (boolean alongX : new boolean[]{true, false}) {
                for (int line = 0; line < n; line++) {
                    for (int step = -1; step <= 1; step += 2) {
                        boolean open = false;
                        // open carries light along a run of passable cells: it starts at a cell
                        // whose own sky nibble is nonzero and ends at the first non-passable cell.
                        // Example: lit, passable, passable, non-passable gives the first three
                        // cells at least SHADE_SKY.
                        for (int t = step > 0 ? 0 : n - 1; t >= 0 && t < n; t += step) {
                            int x = this.gridMinX * 16 + (alongX ? t : line);
                            int z = this.gridMinZ * 16 + (alongX ? line : t);
                            Dense d = this.blockDense(x >> 4, z >> 4);
                            if (d == null || y < d.minY || y > d.maxY || !passable(d.state(x & 15, y, z & 15))) {
                                open = false;
                            } else if (open || d.light(x & 15, y, z & 15) >> 4 != 0) {
                                open = true;
                                // The lit cell that starts a run is also raised, but raiseSky
                                // never lowers a brighter value.
                                d.raiseSky(x & 15, y, z & 15, SHADE_SKY);
                            }
                        }
                    }
                }
            }
        }
        // Vertical pass: a lit passable cell lights the solid block below it, dimmed by the
        // depth of fluid above.
        for (int i = 0; i < this.gridSize; i++) {
            for (int j = 0; j < this.gridSize; j++) {
                Dense dense = this.blockDense(this.gridMinX + i, this.gridMinZ + j);
                if (dense == null) {
                    continue;
                }
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        int shade = 0;
                        // Walks down from maxY - 1 so every cell has one above; shade counts the
                        // consecutive fluid cells directly above.
                        for (int y = dense.maxY - 1; y >= dense.minY; y--) {
                            BlockState above = dense.state(x, y + 1, z);
                            // Any cell above without fluid resets the depth to 0.
                            shade = above.m_60819_().m_76178_() ? 0 : shade + 1;
                            int sky = dense.light(x, y + 1, z) >> 4;
                            if (sky != 0 && passable(above) && !passable(dense.state(x, y, z))) {
                                // Sky is scaled by remaining depth with integer division and never
                                // drops below 1: sky 15 under 3 fluid cells gives 15 * 12 / 15 =
                                // 12, and 15 or more fluid cells give 1.
                                dense.raiseSky(x, y, z, Math.max(1, sky * Math.max(0, 15 - shade) / 15));
                            }
                        }
                        // Sky light was raised, so the cached first lit height is recomputed.
                        dense.updateFirstLit(x, z);
                    }
                }
            }
        }
    }

    /**
     * True for cells passing the m_60795_ check or holding a fluid; light spreads through these,
     * and any other cell roofs a column in meshChunk.
     */
    private static boolean passable(BlockState state) {
        return state.m_60795_() || !state.m_60819_().m_76178_();
    }

    /**
     * The lowest height to mesh in a column, taken from the first lit heights of the column and
     * its horizontal neighbours; Integer.MIN_VALUE when a neighbour is not loaded or starts
     * higher.
     */
    private int litFloor(Dense dense, int x, int z) {
        // The column's first lit y minus one keeps the block right under the lowest lit cell;
        // lower neighbours lower the floor so faces seen from them stay. Example: own 64 and
        // neighbours 64, 60, 64, 64 give 60.
        int floor = dense.firstLit[(z & 15) * 16 + (x & 15)] - 1;
        for (Direction face : Direction.Plane.HORIZONTAL) {
            int nx = x + face.m_122429_();
            int nz = z + face.m_122431_();
            Dense neighbour = this.blockDense(nx >> 4, nz >> 4);
            // A neighbour chunk starting higher cannot describe the cells below its minY, so the
            // column is treated as an edge.
            if (neighbour == null || neighbour.minY > dense.minY) {
                return Integer.MIN_VALUE;
            }
            floor = Math.min(floor, neighbour.firstLit[(nz & 15) * 16 + (nx & 15)]);
        }
        return floor;
    }

    /**
     * Meshes the stored surface heights as top quads merged into strips along Z, with walls
     * down to lower neighbours. Missing heights are -32768.
     */
    private void meshHeightfield(BufferBuilder builder, int originX, int originZ, int size, int cell) {
        PersistentMap map = this.map;
        TextureAtlasSprite sprite = this.whiteSprite();
        // u and v sample the sprite's center, so every vertex reads the same point and the color
        // comes from the vertex.
        float u = (sprite.m_118409_() + sprite.m_118410_()) / 2.0f;
        float v = (sprite.m_118411_() + sprite.m_118412_()) / 2.0f;
        // n by n cells of cell blocks each, with a one-cell ring around them in heights: size 16
        // and cell 4 give n 4 and stride 6.
        int n = size / cell;
        int stride = n + 2;
        int[] heights = new int[stride * stride];
        int[] colors = new int[n * n];
        int[] lights = new int[n * n];
        for (int i = -1; i <= n; i++) {
            for (int j = -1; j <= n; j++) {
                int sampleX = originX + i * cell;
                int sampleZ = originZ + j * cell;
                // Ring corners, where both i and j lie outside, are never read and stay missing.
                boolean grid = i >= 0 && i < n || j >= 0 && j < n;
                int h = grid ? this.heightAt(sampleX, sampleZ) : -32768;
                if (cell > 1 && h != -32768) {
                    boolean edgeX = i < 0 || i == n;
                    boolean edgeZ = j < 0 || j == n;
                    // Downsampled ring samples on a side take the lowest height inside that
                    // neighbour cell, so walls reach down to it.
                    if (edgeX != edgeZ) {
                        h = this.edgeHeight(h, sampleX, sampleZ, cell);
                    }
                }
                heights[(i + 1) * stride + j + 1] = h;
                // Missing ring samples in regions the map has not loaded are recorded as missing
                // regions.
                if (grid && h == -32768 && (i < 0 || i == n || j < 0 || j == n) && !map.isRegionLoaded(sampleX, sampleZ)) {
                    // Region key from block coordinates: x 300 and z -10 give regions 1 and -1,
                    // packed as 1 << 32 | 0xFFFFFFFF.
                    this.missingRegions.add((long) Math.floorDiv(sampleX, 256) << 32 | Math.floorDiv(sampleZ, 256) & 0xFFFFFFFFL);
                }
            }
        }
        // Assigns color and light per cell; a color of 0 leaves the cell undrawn.
        for (int i = 0; i < n; i++) {
            this.checkCancelled();
            for (int j = 0; j < n; j++) {
                int sampleX = originX + i * cell;
                int sampleZ = originZ + j * cell;
                int h = heights[(i + 1) * stride + j + 1];
                // Cells without a height take the map's cached color but are never drawn, since
                // the height check below fails; their region is still reported if unloaded.
                int color = h == -32768 ? map.getCachedColor(this.level, sampleX, sampleZ, true) : this.surfaceColor(sampleX, h, sampleZ, cell);
                if (color != 0 && h != -32768) {
                    Surface surface = this.surface(sampleX, sampleZ);
                    int light = surface != null
                            ? surface.data.light(sampleX & 255, sampleZ & 255)
                            : map.getSurfaceLightAt(sampleX, sampleZ);
                    // Alpha is forced opaque, which also keeps every drawn cell nonzero in colors.
                    colors[i * n + j] = color | 0xFF000000;
                    // Stored light is repacked from its low nibble and its high, sky nibble into
                    // the vertex format.
                    lights[i * n + j] = LightTexture.m_109885_(light & 15, light >> 4 & 15);
                } else if (!map.isRegionLoaded(sampleX, sampleZ)) {
                    this.missingRegions.add((long) Math.floorDiv(sampleX, 256) << 32 | Math.floorDiv(sampleZ, 256) & 0xFFFFFFFFL);
                }
            }
        }
        // Strips run along Z: j advances over runs of cells with equal color, light and height,
        // each drawn as one top quad.
        for (int i = 0; i < n && !this.full; i++) {
            float minX = originX + i * cell - this.originX;
            for (int j = 0; j < n && !this.full; ) {
                int index = i * n + j;
                int color = colors[index];
                if (color == 0) {
                    j++;
                    continue;
                }
                int light = lights[index];
                int h = heights[(i + 1) * stride + j + 1];
                int end = j + 1;
                while (end < n && colors[i * n + end] == color && lights[i * n + end] == light && heights[(i + 1) * stride + end + 1] == h) {
                    end++;
                }
                float minZ = originZ + j * cell - this.originZ;
                // Example: cells 1 to 3 matching with cell 4 give a strip 12 blocks long.
                float along = (end - j) * cell;
                float floor = h;
                // A spent budget ends this heightfield; full also stops the callers' loops.
                if (!this.reserve()) {
                    return;
                }
                // Top face at height h with an upward normal, one cell wide in X and the whole
                // strip long in Z.
                this.vertex(builder, minX, floor, minZ, u, v, color, light, 0, 1, 0);
                this.vertex(builder, minX, floor, minZ + along, u, v, color, light, 0, 1, 0);
                this.vertex(builder, minX + cell, floor, minZ + along, u, v, color, light, 0, 1, 0);
                this.vertex(builder, minX + cell, floor, minZ, u, v, color, light, 0, 1, 0);
                // North and south walls close the strip's ends against heights j and end + 1 in
                // the same row, which may be ring entries.
                this.heightWall(builder, Direction.NORTH, minX, minZ, cell, along, floor, heights[(i + 1) * stride + j], u, v, color, light);
                this.heightWall(builder, Direction.SOUTH, minX, minZ, cell, along, floor, heights[(i + 1) * stride + end + 1], u, v, color, light);
                // One wall per run of equal neighbour heights along the strip.
                for (Direction face : WEST_EAST) {
                    // off points at the neighbouring row in X; heights[off + a] is the neighbour
                    // of strip cell a.
                    int off = (i + 1 + face.m_122429_()) * stride + 1;
                    int a = j;
                    while (a < end) {
                        int neighbour = heights[off + a];
                        int b = a + 1;
                        while (b < end && heights[off + b] == neighbour) {
                            b++;
                        }
                        // Example: neighbour heights 60, 60, 64 along a 3-cell strip give two
                        // walls, 2 cells and 1 cell long.
                        this.heightWall(builder, face, minX, originZ + a * cell - this.originZ, cell, (b - a) * cell, floor, neighbour, u, v, color, light);
                        a = b;
                    }
                }
                j = end;
            }
        }
    }

    /**
     * The lowest known height within a cell, starting from the given corner height.
     */
    private int edgeHeight(int corner, int x, int z, int cell) {
        // Samples every block of the cell at full resolution; missing heights are ignored, so the
        // corner value stands when all are missing.
        int h = corner;
        for (int dx = 0; dx < cell; dx++) {
            for (int dz = 0; dz < cell; dz++) {
                int neighbour = this.heightAt(x + dx, z + dz);
                if (neighbour != -32768) {
                    h = Math.min(h, neighbour);
                }
            }
        }
        return h;
    }

    private void heightWall(BufferBuilder builder, Direction direction, float minX, float minZ, float sizeX, float sizeZ, float top, int neighbourHeight, float u, float v, int color, int light) {
        // Directions masked out by sides draw no wall at all.
        if ((this.sides & 1 << direction.ordinal()) == 0) {
            return;
        }
        // Toward a missing height the wall reaches at least one cell below the top, and down to
        // wallFloorY if that is lower; otherwise it stops at the neighbour, and a neighbour at or
        // above the top gives no wall.
        float bottom = neighbourHeight == -32768
                ? Math.min(top - sizeX, this.wallFloorY)
                : Math.min(top, neighbourHeight);
        if (neighbourHeight == -32768) {
            // Walls into missing data use the SOLID flat color instead of the surface color.
            color = this.flatColor(SOLID) | 0xFF000000;
        }
        if (bottom < top) {
            this.wall(builder, direction, minX, minZ, sizeX, sizeZ, top, bottom, u, v, color, light);
        }
    }

    /**
     * Color of the stored surface block at a sample; h - 1, one below the stored height, is the y
     * given to tinting.
     */
    private int surfaceColor(int x, int h, int z, int cell) {
        Surface surface = this.surface(x, z);
        BlockState state = surface != null
                ? surface.data.state(x & 255, z & 255)
                : this.map.getSurfaceStateAt(x, z);
        // A missing state or one passing the m_60795_ check falls back to the map's cached color.
        if (state == null || state.m_60795_()) {
            return this.map.getCachedColor(this.level, x, z, true);
        }
        // Liquids use their flat color without a tint lookup.
        if (state.m_60734_() instanceof LiquidBlock) {
            return this.flatColor(state);
        }
        // Downsampled cells of tinted blocks are colored once per biome and cached.
        Biome biome = cell > 1 && BlockTintSource.get(state, 0) != null
                ? (surface != null ? surface.data.biome(x & 255, z & 255) : this.map.getSurfaceBiomeAt(x, z))
                : null;
        if (biome == null) {
            return this.tintedFlatColor(state, x, h - 1, z);
        }
        // The biome cache ignores position, so the first sample of a state in a biome sets the
        // color for every later one in this mesher.
        return this.biomeColorCache.computeIfAbsent(state, key -> new IdentityHashMap<>())
                .computeIfAbsent(biome, key -> this.tintedFlatColor(state, x, h - 1, z));
    }

    /**
     * Vertical quad on the side of the box minX..minX + sizeX, minZ..minZ + sizeZ that faces
     * direction, spanning bottom to top.
     */
    private void wall(BufferBuilder builder, Direction direction, float minX, float minZ, float sizeX, float sizeZ, float top, float bottom, float u, float v, int color, int light) {
        if (!this.reserve()) {
            return;
        }
        // The wall lies on the side the direction points to: for EAST x0 and x1 are both minX +
        // sizeX while z spans sizeZ.
        float x0 = minX + (direction.m_122429_() > 0 ? sizeX : 0);
        float z0 = minZ + (direction.m_122431_() > 0 ? sizeZ : 0);
        float x1 = direction.m_122429_() != 0 ? x0 : x0 + sizeX;
        float z1 = direction.m_122431_() != 0 ? z0 : z0 + sizeZ;
        // Orders the corners by the cross product so the quad faces the given direction.
        if (direction.m_122429_() * (z1 - z0) - direction.m_122431_() * (x1 - x0) > 0) {
            float tx = x0;
            float tz = z0;
            x0 = x1;
            z0 = z1;
            x1 = tx;
            z1 = tz;
        }
        // Corners go top, bottom, bottom, top. Example NORTH: x runs minX to minX + sizeX, the
        // cross product is sizeX > 0, so the two ends were swapped.
        this.vertex(builder, x0, top, z0, u, v, color, light, direction.m_122429_(), 0, direction.m_122431_());
        this.vertex(builder, x0, bottom, z0, u, v, color, light, direction.m_122429_(), 0, direction.m_122431_());
        this.vertex(builder, x1, bottom, z1, u, v, color, light, direction.m_122429_(), 0, direction.m_122431_());
        this.vertex(builder, x1, top, z1, u, v, color, light, direction.m_122429_(), 0, direction.m_122431_());
    }

    /**
     * Sprite of one fixed block state, fetched once and reused; only its center is sampled.
     */
    private TextureAtlasSprite whiteSprite() {
        if (this.whiteSprite == null) {
            this.whiteSprite = this.models.m_110882_(Blocks.f_50127_.m_49966_());
        }
        return this.whiteSprite;
    }

    /**
     * fill draws the block as SOLID toward unexplored space. Side faces take the light of the cell
     * they face and the up face the sky value.
     */
    private void meshBlock(BufferBuilder builder, BlockState state, int x, int y, int z, boolean fill) {
        // Above the cut, open sky; otherwise the cell above when filling or when the same state
        // continues upward, else the block's own cell.
        int sky = y + 1 > this.cutY ? OPEN_SKY : this.lightAt(x, fill || this.stateAt(x, y + 1, z) == state ? y + 1 : y, z);
        int cullFaces = 0;
        int meshFaces = 0;
        for (Direction direction : DIRECTIONS) {
            // Down faces are never drawn.
            if (direction == Direction.DOWN) {
                continue;
            }
            int neighbourY = y + direction.m_122430_();
            // Neighbours above cutY count as AIR with OPEN_SKY light.
            boolean cut = neighbourY > this.cutY;
            int light = direction == Direction.UP ? sky : (cut ? OPEN_SKY : this.lightAt(x + direction.m_122429_(), neighbourY, z + direction.m_122431_()));
            if (this.surfaceOnly && LightTexture.m_109894_(light) == 0) {
                // In surface-only mode faces without sky light are skipped.
                continue;
            }
            BlockState neighbour = cut ? AIR : this.stateAt(x + direction.m_122429_(), neighbourY, z + direction.m_122431_());
            // Faces toward unexplored space are recorded separately so the block can be swapped
            // for SOLID there.
            if (this.unexplored(x + direction.m_122429_(), neighbourY, z + direction.m_122431_())) {
                meshFaces |= 1 << direction.ordinal();
                this.faceLights[direction.ordinal()] = light;
            }
            // cullFaces collects the faces Block.m_152444_ accepts, judged from just these two
            // states through FaceGetter.
            if (this.faceGetter.shouldRenderFace(state, neighbour, direction)) {
                cullFaces |= 1 << direction.ordinal();
                this.faceLights[direction.ordinal()] = light;
            }
        }
        // Quads with no direction are drawn unless surface-only mode finds no sky at the top.
        boolean side = !this.surfaceOnly || LightTexture.m_109894_(sky) != 0;
        // Blocks only visible towards unexplored space are drawn as solid there.
        if (fill || meshFaces != 0 && (cullFaces & ~meshFaces) == 0) {
            // Only the unexplored faces of SOLID are then drawn, as if the block were solid toward
            // that space.
            state = SOLID;
            cullFaces = meshFaces;
        }
        // Nothing to draw: no faces, and quads with no direction are suppressed.
        if (cullFaces == 0 && !side) {
            return;
        }
        this.pos.m_122178_(x, y, z);
        long seed = Mth.m_14057_(this.pos);
        BakedModel model = this.models.m_110893_(state);
        // Untextured blocks get one flat color for every quad; textured quads start white and take
        // per-quad tints in emit.
        int flatColor = this.textured ? 0xFFFFFFFF : this.tintedFlatColor(state, x, y, z);
        this.tintIndex = Integer.MIN_VALUE;
        for (Direction direction : DIRECTIONS) {
            if ((cullFaces & 1 << direction.ordinal()) == 0) {
                continue;
            }
            // Reseeding before each query gives the same model choice for every face and for the
            // quads with no direction.
            this.random.m_188584_(seed);
            for (BakedQuad quad : model.m_213637_(state, direction, this.random)) {
                this.emit(builder, quad, state, x, y, z, this.faceLights[direction.ordinal()], flatColor);
            }
        }
        if (!side) {
            return;
        }
        this.random.m_188584_(seed);
        for (BakedQuad quad : model.m_213637_(state, null, this.random)) {
            this.emit(builder, quad, state, x, y, z, sky, flatColor);
        }
    }

    /**
     * Side walls are drawn only toward chunks without block data that are not solid outside, and
     * the top only where no fluid continues above.
     */
    private void meshFluid(BufferBuilder builder, BlockState state, int x, int y, int z, boolean enclosed) {
        FluidState fluid = state.m_60819_();
        FluidModel fluidModel = FluidModel.get(fluid);
        TextureAtlasSprite sprite = fluidModel.stillSprite();
        float minX = x - this.originX;
        float minZ = z - this.originZ;
        boolean cut = y + 1 > this.cutY;
        BlockState above = cut ? AIR : this.stateAt(x, y + 1, z);
        boolean topFluid = above.m_60819_().m_76178_();
        // A surface fluid top sits 0.875 blocks up; fluid under more fluid fills its cell.
        float top = topFluid ? y + 0.875f : (y + 1);
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            int nx = x + direction.m_122429_();
            int nz = z + direction.m_122431_();
            // Enclosed cells get no side walls.
            if (!enclosed && this.blockDense(nx >> 4, nz >> 4) == null && !this.solidOutside(nx, y, nz)) {
                float u = (sprite.m_118409_() + sprite.m_118410_()) / 2.0f;
                float v = (sprite.m_118411_() + sprite.m_118412_()) / 2.0f;
                // Side walls are darkened to 80 percent, sampled at the sprite's center, and lit
                // with the same packed value as OPEN_SKY.
                int color = ARGB.scaleRGB(this.fluidColor(fluidModel, state, x, y, z), 0.8f) | 0xFF000000;
                int light = LightTexture.m_109885_(0, 15);
                this.wall(builder, direction, minX, minZ, 1, 1, top, y, u, v, color, light);
            }
        }
        if (!topFluid) {
            return;
        }
        int light = cut ? LightTexture.m_109885_(0, 15) : this.lightAt(x, y + 1, z);
        // In surface-only mode the top is dropped where the cell above has no sky light.
        if (!this.surfaceOnly || LightTexture.m_109894_(light) != 0) {
            if (!this.reserve()) {
                return;
            }
            int color = this.fluidColor(fluidModel, state, x, y, z);
            this.vertex(builder, minX, top, minZ, sprite.m_118409_(), sprite.m_118411_(), color | 0xFF000000, light, 0, 1, 0);
            this.vertex(builder, minX, top, minZ + 1, sprite.m_118409_(), sprite.m_118412_(), color | 0xFF000000, light, 0, 1, 0);
            this.vertex(builder, minX + 1, top, minZ + 1, sprite.m_118410_(), sprite.m_118412_(), color | 0xFF000000, light, 0, 1, 0);
            this.vertex(builder, minX + 1, top, minZ, sprite.m_118410_(), sprite.m_118411_(), color | 0xFF000000, light, 0, 1, 0);
        }
    }

    /**
     * Copies a baked quad's four vertices, shifted from block to mesh coordinates, with the chosen
     * color and light.
     */
    private void emit(BufferBuilder builder, BakedQuad quad, BlockState state, int x, int y, int z, int light, int flatColor) {
        if (!this.reserve()) {
            return;
        }
        int color = flatColor;
        if (this.textured) {
            // Tint colors are cached while consecutive quads share a tint index.
            color = 0xFFFFFFFF;
            if (quad.m_111304_()) {
                int tintIndex = quad.m_111305_();
                if (tintIndex != this.tintIndex) {
                    this.tintIndex = tintIndex;
                    this.tintColor = this.tint(state, x, y, z, tintIndex);
                }
                color = this.tintColor;
            }
        }
        Direction direction = quad.m_111306_();
        float minX = x - this.originX;
        float minZ = z - this.originZ;
        int[] data = quad.m_111303_();
        // stride is ints per vertex; position floats sit at offsets 0 to 2 and texture coordinates
        // at 4 and 5, read back from their raw bits.
        int stride = data.length / 4;
        for (int i = 0; i < 4; i++) {
            int o = i * stride;
            this.vertex(builder, minX + Float.intBitsToFloat(data[o]), y + Float.intBitsToFloat(data[o + 1]), minZ + Float.intBitsToFloat(data[o + 2]), Float.intBitsToFloat(data[o + 4]), Float.intBitsToFloat(data[o + 5]), color | 0xFF000000, light, direction.m_122429_(), direction.m_122430_(), direction.m_122431_());
        }
    }

    /**
     * Outside surface-only mode the light is baked into the color and the vertex gets full
     * brightness.
     */
    private void vertex(BufferBuilder builder, float x, float y, float z, float u, float v, int color, int light, float nx, float ny, float nz) {
        // Brightness is the larger light component, at least 10: 10 scales the color by 0.25 +
        // 0.75 * 10 / 15 = 0.75, and 15 keeps it whole. Alpha comes from the input color.
        if (!this.surfaceOnly) {
            int brightness = Math.max(Math.max(LightTexture.m_109883_(light), LightTexture.m_109894_(light)), 10);
            color = ARGB.scaleRGB(color, 0.25f + 0.75f * brightness / 15.0f) | (color & ~0xFFFFFF);
            light = LightTexture.m_109885_(15, 15);
        }
        builder.m_5483_(x, y, z).m_193479_(color).m_7421_(u, v).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_5601_(nx, ny, nz).m_5752_();
    }

    /**
     * Tint of a block: from the level where the chunk is loaded, otherwise from the stored biome
     * tint, falling back to the source's default color.
     */
    private int tint(BlockState state, int x, int y, int z, int tintIndex) {
        BlockTintSource source = BlockTintSource.get(state, tintIndex);
        if (source == null) {
            // Callers OR in an alpha byte, so -1 reaches the vertex as opaque white.
            return -1;
        }
        try {
            // The live level is used only when the chunk at this x, z is loaded in it.
            if (this.level != null && this.level.m_7232_(x >> 4, z >> 4)) {
                this.pos.m_122178_(x, y, z);
                return source.colorInWorld(state, this.level, this.pos);
            }
            Surface surface = this.surface(x, z);
            int stored = surface != null
                    ? this.map.getBiomeTintAt(surface.region, this.level, state, x, y, z)
                    : this.map.getBiomeTintAt(this.level, state, x, y, z);
            // A stored -1 means no stored tint; the source's default color is used instead.
            return stored != -1 ? stored : source.color(state);
        } catch (RuntimeException e) {
            // Any failure of a tint lookup falls back to the default color.
            return source.color(state);
        }
    }

    /**
     * Textured fluids take their tint, untextured ones their flat color.
     */
    private int fluidColor(FluidModel fluidModel, BlockState state, int x, int y, int z) {
        return this.textured ? this.fluidTint(fluidModel, state, x, y, z) : this.flatColor(state);
    }

    /**
     * Unlike tint, the level is used whenever present, without a loaded-chunk check.
     */
    private int fluidTint(FluidModel fluidModel, BlockState state, int x, int y, int z) {
        BlockTintSource source = fluidModel.tintSource();
        if (source == null) {
            return -1;
        }
        try {
            this.pos.m_122178_(x, y, z);
            return this.level != null ? source.colorInWorld(state, this.level, this.pos) : source.color(state);
        } catch (RuntimeException e) {
            return source.color(state);
        }
    }

    /**
     * Flat color of a block; tinted blocks multiply their untinted color by the tint.
     */
    private int tintedFlatColor(BlockState state, int x, int y, int z) {
        if (BlockTintSource.get(state, 0) == null) {
            return this.flatColor(state);
        }
        int tint = this.tint(state, x, y, z, 0);
        // The untinted base comes from baseColorCache, since colorCache holds colors with the
        // default tint already applied.
        return ARGB.multiply(this.cachedColor(this.baseColorCache, state, false), tint | 0xFF000000);
    }

    private int flatColor(BlockState state) {
        return this.cachedColor(this.colorCache, state, true);
    }

    /**
     * Both caches are filled from the same fixed position, so a color depends only on the state
     * and the cache chosen.
     */
    private int cachedColor(Map<BlockState, Integer> cache, BlockState state, boolean defaultTint) {
        Integer cached = cache.get(state);
        if (cached != null) {
            return cached;
        }
        int result;
        try {
            // The fixed position (0, 64, 0) keeps the result independent of where the block is.
            this.colorPos.setXYZ(0, 64, 0);
            ColorManager colorManager = VoxelConstants.getVoxelMapInstance().getColorManager();
            result = ARGB.fromABGR(defaultTint
                    ? colorManager.getBlockColorWithDefaultTint(this.colorPos, BlockRepository.getStateId(state))
                    : colorManager.getBlockColor(this.colorPos, BlockRepository.getStateId(state), null));
        } catch (RuntimeException e) {
            // A failed lookup is cached as opaque grey and is not retried.
            result = 0xFF808080;
        }
        cache.put(state, result);
        return result;
    }

    /**
     * Outside the block area the state is SOLID or AIR according to solidOutside; above or below
     * the chunk's range it is AIR.
     */
    private BlockState stateAt(int x, int y, int z) {
        Dense dense = this.blockDense(x >> 4, z >> 4);
        if (dense == null) {
            return this.solidOutside(x, y, z) ? SOLID : AIR;
        }
        if (y < dense.minY || y > dense.maxY) {
            return AIR;
        }
        return dense.state(x & 15, y, z & 15);
    }

    /**
     * True only in surface-only mode, at or above the current column's floor, where there is
     * neither block data nor a stored height.
     */
    private boolean unexplored(int x, int y, int z) {
        return this.surfaceOnly && y >= this.edgeFloorY && this.blockDense(x >> 4, z >> 4) == null && this.heightAt(x, z) == -32768;
    }

    private boolean solidOutside(int x, int y, int z) {
        // Outside the block area everything below the floor, and in surface-only mode below
        // the stored height, counts as solid.
        if (y < this.edgeFloorY) {
            return true;
        }
        if (!this.surfaceOnly) {
            return false;
        }
        // Example: a stored height of 70 makes y 69 solid and y 70 not.
        int height = this.heightAt(x, z);
        return height != -32768 && y < height;
    }

    /**
     * Reads the region's stored surface when one is cached, otherwise asks the persistent map
     * directly.
     */
    private int heightAt(int x, int z) {
        Surface surface = this.surface(x, z);
        return surface != null
                ? surface.data.height(x & 255, z & 255)
                : this.map.getHeightAt(x, z);
    }

    private Surface surface(int x, int z) {
        // x >> 8 is the 256-block region; the arithmetic shift rounds negative coordinates down,
        // so x -1 is region -1.
        long key = ((long) (x >> 8) << 32) | ((z >> 8) & 0xFFFFFFFFL);
        if (this.lastSurface == null || key != this.lastSurfaceKey) {
            this.lastSurfaceKey = key;
            this.lastSurface = this.surfaces.computeIfAbsent(key, k -> {
                CachedRegion region = this.map.getLoadedRegion(x >> 8, z >> 8);
                // Regions neither cached nor loaded are recorded as missing.
                if (region == null && !this.map.isRegionLoaded(x, z)) {
                    this.missingRegions.add(k);
                }
                // Underground regions and regions without a surface give an empty Optional, so
                // callers fall back to the map's own lookups.
                CompressibleMapData.Surface data = region == null || region.isUnderground() ? null : region.getMapData().surface();
                return Optional.ofNullable(data == null ? null : new Surface(region, data));
            });
        }
        return this.lastSurface.orElse(null);
    }

    private Dense blockDense(int chunkX, int chunkZ) {
        // Bounds are inclusive; chunks outside give null even when the store holds data for them.
        if (chunkX < this.blockMinX || chunkX > this.blockMaxX || chunkZ < this.blockMinZ || chunkZ > this.blockMaxZ) {
            return null;
        }
        return this.dense(chunkX, chunkZ);
    }

    private int lightAt(int x, int y, int z) {
        Dense dense = this.blockDense(x >> 4, z >> 4);
        if (dense == null || y < dense.minY || y > dense.maxY) {
            // Outside block data or the chunk's y range the light is the same packed value as
            // OPEN_SKY.
            return LightTexture.m_109885_(0, 15);
        }
        int light = dense.light(x & 15, y, z & 15);
        return LightTexture.m_109885_(light & 15, light >> 4 & 15);
    }

    /**
     * Chunks inside the tile's grid are loaded once per tile; others are loaded on every call.
     */
    private Dense dense(int chunkX, int chunkZ) {
        // Chunks outside the grid are loaded on every call, and their Dense buffers are not
        // returned to the pool.
        int gx = chunkX - this.gridMinX;
        int gz = chunkZ - this.gridMinZ;
        if (gx < 0 || gz < 0 || gx >= this.gridSize || gz >= this.gridSize) {
            return this.load(chunkX, chunkZ);
        }
        int index = gx * this.gridSize + gz;
        // gridLoaded is set first, so a chunk without data is not looked up again within the tile.
        if (!this.gridLoaded[index]) {
            this.gridLoaded[index] = true;
            this.grid[index] = this.load(chunkX, chunkZ);
        }
        return this.grid[index];
    }

    /**
     * Needs both the chunk and its region from the store; the region holds the palette that run
     * indices point into.
     */
    private Dense load(int chunkX, int chunkZ) {
        ColumnChunk chunk = this.store.chunk(chunkX, chunkZ);
        // chunkX >> 4 is the region of 16 by 16 chunks that holds the chunk.
        ColumnRegion region = chunk == null ? null : this.store.region(chunkX >> 4, chunkZ >> 4, false);
        if (chunk == null || region == null) {
            return null;
        }
        Dense dense = Dense.reuse(SPARE.get(), chunk.minY(), chunk.maxY());
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                for (ColumnRun run : chunk.runs(x, z)) {
                    BlockState state = region.blockState(run.paletteIndex());
                    // A run covers length cells going down from topY: topY 70 and length 3 fill
                    // 70, 69 and 68. Cells no run covers stay null and read as AIR.
                    for (int y = run.topY(); y > run.topY() - run.length(); y--) {
                        dense.set(x, y, z, state, (byte) run.light());
                    }
                }
                // firstLit must be recomputed here, since a reused Dense keeps the old values.
                dense.updateFirstLit(x, z);
            }
        }
        return dense;
    }

    /**
     * Pairs a loaded region with its surface data so tint lookups can pass the region directly.
     */
    private record Surface(CachedRegion region, CompressibleMapData.Surface data) {
    }

    /**
     * Block states and packed light of one chunk, expanded from its column runs.
     */
    private static final class Dense {
        /**
         * Not final so reuse can move a buffer to another y range of the same height.
         */
        private int minY;
        private int maxY;
        private final int height;
        /**
         * Indexed by index(): x fastest, then z, then y.
         */
        private final BlockState[] states;
        /**
         * Sky in the high nibble and the other light in the low nibble, as read back with >> 4 and
         * & 15.
         */
        private final byte[] light;
        // The lowest y per column whose sky nibble is nonzero, or maxY + 1 when there is none.
        private final int[] firstLit = new int[256];

        private Dense(int minY, int maxY) {
            this.minY = minY;
            this.maxY = maxY;
            this.height = maxY - minY + 1;
            this.states = new BlockState[256 * this.height];
            this.light = new byte[256 * this.height];
        }

        // Takes a cleared spare of the same height, or allocates a new one.
        private static Dense reuse(ArrayDeque<Dense> spare, int minY, int maxY) {
            // Matches on height alone, so minY and maxY are rewritten; removing during the loop is
            // followed at once by return, and firstLit is left stale for load to refresh.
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
         * Example: minY -64, x 3, y -63, z 2 give (1 * 16 + 2) * 16 + 3 = 291.
         */
        private int index(int x, int y, int z) {
            return ((y - this.minY) * 16 + z) * 16 + x;
        }

        /**
         * Writes outside the y range are dropped, so runs reaching past the chunk's bounds are
         * clipped.
         */
        private void set(int x, int y, int z, BlockState state, byte light) {
            if (y < this.minY || y > this.maxY) {
                return;
            }
            int index = this.index(x, y, z);
            this.states[index] = state;
            this.light[index] = light;
        }

        /**
         * Sets the sky nibble to at least sky and keeps the low nibble; there is no bounds check,
         * so y must lie within minY..maxY.
         */
        private void raiseSky(int x, int y, int z, int sky) {
            int index = this.index(x, y, z);
            if ((this.light[index] >> 4 & 15) < sky) {
                this.light[index] = (byte) (sky << 4 | this.light[index] & 15);
            }
        }

        private void updateFirstLit(int x, int z) {
            int y = this.minY;
            while (y <= this.maxY && (this.light(x, y, z) >> 4 & 15) == 0) {
                y++;
            }
            this.firstLit[z * 16 + x] = y;
        }

        private BlockState state(int x, int y, int z) {
            BlockState state = this.states[this.index(x, y, z)];
            return state == null ? AIR : state;
        }

        /**
         * Masked to 0..255 so the shifts callers apply do not carry the byte's sign.
         */
        private int light(int x, int y, int z) {
            return this.light[this.index(x, y, z)] & 0xFF;
        }
    }

    private static final class FaceGetter implements BlockGetter {
        private BlockState state = Blocks.f_50016_.m_49966_();
        private BlockState neighbor = Blocks.f_50016_.m_49966_();
        private BlockPos neighborPos = BlockPos.f_121853_;

        private boolean shouldRenderFace(BlockState state, BlockState neighbor, Direction direction) {
            this.state = state;
            this.neighbor = neighbor;
            // neighborPos is set on every call so m_8055_ answers for the current direction.
            this.neighborPos = BlockPos.f_121853_.m_121945_(direction);
            return Block.m_152444_(state, this, BlockPos.f_121853_, direction, this.neighborPos);
        }

        @Override
        public BlockEntity m_7702_(BlockPos pos) {
            return null;
        }

        @Override
        public BlockState m_8055_(BlockPos pos) {
            if (pos.equals(BlockPos.f_121853_)) {
                return this.state;
            }
            return pos.equals(this.neighborPos) ? this.neighbor : Blocks.f_50016_.m_49966_();
        }

        @Override
        public FluidState m_6425_(BlockPos pos) {
            return this.m_8055_(pos).m_60819_();
        }

        @Override
        public int m_141928_() {
            return 384;
        }

        @Override
        public int m_141937_() {
            return -64;
        }
    }
}
