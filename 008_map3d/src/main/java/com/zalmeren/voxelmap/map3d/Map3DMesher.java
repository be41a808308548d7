/*
 * Turns stored block columns and explored surface data into one tile's quad mesh, relative to
 * originX/originZ. buildTile sets up a lazily filled grid of expanded chunks with a one-chunk
 * border. In the surface view it first lets sky light spread under overhangs. build then runs an
 * opaque pass and a fluid pass over the tile's chunks. Chunks without block data fall back to a
 * heightfield in the surface view. Every quad goes through reserve, which caps the total and
 * latches full to stop the loops, and the chunk buffers go back to a per-thread pool when the tile
 * is done.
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

/**
 * Builds the mesh of one 3D map tile from the stored block columns and the surface data of the {@link PersistentMap}.
 */
public final class Map3DMesher {

    /** Hard cap on quads per mesh. */
    public static final int MAX_QUADS = 1_000_000;

    /**
     * Cached once because each Direction.values() call returns a new array, and meshBlock walks it
     * for every block.
     */
    private static final Direction[] DIRECTIONS = Direction.values();
    /**
     * Only the west and east heightfield walls are split along a run; north and south walls sit at
     * the run's two ends.
     */
    private static final Direction[] WEST_EAST = {Direction.WEST, Direction.EAST};

    /** Packed light for an open-sky face. */
    private static final int OPEN_SKY = LightCoordsUtil.pack(0, 15);

    /** Sky level given to air reached sideways from a sky-lit opening in {@link #exposeOverhangs}. */
    private static final int SHADE_SKY = 8;

    /** Pool of chunk buffers reused across tiles, per thread. */
    private static final ThreadLocal<ArrayDeque<Dense>> SPARE = ThreadLocal.withInitial(ArrayDeque::new);

    /**
     * Air as the rest of the code compares against it; stateAt and Dense.state return it for cells
     * with no data.
     */
    private static final BlockState AIR = BlockRepository.air.defaultBlockState();
    /**
     * Stone stands in for fill cells, for solid space outside loaded chunks, and supplies the flat
     * color of walls toward unexplored ground.
     */
    private static final BlockState SOLID = Blocks.STONE.defaultBlockState();

    /**
     * Source of the column chunks and region palettes that load expands.
     */
    private final ColumnStore store;
    private final ClientLevel level;
    /**
     * Subtracted from every vertex X so positions are relative to this origin; Y stays absolute.
     */
    private final int originX;
    /**
     * Subtracted from every vertex Z, like originX for X.
     */
    private final int originZ;
    /** True draws baked model geometry with textures; false draws flat colored quads. */
    private final boolean textured;

    /** Blocks above this Y are cut away and treated as open sky; {@code Integer.MAX_VALUE} means surface view. */
    private final int cutY;

    /** Floor Y for meshed blocks and for heightfield walls over unexplored ground. */
    private final int wallFloorY;

    /**
     * Y below which unloaded neighbors count as solid; set per column to the chunk's {@code minY} for edge columns,
     * else {@link #wallFloorY}.
     */
    private int edgeFloorY;

    /**
     * Read once at construction and used for heights, surface states, colors, light and region
     * loading checks.
     */
    private final PersistentMap map = VoxelConstants.getVoxelMapInstance().getPersistentMap();

    /** The chunk area blocks are meshed for; everything outside it renders as heightfield only. */
    private int blockMinX = 1;
    /**
     * With min 1 and max 0 the area is empty until setBlockArea runs, so blockDense returns null
     * for every chunk.
     */
    private int blockMinZ = 1;
    /**
     * Inclusive upper bound; blockDense rejects only chunk coordinates greater than it.
     */
    private int blockMaxX;
    private int blockMaxZ;

    /** Bitmask of direction ordinals whose heightfield walls are emitted; {@code -1} = all. {@link #buildTile} sets it. */
    private int sides = -1;

    /** Surface view: faces without sky light are culled. */
    private final boolean surfaceOnly;

    /** Polled per chunk and per row; a cancelled build throws {@link CancellationException}. */
    private final BooleanSupplier cancelled;

    /** Keys of regions that were not loaded when a lookup needed them. */
    private final Set<Long> missingRegions = new HashSet<>();

    /** Surface data per region key, with the last lookup memoized. */
    private final Map<Long, Optional<Surface>> surfaces = new HashMap<>();
    /**
     * Region key of the last surface lookup; only valid while lastSurface is non-null.
     */
    private long lastSurfaceKey;
    /**
     * Null means nothing is memoized; buildTile clears it after each tile so a key from an earlier
     * tile is never reused.
     */
    private Optional<Surface> lastSurface;

    /**
     * Incremented only by reserve, once per emitted quad, and compared against MAX_QUADS.
     */
    private int quads;
    /** Quad count at the end of the opaque pass; {@code MAX_VALUE} until that pass has ended. */
    private int solidQuads = Integer.MAX_VALUE;
    /**
     * Set once the cap is reached; the chunk, column and heightfield loops test it to stop early.
     */
    private boolean full;
    /**
     * Fetched lazily by fillSprite and kept for the mesher's lifetime.
     */
    private TextureAtlasSprite fillSprite;

    /** Loaded chunks around the tile, with a one-chunk border. */
    private Dense[] grid = new Dense[0];
    /**
     * Marks grid slots already tried, so a chunk that loaded as null is not looked up again.
     */
    private boolean[] gridLoaded = new boolean[0];
    /**
     * Chunk X of the grid's first slot, one less than the tile's first chunk.
     */
    private int gridMinX;
    private int gridMinZ;
    /**
     * Side length of the square grid in chunks, tileChunks + 2.
     */
    private int gridSize;

    // Light of each face to emit, by direction ordinal.
    private final int[] faceLights = new int[DIRECTIONS.length];

    // Block meshing state.
    private final BlockStateModelSet models;
    /**
     * Supplies tint sources; a null source for index 0 means the state is not tinted.
     */
    private final BlockColors blockColors;
    /**
     * Reseeded from each block position before collecting model parts, so the chosen model
     * variants are stable across rebuilds.
     */
    private final RandomSource random = RandomSource.create(0);
    /**
     * Scratch list refilled for each block by meshBlock.
     */
    private final List<BlockStateModelPart> parts = new ArrayList<>();
    /**
     * Reused for the model seed, and also overwritten by tint and fluidTint for world color
     * lookups.
     */
    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    /**
     * Fixed probe position for ColorManager lookups in cachedColor.
     */
    private final MutableBlockPos colorPos = new MutableBlockPos(0, 0, 0);
    /**
     * Tint index whose color tintColor holds; meshBlock resets it to MIN_VALUE per block, because
     * the color depends on state and position.
     */
    private int tintIndex;
    private int tintColor;

    /**
     * @param textured true draws baked model geometry with textures; false draws flat colored quads
     */
    public Map3DMesher(ColumnStore store, ClientLevel level, int originX, int originZ, boolean textured,
                       int cutY, int wallFloorY, BooleanSupplier cancelled) {
        this.store = store;
        this.level = level;
        this.originX = originX;
        this.originZ = originZ;
        this.textured = textured;
        this.cutY = cutY;
        this.wallFloorY = wallFloorY;
        // Starts at wallFloorY; meshChunk lowers it to a chunk's minY while it meshes an edge
        // column.
        this.edgeFloorY = wallFloorY;
        // Integer.MAX_VALUE as the cut height selects the surface view; any other value is a
        // cut-away view.
        this.surfaceOnly = cutY == Integer.MAX_VALUE;
        this.cancelled = cancelled;
        Minecraft mc = Minecraft.getInstance();
        // Model set captured once; fillSprite and meshBlock read from it.
        this.models = mc.getModelManager().getBlockStateModelSet();
        this.blockColors = mc.getBlockColors();
    }

    /**
     * Total quads reserved, opaque and fluid together.
     */
    public int quads() {
        return quads;
    }

    /**
     * Before the opaque pass has ended solidQuads is MAX_VALUE, so this yields the running count;
     * afterwards it is the number of opaque quads at the front of the buffer.
     */
    public int solidQuads() {
        return Math.min(solidQuads, quads);
    }

    /**
     * Returns the live set, so callers see keys that later lookups add.
     */
    public Set<Long> missingRegions() {
        return missingRegions;
    }

    /** The chunk area whose blocks are meshed; everything outside it renders as heightfield only. */
    public void setBlockArea(int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {
        // All four bounds are inclusive chunk coordinates, checked in blockDense.
        blockMinX = minChunkX;
        blockMinZ = minChunkZ;
        blockMaxX = maxChunkX;
        blockMaxZ = maxChunkZ;
    }

    /**
     * Builds a tile covering the chunks [{@code tileX*tileChunks}, +{@code tileChunks})^2. With {@code blocks}, chunks
     * inside {@link #setBlockArea} are meshed block by block; in the surface view the rest render as a heightfield.
     *
     * @param cell column cell size in blocks for the heightfield
     * @param sides bitmask of direction ordinals whose heightfield walls are emitted; {@code -1} = all
     */
    public MeshData buildTile(ByteBufferBuilder bytes, int tileX, int tileZ, int tileChunks,
                              boolean blocks, int cell, int sides) {
        // Stored in the field that heightWall reads; the local named sides in meshBlock is a
        // different mask.
        this.sides = sides;
        quads = 0;
        solidQuads = Integer.MAX_VALUE;
        full = false;
        // QUADS with the ENTITY format: vertex() fills position, color, UV, overlay, light and
        // normal for each of a quad's four vertices.
        BufferBuilder buffer = new BufferBuilder(bytes, VertexFormat.Mode.QUADS, DefaultVertexFormat.ENTITY);
        // Example: tileX 2 with tileChunks 4 starts at chunk 8 and covers chunks 8 to 11.
        int baseChunkX = tileX * tileChunks;
        int baseChunkZ = tileZ * tileChunks;
        // One-chunk ring around the tile.
        gridMinX = baseChunkX - 1;
        // In that example the grid covers chunks 7 to 12 on each axis: gridSize 6, 36 slots,
        // filled lazily by dense.
        gridMinZ = baseChunkZ - 1;
        gridSize = tileChunks + 2;
        grid = new Dense[gridSize * gridSize];
        gridLoaded = new boolean[grid.length];
        try {
            // Runs before any meshing because it rewrites sky light in the Dense buffers, which
            // litFloor, lightAt and the face culling then read.
            if (blocks && surfaceOnly) {
                exposeOverhangs();
            }
            return build(buffer, baseChunkX, baseChunkZ, tileChunks, blocks, cell);
        } finally {
            // Recycle the chunk buffers for the next tile.
            ArrayDeque<Dense> spare = SPARE.get();
            // Only chunks held in grid are recycled; chunks that dense loaded outside the grid
            // were never stored and are dropped.
            for (Dense dense : grid) {
                // The pool grows to at most one tile's worth of buffers.
                if (dense != null && spare.size() < grid.length) {
                    spare.push(dense);
                }
            }
            // Cleared so the next buildTile starts with an empty grid and fresh surface lookups.
            grid = new Dense[0];
            gridLoaded = new boolean[0];
            surfaces.clear();
            lastSurface = null;
        }
    }

    private MeshData build(BufferBuilder buffer, int baseChunkX, int baseChunkZ,
                           int tileChunks, boolean detail, int cell) {
        if (detail) {
            // Pass 0 emits the opaque blocks, pass 1 the fluids.
            for (int pass = 0; pass < 2; pass++) {
                // The !full tests stop the chunk walk once the quad cap is reached; reserve
                // already refuses further quads.
                for (int chunkX = baseChunkX; chunkX < baseChunkX + tileChunks && !full; chunkX++) {
                    for (int chunkZ = baseChunkZ; chunkZ < baseChunkZ + tileChunks && !full; chunkZ++) {
                        // Polled once per chunk, so a cancelled build stops within one chunk's
                        // worth of work.
                        checkCancelled();
                        // Null both outside the block area and where the store has no chunk.
                        Dense chunk = blockDense(chunkX, chunkZ);
                        if (chunk != null) {
                            meshChunk(buffer, chunk, chunkX, chunkZ, pass == 1);
                        } else if (surfaceOnly && pass == 0) {
                            meshHeightfield(buffer, chunkX * 16, chunkZ * 16, 16, cell);
                        }
                    }
                }
                // Fluid quads are appended after this point, so solidQuads() marks where the
                // opaque quads end in the buffer.
                if (pass == 0) solidQuads = quads;
            }
        } else if (surfaceOnly) {
            // Without block meshing the whole tile is one heightfield of tileChunks * 16 blocks
            // per side.
            meshHeightfield(buffer, baseChunkX * 16, baseChunkZ * 16, tileChunks * 16, cell);
        }
        return buffer.build();
    }

    /**
     * @return whether another quad fits below {@link #MAX_QUADS}; latches {@link #full} otherwise.
     */
    private boolean reserve() {
        // Once at the cap every later call returns false, and full stays set.
        if (quads >= MAX_QUADS) {
            full = true;
            return false;
        }
        quads++;
        return true;
    }

    /** Aborts the build with a {@link CancellationException} once it was cancelled. */
    private void checkCancelled() {
        // The exception unwinds through buildTile's finally, so the chunk buffers are still
        // pooled.
        if (cancelled.getAsBoolean()) {
            throw new CancellationException();
        }
    }

    /**
     * Emits a chunk's blocks column by column from the top down: the fluid pass emits only fluids, the other pass the
     * remaining model blocks, plus stone for unlit cells below a solid block in edge columns.
     */
    private void meshChunk(BufferBuilder buffer, Dense chunk, int chunkX, int chunkZ, boolean fluids) {
        // Only the outer loop tests full; inner iterations that run on after the cap just have
        // their quads refused by reserve.
        for (int localX = 0; localX < 16 && !full; localX++) {
            for (int localZ = 0; localZ < 16; localZ++) {
                int blockX = chunkX * 16 + localX;
                int blockZ = chunkZ * 16 + localZ;
                // The cut view ignores this floor and meshes down to wallFloorY or the chunk's
                // minY.
                int floor = surfaceOnly ? litFloor(chunk, blockX, blockZ) : 0;
                // Integer.MIN_VALUE: a horizontal neighbor column is not loaded or reaches lower.
                boolean edgeColumn = floor == Integer.MIN_VALUE;
                // Edge columns let solidOutside and unexplored treat space down to the chunk's
                // bottom as unknown rather than filled.
                edgeFloorY = edgeColumn ? chunk.minY : wallFloorY;
                boolean roofed = false;
                // Starts at the chunk top or at the cut plane, whichever is lower.
                int y = Math.min(chunk.maxY, cutY);
                // Example: chunk minY -64 and lit floor 62 mesh only Y 62 and up; in the cut view
                // with wallFloorY 0, Y 0 and up.
                int minY = surfaceOnly ? Math.max(chunk.minY, floor) : Math.max(chunk.minY, wallFloorY);
                for (; y >= minY; y--) {
                    BlockState state = chunk.state(localX, y, localZ);
                    // Read before roofed is updated for this cell, so only blocks above count. An
                    // edge-column cell under any solid block with sky light 0 is enclosed.
                    boolean enclosed = edgeColumn && roofed && (chunk.light(localX, y, localZ) >> 4 & 0xf) == 0;
                    // Air and any state holding a fluid, waterlogged ones included, do not count
                    // as a roof.
                    roofed |= !state.isAir() && state.getFluidState().isEmpty();
                    // The fluid pass draws the fluid of every state, so waterlogged blocks get
                    // their fluid too; enclosed suppresses its side walls.
                    if (fluids) {
                        FluidState fluid = state.getFluidState();
                        if (!fluid.isEmpty()) {
                            meshFluid(buffer, fluid.createLegacyBlock(), blockX, y, blockZ, enclosed);
                        }
                    } else if (!state.isAir() && !(state.getBlock() instanceof LiquidBlock)
                            && state.getRenderShape() == RenderShape.MODEL) {
                        meshBlock(buffer, state, blockX, y, blockZ, false);
                    } else if (enclosed) {
                        meshBlock(buffer, SOLID, blockX, y, blockZ, true);
                    }
                }
            }
        }
    }

    /**
     * Spreads sky light into air and fluid reached sideways from sky-lit cells, then lights the first solid block below
     * each lit passable cell, dimmed by the fluid depth above it.
     */
    private void exposeOverhangs() {
        // Span in blocks of the whole grid, border ring included.
        int span = gridSize * 16;
        // With no loaded chunk minY stays above maxY and the ray loop does nothing.
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (int gx = 0; gx < gridSize; gx++) {
            for (int gz = 0; gz < gridSize; gz++) {
                Dense dense = blockDense(gridMinX + gx, gridMinZ + gz);
                if (dense != null) {
                    minY = Math.min(minY, dense.minY);
                    maxY = Math.max(maxY, dense.maxY);
                }
            }
        }
        // Horizontal rays in both directions along both axes, per Y level.
        for (int y = minY; y <= maxY; y++) {
            checkCancelled();
            // X rows run before Z rows at each Y, so cells raised by an X ray count as lit
            // openings for the Z rays.
            for (boolean alongX : new boolean[]{true, false}) {
                for (int line = 0; line < span; line++) {
                    for (int step = -1; step <= 1; step += 2) {
                        boolean open = false;
                        // step +1 starts at index 0, step -1 at span - 1; the loop ends once start
                        // leaves [0, span).
                        for (int start = step > 0 ? 0 : span - 1; start >= 0 && start < span; start += step) {
                            int blockX = gridMinX * 16 + (alongX ? start : line);
                            int blockZ = gridMinZ * 16 + (alongX ? line : start);
                            // Goes through the grid, so chunks of the border ring take part as
                            // well.
                            Dense chunk = blockDense(blockX >> 4, blockZ >> 4);
                            if (chunk != null && y >= chunk.minY && y <= chunk.maxY
                                    && passable(chunk.state(blockX & 15, y, blockZ & 15))) {
                                // The lit cell that opens a run is itself raised to SHADE_SKY if
                                // its sky light is lower.
                                if (open || chunk.light(blockX & 15, y, blockZ & 15) >> 4 != 0) {
                                    open = true;
                                    chunk.raiseSky(blockX & 15, y, blockZ & 15, SHADE_SKY);
                                }
                            } else {
                                // A blocking cell closes the opening, so light does not pass
                                // through walls.
                                open = false;
                            }
                        }
                    }
                }
            }
        }

        // Second step: per column from the top down, the first solid below a lit passable cell
        // gets sky light.
        for (int gx = 0; gx < gridSize; gx++) {
            for (int gz = 0; gz < gridSize; gz++) {
                Dense dense = blockDense(gridMinX + gx, gridMinZ + gz);
                if (dense == null) {
                    continue;
                }
                for (int lx = 0; lx < 16; lx++) {
                    for (int lz = 0; lz < 16; lz++) {
                        // Number of fluid cells directly above the current Y.
                        int depth = 0;
                        // Starts one below maxY so that y + 1 is always within the chunk.
                        for (int y = dense.maxY - 1; y >= dense.minY; y--) {
                            BlockState state = dense.state(lx, y + 1, lz);
                            // A non-fluid cell resets the count, so only the unbroken fluid stack
                            // directly above y counts.
                            depth = state.getFluidState().isEmpty() ? 0 : depth + 1;
                            // Sky nibble of the cell above, 0 to 15 because light() masks to an
                            // unsigned byte.
                            int shaded = dense.light(lx, y + 1, lz) >> 4;
                            if (shaded == 0 || !passable(state)) {
                                continue;
                            }
                            // Only the first non-passable cell under the lit opening receives
                            // light.
                            if (passable(dense.state(lx, y, lz))) {
                                continue;
                            }
                            // Light fades by fluid depth. Example: shaded 15 and depth 3 give 15 *
                            // 12 / 15 = 12. At depth 15 or more the result is 0, raised to 1, so
                            // the block keeps some sky light and is not culled by the surface
                            // view.
                            dense.raiseSky(lx, y, lz, Math.max(1, shaded * Math.max(0, 15 - depth) / 15));
                        }
                        // Refreshed after both steps, so litFloor sees the raised light.
                        dense.updateFirstLit(lx, lz);
                    }
                }
            }
        }
    }

    /**
     * Air and every state with a fluid, waterlogged blocks included, let light and rays through.
     */
    private static boolean passable(BlockState state) {
        return state.isAir() || !state.getFluidState().isEmpty();
    }

    /**
     * Lowest Y to mesh in a column: just below its own first sky-lit cell, or the neighbors' first sky-lit cell if
     * lower; {@code Integer.MIN_VALUE} if a neighbor column is not loaded or starts higher.
     */
    private int litFloor(Dense dense, int blockX, int blockZ) {
        // The caller passes the chunk holding blockX/blockZ, which is needed for the local index.
        // One below the first lit cell is the block the lit air rests on.
        int limit = dense.firstLit[((blockZ & 15) * 16) + (blockX & 15)] - 1;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            int neighborX = blockX + direction.getStepX();
            int neighborZ = blockZ + direction.getStepZ();
            Dense neighbor = blockDense(neighborX >> 4, neighborZ >> 4);
            // A missing neighbor or one starting higher makes this an edge column; meshChunk then
            // meshes down to the chunk's minY.
            if (neighbor == null || neighbor.minY > dense.minY) {
                return Integer.MIN_VALUE;
            }
            // Example: own firstLit 70 and a neighbor's 64 give min(69, 64) = 64, so blocks whose
            // sides face the neighbor's lit air down to Y 64 are meshed.
            limit = Math.min(limit, neighbor.firstLit[((neighborZ & 15) * 16) + (neighborX & 15)]);
        }
        return limit;
    }

    /**
     * Meshes a square of terrain columns as one heightfield: a top quad per cell plus side walls along height drops.
     * Neighboring cells along Z with equal height, color and light fuse into one quad. {@code size} in blocks,
     * {@code cell} = blocks per cell.
     */
    private void meshHeightfield(BufferBuilder buffer, int blockX0, int blockZ0, int size, int cell) {
        // Local copy of the field; the loops below shadow originX and originZ with locals.
        PersistentMap map = this.map;
        TextureAtlasSprite sprite = fillSprite();
        // Every vertex uses the sprite's center UV, so the quads show one constant sample tinted
        // by the vertex color.
        float fillU = (sprite.getU0() + sprite.getU1()) / 2.0F;
        float fillV = (sprite.getV0() + sprite.getV1()) / 2.0F;
        // Integer division: with size 16 and cell 4 there are 4 cells per side; any remainder is
        // left out.
        int cells = size / cell;
        // One ring of cells around the area, read for the heights of the outer walls.
        int stride = cells + 2;
        // Index (cellXi + 1) * stride + cellZi + 1 maps ring index -1 to 0.
        int[] heights = new int[stride * stride];
        int[] colors = new int[cells * cells];
        int[] lights = new int[cells * cells];
        for (int cellXi = -1; cellXi <= cells; cellXi++) {
            for (int cellZi = -1; cellZi <= cells; cellZi++) {
                int originX = blockX0 + cellXi * cell;
                int originZ = blockZ0 + cellZi * cell;
                // Only the four corner cells of the ring are skipped; walls look at orthogonal
                // neighbors only and never read them.
                boolean inWindow = cellXi >= 0 && cellXi < cells || cellZi >= 0 && cellZi < cells;
                int height = inWindow ? heightAt(originX, originZ) : OFF_MAP;
                // Coarse ring cells take the lowest height over the whole cell.
                if (cell > 1 && height != OFF_MAP && ((cellXi >= 0 && cellXi != cells) ? 0 : 1)
                                != ((cellZi >= 0 && cellZi != cells) ? 0 : 1)) {
                    height = cellFloor(height, originX, originZ, cell);
                }
                heights[(cellXi + 1) * stride + cellZi + 1] = height;
                // Unexplored ring cells in unloaded regions record that region, keyed by 256-block
                // region X in the high half and Z in the low half, the same key surface() builds.
                if (inWindow && height == OFF_MAP && (cellXi < 0 || cellXi == cells || cellZi < 0 || cellZi == cells)
                        && !map.isRegionLoaded(originX, originZ)) {
                    missingRegions.add(((long) Math.floorDiv(originX, 16 * 16) << 32)
                            | (Math.floorDiv(originZ, 16 * 16) & 0xFFFFFFFFL));
                }
            }
        }
        for (int cellX = 0; cellX < cells; cellX++) {
            checkCancelled();
            for (int cellZ = 0; cellZ < cells; cellZ++) {
                int originX = blockX0 + cellX * cell;
                int originZ = blockZ0 + cellZ * cell;
                int height = heights[(cellX + 1) * stride + cellZ + 1];
                int color = height == OFF_MAP ? map.getCachedColor(level, originX, originZ, true) : surfaceColor(originX, height, originZ, cell);
                // Cells without a color or a height keep color 0, which the emit loop treats as
                // empty.
                if (color == 0 || height == OFF_MAP) {
                    if (!map.isRegionLoaded(originX, originZ)) {
                        missingRegions.add(((long) Math.floorDiv(originX, 16 * 16) << 32)
                                | (Math.floorDiv(originZ, 16 * 16) & 0xFFFFFFFFL));
                    }
                    continue;
                }
                Surface surface = surface(originX, originZ);
                // The surface light byte keeps block light in the low nibble and sky light in the
                // high one, unpacked just below.
                int surfaceLight = surface != null ? surface.data.light(originX & 0xff, originZ & 0xff)
                        : map.getSurfaceLightAt(originX, originZ);
                // Forcing alpha keeps every filled cell nonzero, so even a black color is not
                // mistaken for the empty marker.
                colors[cellX * cells + cellZ] = color | 0xFF000000;
                int blockLight = surfaceLight & 0xf, skyLight = surfaceLight >> 4 & 0xf;
                lights[cellX * cells + cellZ] = LightCoordsUtil.pack(blockLight, skyLight);
            }
        }

        for (int cellX = 0; cellX < cells && !full; cellX++) {
            // X offset of this cell column relative to the mesh origin.
            float quadX0 = blockX0 + cellX * cell - originX;
            for (int cellZ = 0; cellZ < cells && !full; ) {
                int start = cellX * cells + cellZ;
                int color = colors[start];
                if (color == 0) {
                    // Empty cells are skipped one at a time; filled cells advance by a whole run.
                    cellZ++;
                    continue;
                }
                int light = lights[start];

                int height = heights[(cellX + 1) * stride + cellZ + 1];

                // Extends the run along Z while color, light and height stay equal. Example: cells
                // 2 to 5 equal give run 6 and one top quad of 4 cells.
                int run = cellZ + 1;
                while (run < cells && colors[cellX * cells + run] == color && lights[cellX * cells + run] == light && heights[(cellX + 1) * stride + run + 1] == height) {
                    run++;
                }

                // A refused reserve leaves this block, skipping the run's walls; cellZ still
                // advances, and full then ends both loops.
                quadLoop:
                {
                    float quadZ0 = blockZ0 + cellZ * cell - originZ;
                    float len = (run - cellZ) * cell;
                    float quadY = height;
                    if (!reserve()) break quadLoop;
                    // Top face with an upward normal spanning one cell in X and the run's length
                    // in Z.
                    vertex(buffer, quadX0, quadY, quadZ0, fillU, fillV, color, light, 0, 1, 0);
                    vertex(buffer, quadX0, quadY, quadZ0 + len, fillU, fillV, color, light, 0, 1, 0);
                    vertex(buffer, quadX0 + cell, quadY, quadZ0 + len, fillU, fillV, color, light, 0, 1, 0);
                    vertex(buffer, quadX0 + cell, quadY, quadZ0, fillU, fillV, color, light, 0, 1, 0);

                    // North and south ends of the run
                    heightWall(buffer, Direction.NORTH, quadX0, quadZ0, cell, len, quadY, heights[(cellX + 1) * stride + cellZ], fillU, fillV, color, light);
                    // The south neighbor is the cell just past the run's end.
                    heightWall(buffer, Direction.SOUTH, quadX0, quadZ0, cell, len, quadY, heights[(cellX + 1) * stride + run + 1], fillU, fillV, color, light);

                    // West and east sides, split where the neighbor height changes
                    for (Direction direction : WEST_EAST) {
                        // Row of the neighbor column, one cell to the west or east, in the padded
                        // height grid.
                        int neighborBase = (cellX + direction.getStepX() + 1) * stride + 1;
                        for (int position = cellZ; position < run; ) {
                            int neighborY = heights[neighborBase + position];
                            int neighborRun = position + 1;
                            // Each wall piece covers neighbor cells of one height, so the wall
                            // bottom fits every part of the run's side.
                            while (neighborRun < run && heights[neighborBase + neighborRun] == neighborY) {
                                neighborRun++;
                            }
                            heightWall(buffer, direction, quadX0, blockZ0 + position * cell - originZ, cell, (neighborRun - position) * cell, quadY, neighborY, fillU, fillV, color, light);
                            position = neighborRun;
                        }
                    }
                }
                cellZ = run;
            }
        }
    }

    /**
     * Marks unknown heights; heightAt returns it where no surface height is known.
     */
    private static final int OFF_MAP = Short.MIN_VALUE;

    /** Lowest explored surface Y over all blocks of a cell, starting from {@code height}. */
    private int cellFloor(int height, int blockX0, int blockZ0, int cell) {
        for (int cellX = 0; cellX < cell; cellX++) {
            for (int cellZ = 0; cellZ < cell; cellZ++) {
                int sample = heightAt(blockX0 + cellX, blockZ0 + cellZ);
                if (sample != OFF_MAP) {
                    height = Math.min(height, sample);
                }
            }
        }
        return height;
    }

    /**
     * Vertical side wall of a heightfield run; toward an unexplored neighbor ({@code OFF_MAP}) it is stone colored and
     * reaches down to at most {@link #wallFloorY}.
     */
    private void heightWall(BufferBuilder buffer, Direction side, float quadX0, float quadZ0, float cellW, float cellH, float height, int neighborHeight, float fillU, float fillV, int color, int light) {
        // Bit index is the direction ordinal; with sides = -1 every wall passes.
        if ((sides & 1 << side.ordinal()) == 0) return;
        // Toward unexplored ground the wall drops at least one cell width and down to wallFloorY
        // if that is lower: height 70, cell 4, wallFloorY 0 give bottom 0. Otherwise it reaches
        // the lower of the two heights.
        float wallBottom = OFF_MAP == neighborHeight ? Math.min(height - cellW, wallFloorY) : Math.min(height, neighborHeight);
        color = neighborHeight != OFF_MAP ? color : flatColor(SOLID) | 0xFF000000;
        // A neighbor at the same height or higher leaves nothing to draw on this side.
        if (wallBottom >= height) return;

        wall(buffer, side, quadX0, quadZ0, cellW, cellH, height, wallBottom, fillU, fillV, color, light);
    }

    /** Color of a surface block: tinted where it has a tint source, flat otherwise. */
    private int surfaceColor(int blockX, int height, int blockZ, int cell) {
        // Surface data of a loaded region is used first, with the map's lookups as fallback.
        Surface surface = surface(blockX, blockZ);
        BlockState state = surface != null ? surface.data.state(blockX & 0xff, blockZ & 0xff)
                : map.getSurfaceStateAt(blockX, blockZ);
        // Without a known solid surface state the map's cached color is used.
        if (state == null || state.isAir()) {
            return map.getCachedColor(level, blockX, blockZ, true);
        }
        if (state.getBlock() instanceof LiquidBlock) {
            // Liquids: one flat color so the surface fuses into large quads.
            return flatColor(state);
        }
        // Coarse cells cache the tinted color per state and biome.
        Biome biome = cell > 1 && blockColors.getTintSource(state, 0) != null
                ? (surface != null ? surface.data.biome(blockX & 0xff, blockZ & 0xff)
                : map.getSurfaceBiomeAt(blockX, blockZ)) : null;
        if (biome == null) {
            return tintedFlatColor(state, blockX, height - 1, blockZ);
        }
        // The first position seen for a state and biome pair decides the color shared by all later
        // cells with that pair.
        return biomeColorCache.computeIfAbsent(state, state1 -> new IdentityHashMap<>())
                .computeIfAbsent(biome, biome1 -> tintedFlatColor(state, blockX, height - 1, blockZ));
    }

    /** One vertical quad on the given side of a floor rectangle, from {@code highY} down to {@code lowY}. */
    private void wall(BufferBuilder buffer, Direction side, float floorX, float floorZ, float floorW, float floorD, float highY, float lowY, float fillU, float fillV, int color, int light) {
        // Reserved first; at the cap no vertex is written.
        if (!reserve()) return;
        // Picks the floor edge on the given side. Example EAST: a = (x + w, z) and b = (x + w, z +
        // d).
        float ax = floorX + (side.getStepX() > 0 ? floorW : 0);
        float az = floorZ + (side.getStepZ() > 0 ? floorD : 0);
        float bx = side.getStepX() != 0 ? ax : ax + floorW;
        float bz = side.getStepZ() != 0 ? az : az + floorD;
        // For EAST the test gives d > 0, so a and b swap and the vertices run from z + d to z; for
        // NORTH it gives w, swapping to run from x + w to x.
        if ((bz - az) * side.getStepX() - (bx - ax) * side.getStepZ() > 0) { // winding faces away from the side
            float swapX = ax, swapZ = az;
            ax = bx;
            az = bz;
            bx = swapX;
            bz = swapZ;
        }
        vertex(buffer, ax, highY, az, fillU, fillV, color, light, side.getStepX(), 0, side.getStepZ());
        vertex(buffer, ax, lowY, az, fillU, fillV, color, light, side.getStepX(), 0, side.getStepZ());
        vertex(buffer, bx, lowY, bz, fillU, fillV, color, light, side.getStepX(), 0, side.getStepZ());
        vertex(buffer, bx, highY, bz, fillU, fillV, color, light, side.getStepX(), 0, side.getStepZ());
    }

    /** The snow block's particle sprite, used as a plain texture for flat colored quads. */
    private TextureAtlasSprite fillSprite() {
        if (fillSprite == null) {
            // The snow block's particle sprite serves as the plain texture for all flat quads.
            fillSprite = models.getParticleMaterial(Blocks.SNOW_BLOCK.defaultBlockState()).sprite();
        }
        return fillSprite;
    }

    private void meshBlock(BufferBuilder buffer, BlockState state, int blockX, int blockY, int blockZ, boolean dense) {
        // Light of the top: cut-away space is open sky.
        int up = blockY + 1 > cutY ? OPEN_SKY : lightAt(blockX, dense || stateAt(blockX, blockY + 1, blockZ) == state ? blockY + 1 : blockY, blockZ);
        // Local mask of faces to draw, separate from the field of the same name.
        int sides = 0;
        // Mask of faces that open onto unexplored space.
        int verdict = 0;
        for (Direction direction : DIRECTIONS) {
            // Bottom faces are never drawn.
            if (direction == Direction.DOWN) {
                continue;
            }
            int y = blockY + direction.getStepY();
            boolean cutAway = y > cutY;
            // Each face takes the light of the cell it faces.
            int light = direction == Direction.UP ? up : cutAway ? OPEN_SKY : lightAt(blockX + direction.getStepX(), y, blockZ + direction.getStepZ());
            // The surface view skips faces without sky light.
            if (surfaceOnly && LightCoordsUtil.sky(light) == 0) continue;
            // Space above the cut plane counts as air, so faces toward it are drawn.
            BlockState neighbor = cutAway ? AIR : stateAt(blockX + direction.getStepX(), y, blockZ + direction.getStepZ());
            if (unexplored(blockX + direction.getStepX(), y, blockZ + direction.getStepZ())) {
                verdict |= 1 << direction.ordinal();
                // Entries are only set for faces in a mask; stale entries of other faces are never
                // read.
                faceLights[direction.ordinal()] = light;
            }
            // The game's own face culling against the neighbor state.
            if (Block.shouldRenderFace(state, neighbor, direction)) {
                sides |= 1 << direction.ordinal();
                faceLights[direction.ordinal()] = light;
            }
        }
        // Faces in no direction are drawn unless the surface view finds no sky light above.
        boolean drawTop = !surfaceOnly || LightCoordsUtil.sky(up) != 0;
        // A fill block, or one whose only visible faces open onto unexplored space, becomes stone
        // showing just those faces. Example: verdict and sides both NORTH gives sides & ~verdict =
        // 0.
        if (dense || (verdict != 0 && (sides & ~verdict) == 0)) {
            // Fill blocks and blocks seen only from unexplored space render as stone toward that space.
            state = SOLID;
            sides = verdict;
        }
        // Nothing visible and no top, so no model lookup.
        if (sides == 0 && !drawTop) return;
        parts.clear();
        pos.set(blockX, blockY, blockZ);
        random.setSeed(Mth.getSeed(pos));
        models.get(state).collectParts(random, parts);
        // Textured quads resolve tints per quad in emit; untextured ones share one flat color per
        // block.
        int tint = textured ? -1 : tintedFlatColor(state, blockX, blockY, blockZ);
        tintIndex = Integer.MIN_VALUE;
        for (Direction side2 : DIRECTIONS) {
            if ((sides & 1 << side2.ordinal()) != 0) {
                for (BlockStateModelPart part : parts) {
                    for (BakedQuad quad : part.getQuads(side2)) {
                        // Face quads use the light of the neighbor they face.
                        emit(buffer, quad, state, blockX, blockY, blockZ, faceLights[side2.ordinal()], tint);
                    }
                }
            }
        }
        if (!drawTop) return;
        for (BlockStateModelPart part : parts) {
            for (BakedQuad quad : part.getQuads(null)) {
                // Unculled quads take the top light.
                emit(buffer, quad, state, blockX, blockY, blockZ, up, tint);
            }
        }

    }

    /**
     * rounded is meshChunk's enclosed flag and suppresses the side walls.
     */
    private void meshFluid(BufferBuilder buffer, BlockState state, int blockX, int blockY, int blockZ, boolean rounded) {
        FluidState fluid = state.getFluidState();
        FluidModel model = Minecraft.getInstance().getModelManager().getFluidStateModelSet().get(fluid);
        TextureAtlasSprite sprite = model.stillMaterial().sprite();
        float left = blockX - originX;
        float back = blockZ - originZ;

        boolean above = blockY + 1 > cutY;
        BlockState aboveState = above ? AIR : stateAt(blockX, blockY + 1, blockZ);
        // Only the topmost cell of a fluid stack is exposed and gets a top face.
        boolean exposed = aboveState.getFluidState().isEmpty();
        // Example: an exposed surface at Y 62 sits at 62.875; a cell under more fluid fills to 63
        // so the stack has no gaps.
        float topHeight = exposed ? blockY + 0.875F : blockY + 1;

        for (Direction side : Direction.Plane.HORIZONTAL) {
            int waterX = blockX + side.getStepX();
            int waterZ = blockZ + side.getStepZ();
            // A wall is needed only where the neighbor has no block data and solidOutside does not
            // fill it.
            if (!rounded && blockDense(waterX >> 4, waterZ >> 4) == null && !solidOutside(waterX, blockY, waterZ)) {
                // Side wall toward an unloaded, non-solid neighbor.
                wall(buffer, side, left, back, 1, 1, topHeight, blockY, (sprite.getU0() + sprite.getU1()) / 2.0F, (sprite.getV0() + sprite.getV1()) / 2.0F, ARGB.scaleRGB(fluidColor(model, state, blockX, blockY, blockZ), 0.8F) | 0xFF000000, LightCoordsUtil.pack(0, 15));
            }
        }

        // A covered fluid cell has no top to draw.
        if (!exposed) {
            return;
        }
        int fluidLight = above ? LightCoordsUtil.pack(0, 15) : lightAt(blockX, blockY + 1, blockZ);
        // The surface view drops tops without sky light, as meshBlock does for faces.
        if (surfaceOnly && LightCoordsUtil.sky(fluidLight) == 0) {
            return;
        }
        if (!reserve()) return;
        int color = fluidColor(model, state, blockX, blockY, blockZ);
        // Unlike the heightfield, the top face maps the whole still sprite across the block.
        vertex(buffer, left, topHeight, back, sprite.getU0(), sprite.getV0(), color | 0xFF000000, fluidLight, 0, 1, 0);
        vertex(buffer, left, topHeight, back + 1, sprite.getU0(), sprite.getV1(), color | 0xFF000000, fluidLight, 0, 1, 0);
        vertex(buffer, left + 1, topHeight, back + 1, sprite.getU1(), sprite.getV1(), color | 0xFF000000, fluidLight, 0, 1, 0);
        vertex(buffer, left + 1, topHeight, back, sprite.getU1(), sprite.getV0(), color | 0xFF000000, fluidLight, 0, 1, 0);

    }

    /** Emits one block-model quad; {@code flatColor} is used when untextured. */
    private void emit(BufferBuilder buffer, BakedQuad quad, BlockState state, int blockX, int blockY, int blockZ, int light, int flatColor) {
        if (!reserve()) return;
        int color = flatColor;
        // Textured quads default to white (-1); only tinted quads take a color.
        if (textured) {
            color = -1;
            if (quad.materialInfo().isTinted()) {
                int index = quad.materialInfo().tintIndex();
                // Consecutive quads of one block with the same tint index reuse tintColor instead
                // of asking the tint source again.
                if (index != tintIndex) {
                    tintIndex = index;
                    tintColor = this.tint(state, blockX, blockY, blockZ, index);
                }
                color = tintColor;
            }
        }
        Direction face = quad.direction();
        // Model positions are offset by the block's corner relative to the mesh origin; Y is added
        // to blockY without an origin shift.
        float left = blockX - originX;
        float back = blockZ - originZ;
        // The normal is the face's axis direction.
        Vector3fc v0 = quad.position(0), v1 = quad.position(1), v2 = quad.position(2), v3 = quad.position(3);
        long uv0 = quad.packedUV(0), uv1 = quad.packedUV(1), uv2 = quad.packedUV(2), uv3 = quad.packedUV(3);
        int nx = face.getStepX(), ny = face.getStepY(), nz = face.getStepZ();
        vertex(buffer, left + v0.x(), blockY + v0.y(), back + v0.z(), UVPair.unpackU(uv0), UVPair.unpackV(uv0), color | 0xFF000000, light, nx, ny, nz);
        vertex(buffer, left + v1.x(), blockY + v1.y(), back + v1.z(), UVPair.unpackU(uv1), UVPair.unpackV(uv1), color | 0xFF000000, light, nx, ny, nz);
        vertex(buffer, left + v2.x(), blockY + v2.y(), back + v2.z(), UVPair.unpackU(uv2), UVPair.unpackV(uv2), color | 0xFF000000, light, nx, ny, nz);
        vertex(buffer, left + v3.x(), blockY + v3.y(), back + v3.z(), UVPair.unpackU(uv3), UVPair.unpackV(uv3), color | 0xFF000000, light, nx, ny, nz);

    }

    private void vertex(BufferBuilder buffer, float x, float y, float z, float u, float v, int color, int light, float nx, float ny, float nz) {
        // Only the cut-away view reshapes color and light here; the surface view passes them
        // through.
        if (!surfaceOnly) {
            // Underground: shade the color by the best local light, at least level 10, and render at full light.
            int best = Math.max(Math.max(LightCoordsUtil.block(light), LightCoordsUtil.sky(light)), 10);
            // Example: block light 3 with no sky gives best 10 and factor 0.75; full light gives
            // 1.0. The original alpha is kept.
            color = ARGB.scaleRGB(color, 0.25f + 0.75f * best / 15) | color & 0xFF000000;
            // With full light the shading comes only from the scaled color.
            light = LightCoordsUtil.pack(15, 15);
        }
        buffer.addVertex(x, y, z).setColor(color).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(nx, ny, nz);
    }

    // Color caches per block state.
    private final Map<BlockState, Integer> colorCache = new IdentityHashMap<>();
    /**
     * Untinted base colors that tintedFlatColor multiplies by a tint.
     */
    private final Map<BlockState, Integer> baseColorCache = new IdentityHashMap<>();
    /**
     * Tinted colors per state and then per biome, filled by surfaceColor for coarse cells.
     */
    private final Map<BlockState, Map<Biome, Integer>> biomeColorCache = new IdentityHashMap<>();

    private int tint(BlockState state, int x, int y, int z, int tintIndex) {
        BlockTintSource source = blockColors.getTintSource(state, tintIndex);
        // -1 is white, so untinted parts keep their texture or base color unchanged.
        if (source == null) return -1;
        try {
            // Where the game has the chunk loaded, the tint is taken from the world at that
            // position.
            if (level != null && level.hasChunk(x >> 4, z >> 4)) {
                pos.set(x, y, z);
                return source.colorInWorld(state, level, pos);
            }
            Surface surface = surface(x, z);
            // Otherwise the map's biome tint is used; -1 from it means none, and the source's
            // default color is used.
            int blended = surface != null ? map.getBiomeTintAt(surface.region, level, state, x, y, z)
                    : map.getBiomeTintAt(level, state, x, y, z);
            if (blended != -1) return blended;
            return source.color(state);
        } catch (RuntimeException e) {
            // fall back to the default color
        }
        return source.color(state);
    }

    /** Color of a fluid block: its model's tint when textured, the flat color otherwise. */
    private int fluidColor(FluidModel model, BlockState state, int x, int y, int z) {
        // Untextured fluids use the state's cached flat color.
        return textured ? fluidTint(model, state, x, y, z) : flatColor(state);
    }

    private int fluidTint(FluidModel model, BlockState state, int x, int y, int z) {
        BlockTintSource source = model.tintSource();
        if (source == null) return -1;
        try {
            pos.set(x, y, z);
            // Unlike tint, this does not check whether the chunk is loaded in the world.
            if (level != null) return source.colorInWorld(state, level, pos);
        } catch (RuntimeException e) {
            // fall back to the default color
        }
        return source.color(state);
    }

    /** Flat color of a state with a tint source: the biome tint multiplied into the untinted base color. */
    private int tintedFlatColor(BlockState state, int x, int y, int z) {
        if (blockColors.getTintSource(state, 0) == null) {
            return flatColor(state);
        }
        int tint = tint(state, x, y, z, 0);
        // Per-channel multiply. Example: base 0xFF808080 with tint 0x40FF40 gives 0xFF208020.
        return ARGB.multiply(cachedColor(baseColorCache, state, false), tint | 0xFF000000);
    }

    private int flatColor(BlockState state) {
        return cachedColor(colorCache, state, true);
    }

    private int cachedColor(Map<BlockState, Integer> cache, BlockState state, boolean defaultTint) {
        Integer cached = cache.get(state);
        if (cached != null) return cached;
        int color;
        try {
            // A fixed probe position, so the cached color never depends on where the block is.
            colorPos.setXYZ(0, 64, 0);
            ColorManager manager = VoxelConstants.getVoxelMapInstance().getColorManager();
            int stateId = BlockRepository.getStateId(state);
            // defaultTint chooses ColorManager's default-tinted color over the untinted one;
            // fromABGR converts its channel order.
            color = ARGB.fromABGR(defaultTint ? manager.getBlockColorWithDefaultTint(colorPos, stateId)
                    : manager.getBlockColor(colorPos, stateId, null));
        } catch (RuntimeException e) {
            // The gray is stored as well, so a failing state is not looked up again.
            color = 0xFF808080; // cached too
        }
        cache.put(state, color);
        return color;
    }

    private BlockState stateAt(int x, int y, int z) {
        Dense chunk = blockDense(x >> 4, z >> 4);
        if (chunk == null) {
            // Without block data the position is stone below the solid bound or known surface, and
            // air above.
            return solidOutside(x, y, z) ? SOLID : AIR;
        }
        if (y < chunk.minY || y > chunk.maxY) {
            // Above or below the chunk's stored range counts as air.
            return AIR;
        }
        return chunk.state(x & 15, y, z & 15);
    }

    /** Whether a position has neither block data nor a surface height. Surface view only. */
    private boolean unexplored(int x, int y, int z) {
        // The Y bound follows edgeFloorY, so in edge columns space down to the chunk's bottom can
        // count as unexplored.
        return surfaceOnly && y >= edgeFloorY && blockDense(x >> 4, z >> 4) == null
                && heightAt(x, z) == OFF_MAP;
    }

    /**
     * Whether a position outside the loaded blocks counts as solid: below {@link #edgeFloorY}, or in the surface view
     * below the known surface height.
     */
    private boolean solidOutside(int x, int y, int z) {
        // Below edgeFloorY every position outside loaded blocks is solid, in either view.
        if (y < edgeFloorY) {
            return true;
        }
        if (!surfaceOnly) {
            return false;
        }
        int height = heightAt(x, z);
        // An unknown height leaves the space open.
        return height != OFF_MAP && y < height;
    }

    /** Surface Y of a column from the region's surface data, else from the map; {@code OFF_MAP} if unknown. */
    private int heightAt(int x, int z) {
        Surface surface = surface(x, z);
        // The masked coordinates are the column's position inside its 256-block region.
        return surface != null ? surface.data.height(x & 0xff, z & 0xff)
                : map.getHeightAt(x, z);
    }

    /**
     * Pairs the region, needed for the biome tint, with its surface data.
     */
    private record Surface(CachedRegion region, CompressibleMapData.Surface data) {
    }

    /** The surface data of the loaded, non-underground region holding column x/z, or null. */
    private Surface surface(int x, int z) {
        // Region coordinates x >> 8 in the high half and z >> 8 in the low half; masking the low
        // half keeps a negative z from spilling into the high bits.
        long key = (long) (x >> 8) << 32 | (z >> 8) & 0xffffffffL;
        // Consecutive lookups in one region skip the map lookup.
        if (lastSurface == null || key != lastSurfaceKey) {
            lastSurfaceKey = key;
            // Misses are cached too, as empty Optionals, until the tile ends.
            lastSurface = surfaces.computeIfAbsent(key, k -> {
                CachedRegion region = map.getLoadedRegion(x >> 8, z >> 8);
                // A region counts as missing only if neither lookup finds it loaded.
                if (region == null && !map.isRegionLoaded(x, z)) {
                    missingRegions.add(k);
                }
                // Underground regions give no surface data, so callers fall back to the map's own
                // lookups.
                CompressibleMapData.Surface data = region == null || region.isUnderground() ? null
                        : region.getMapData().surface();
                return Optional.ofNullable(data == null ? null : new Surface(region, data));
            });
        }
        return lastSurface.orElse(null);
    }

    /** The loaded chunk if it lies inside the block area, else null. */
    private Dense blockDense(int chunkX, int chunkZ) {
        // Chunks outside the inclusive block area are treated as having no blocks at all.
        if (chunkX < blockMinX || chunkX > blockMaxX || chunkZ < blockMinZ || chunkZ > blockMaxZ) {
            return null;
        }
        return dense(chunkX, chunkZ);
    }

    /** Packed light at a position; open sky where no block data covers it. */
    private int lightAt(int x, int y, int z) {
        Dense chunk = blockDense(x >> 4, z >> 4);
        if (chunk == null || y < chunk.minY || y > chunk.maxY) {
            // No data, or a Y outside the chunk, reads as full sky light without block light.
            return LightCoordsUtil.pack(0, 15);
        }
        int light = chunk.light(x & 15, y, z & 15);
        return LightCoordsUtil.pack(light & 0xF, light >> 4 & 0xF);
    }

    private Dense dense(int chunkX, int chunkZ) {
        int indexX = chunkX - gridMinX;
        int indexZ = chunkZ - gridMinZ;
        // Chunks outside the grid are loaded again on every call and are not kept or pooled.
        if (indexX < 0 || indexZ < 0 || indexX >= gridSize || indexZ >= gridSize) {
            return load(chunkX, chunkZ);
        }
        int index = indexX * gridSize + indexZ;
        // gridLoaded lets a chunk that loaded as null stay null without another store lookup.
        if (!gridLoaded[index]) {
            gridLoaded[index] = true;
            grid[index] = load(chunkX, chunkZ);
        }
        return grid[index];
    }

    /** Expands a stored chunk's column runs into a {@link Dense}; null if the chunk or its region is missing. */
    private Dense load(int chunkX, int chunkZ) {
        ColumnChunk chunk = store.chunk(chunkX, chunkZ);
        // The region's palette is needed to turn run palette indices into states.
        ColumnRegion region = chunk == null ? null : store.region(chunkX >> 4, chunkZ >> 4, false);
        if (chunk == null || region == null) {
            return null;
        }
        // The pool only yields a buffer of the same height; otherwise a new one is allocated.
        Dense dense = Dense.reuse(SPARE.get(), chunk.minY(), chunk.maxY());
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                for (ColumnRun run : chunk.runs(x, z)) {
                    BlockState state = region.blockState(run.paletteIndex());
                    // A run covers topY down through topY - length + 1: topY 70 with length 3
                    // fills 70, 69 and 68.
                    for (int y = run.topY(); y > run.topY() - run.length(); y--) {
                        dense.set(x, y, z, state, (byte) run.light());
                    }
                }
                // Every column's first lit Y is recomputed, so a pooled buffer's old values are
                // overwritten.
                dense.updateFirstLit(x, z);
            }
        }
        return dense;
    }

    /** One chunk expanded to 16x16x{@link #height} cells Y-major (x fastest), with per-column first lit Y. */
    private static final class Dense {
        /**
         * minY and maxY change when a pooled buffer is reused; height stays fixed, and reuse only
         * matches that height.
         */
        private int minY;
        private int maxY;
        private final int height;
        private final BlockState[] states;
        // Packed block (low nibble) and sky (high) light per cell, 0-15 each.
        private final byte[] light;
        // Lowest Y with sky light per column, maxY + 1 if none.
        private final int[] firstLit = new int[256];

        private Dense(int minY, int maxY) {
            this.minY = minY;
            this.maxY = maxY;
            this.height = maxY - minY + 1;
            this.states = new BlockState[256 * height];
            this.light = new byte[256 * height];
        }

        /** A pooled buffer of the same height, cleared, or a fresh one. */
        private static Dense reuse(ArrayDeque<Dense> spare, int minY, int maxY) {
            // Takes the first pooled buffer of matching height. It returns right after removing
            // it, so the iteration never continues after the removal.
            for (Dense dense : spare) {
                if (dense.height == maxY - minY + 1) {
                    spare.remove(dense);
                    dense.minY = minY;
                    dense.maxY = maxY;
                    // States and light are cleared; firstLit is left for load to overwrite column
                    // by column.
                    Arrays.fill(dense.states, null);
                    Arrays.fill(dense.light, (byte) 0);
                    return dense;
                }
            }
            return new Dense(minY, maxY);
        }

        private int index(int x, int y, int z) {
            // Example: minY -64, y -63, z 2, x 3 give 256 + 32 + 3 = 291.
            return (y - minY) * 256 + z * 16 + x;
        }

        private void set(int x, int y, int z, BlockState state, byte light) {
            // Parts of runs outside the stored Y range are dropped.
            if (y < minY || y > maxY) {
                return;
            }
            int index = index(x, y, z);
            states[index] = state;
            this.light[index] = light;
        }

        private void raiseSky(int x, int y, int z, int skyLight) {
            // There is no range check here; callers only pass cells inside the chunk.
            int index = index(x, y, z);
            // Sky light only rises: light 0x25 raised to 8 becomes 0x85, keeping block light 5.
            if ((light[index] >> 4 & 0xf) < skyLight) {
                light[index] = (byte) (skyLight << 4 | light[index] & 0xf);
            }
        }

        /** Recomputes a column's first sky-lit Y. */
        private void updateFirstLit(int x, int z) {
            int y = minY;
            // Leaves maxY + 1 when no cell in the column has sky light.
            while (y <= maxY && (light(x, y, z) >> 4 & 0xf) == 0) {
                y++;
            }
            firstLit[z * 16 + x] = y;
        }

        private BlockState state(int x, int y, int z) {
            BlockState state = states[index(x, y, z)];
            // Null marks an uncovered cell and reads as air.
            return state == null ? AIR : state;
        }

        private int light(int x, int y, int z) {
            // Masking to an unsigned value keeps light >> 4 in 0 to 15.
            return light[index(x, y, z)] & 0xFF;
        }
    }
}
