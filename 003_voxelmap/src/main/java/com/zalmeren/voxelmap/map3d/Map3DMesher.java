/*
 * Turns stored block columns and persistent-map surface data into a quad mesh for one square tile
 * of chunks, with vertex positions relative to a fixed origin. buildTile sets up a lazily filled
 * grid of densified chunks covering the tile plus a one-chunk border. In surface mode with block
 * data it first spreads sky light into overhangs, then calls build, which runs a solid pass and a
 * fluid pass over the chunks and falls back to a coarse heightfield where no block data exists.
 * Every quad goes through reserve, which enforces MAX_QUADS and sets full to stop all loops.
 * setBlockArea must be called before buildTile. buildTile's finally returns the densified arrays
 * to a per-thread pool, even when the build is cancelled.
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
import com.zalmeren.voxelmap.util.ARGB;
import com.zalmeren.voxelmap.util.BlockRepository;
import com.zalmeren.voxelmap.util.BlockTintSource;
import com.zalmeren.voxelmap.util.FluidModel;
import com.zalmeren.voxelmap.util.MutableBlockPos;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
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
 * Builds one square tile of the map3d mesh in the "new entity" vertex format:
 * blocks from the column store (two passes, solid then fluids) and, in surface
 * mode, a heightfield built from the persistent map where no block data exists.
 */
public final class Map3DMesher {
   /**
    * Upper bound on quads counted by reserve. The counter is only ever incremented, so the cap
    * covers every tile built by one mesher.
    */
   public static final int MAX_QUADS = 1_000_000;
   private static final Direction[] DIRECTIONS = Direction.values();
   private static final Direction[] WEST_EAST = {Direction.WEST, Direction.EAST};
   /**
    * Packed light with block level 0 and sky level 15, used for positions above the cut or without
    * block data.
    */
   private static final int OPEN_SKY = LightTexture.pack(0, 15);
   /** Sky level given to passable cells reached from a lit opening in {@link #exposeOverhangs}. */
   private static final int SHADE_SKY = 8;
   /**
    * Per-thread pool of densified chunk arrays: filled at the end of buildTile and drawn from by
    * Dense.reuse in load, so concurrent meshing threads never share an array.
    */
   private static final ThreadLocal<ArrayDeque<Dense>> SPARE = ThreadLocal.withInitial(ArrayDeque::new);
   private static final BlockState AIR = BlockRepository.air.defaultBlockState();
   /**
    * Stone state drawn for filled dark cells, for blocks seen only toward unexplored terrain, and
    * whose flat colour paints heightfield walls toward unknown cells.
    */
   private static final BlockState SOLID = Blocks.STONE.defaultBlockState();

   private final ColumnStore store;
   private final ClientLevel level;
   private final int originX;
   private final int originZ;
   private final boolean textured;
   /**
    * Highest y meshed in block columns; Integer.MAX_VALUE selects surface mode.
    */
   private final int cutY;
   /**
    * Lowest y meshed outside surface mode, and the floor reached by heightfield walls that face a
    * cell with no height.
    */
   private final int wallFloorY;
   /** Floor below which positions outside the block area count as solid; set per column while meshing. */
   private int edgeFloorY;
   private final PersistentMap map = VoxelConstants.getVoxelMapInstance().getPersistentMap();
   /** Inclusive chunk range whose block data is meshed. */
   private int blockMinX = 1, blockMinZ = 1, blockMaxX, blockMaxZ;
   /** Bitmask of directions (by ordinal) for which heightfield walls are emitted. */
   private int sides = -1;
   /** True when there is no cut height (cutY is Integer.MAX_VALUE). */
   private final boolean surfaceOnly;
   private final BooleanSupplier cancelled;
   /**
    * Filled by surface, meshHeightfield and nothing else, and never cleared here, so it
    * accumulates across tiles.
    */
   private final Set<Long> missingRegions = new HashSet<>();
   /** Surface data per 256x256 region, cached for the current tile. */
   private final Map<Long, Optional<Surface>> surfaces = new HashMap<>();
   /**
    * One-entry memo in front of surfaces: consecutive lookups in the same region skip the hash
    * map. lastSurface is reset to null after each tile.
    */
   private long lastSurfaceKey;
   private Optional<Surface> lastSurface;
   /** Densified chunks of the current tile plus a one-chunk border; chunks outside fall back to direct loading. */
   private Dense[] grid = new Dense[0];
   /**
    * Separates "not yet loaded" from "loaded but no data", so a chunk without data is not looked
    * up again for each cell.
    */
   private boolean[] gridLoaded = new boolean[0];
   private int gridMinX;
   private int gridMinZ;
   private int gridSize;
   /**
    * Light chosen for each face direction in meshBlock, read when that face's quads are emitted.
    */
   private final int[] faceLights = new int[DIRECTIONS.length];
   /**
    * One-entry tint memo per block: Integer.MIN_VALUE forces the first tinted quad of each block
    * to compute its tint.
    */
   private int tintIndex;
   private int tintColor;
   /**
    * Colour caches live as long as the mesher, so block colours are computed once across all
    * tiles.
    */
   private final Map<BlockState, Integer> colorCache = new IdentityHashMap<>();
   private final Map<BlockState, Integer> baseColorCache = new IdentityHashMap<>();
   private final Map<BlockState, Map<Biome, Integer>> biomeColorCache = new IdentityHashMap<>();
   private final BlockModelShaper models;
   /**
    * Reseeded per block position before every getQuads call, so random model variants stay stable
    * for a given position.
    */
   private final RandomSource random = RandomSource.create(0L);
   private final FaceGetter faceGetter = new FaceGetter();
   private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
   private final MutableBlockPos colorPos = new MutableBlockPos(0, 0, 0);
   /**
    * Total quads reserved so far; each reserved quad has exactly four vertices written.
    */
   private int quads;
   /** Quads emitted by the solid pass. */
   private int solidQuads = Integer.MAX_VALUE;
   /**
    * Set once MAX_QUADS is reached; the meshing loops test it and stop early.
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
      // Starts at the wall floor; meshChunk overwrites it for every column before that column's
      // blocks are meshed.
      this.edgeFloorY = wallFloorY;
      // The MAX_VALUE sentinel doubles as the surface-mode switch, so every cutY comparison in
      // that mode passes.
      this.surfaceOnly = cutY == Integer.MAX_VALUE;
      this.cancelled = cancelled;
      Minecraft minecraft = Minecraft.getInstance();
      this.models = minecraft.getBlockRenderer().getBlockModelShaper();
   }

   public int quads() {
      return this.quads;
   }

   public int solidQuads() {
      // solidQuads stays at MAX_VALUE until a solid pass finishes, so a tile with no block pass
      // reports all its quads as solid.
      return Math.min(this.solidQuads, this.quads);
   }

   /** Packed {@code regionX << 32 | regionZ} of regions found without persistent-map data. */
   public Set<Long> missingRegions() {
      // Returns the live set, not a copy; entries are added while meshing.
      return this.missingRegions;
   }

   /** Inclusive chunk range for reading block geometry. */
   public void setBlockArea(int minChunkX, int minChunkZ, int maxChunkX, int maxChunkZ) {
      // Defaults are min 1 and max 0, so before this call no chunk falls in the block area.
      this.blockMinX = minChunkX;
      this.blockMinZ = minChunkZ;
      this.blockMaxX = maxChunkX;
      this.blockMaxZ = maxChunkZ;
   }

   /**
    * Builds one tile of {@code tileChunks x tileChunks} chunks: block chunks
    * when {@code blocks} is set, and the heightfield at {@code cellSize}-block
    * resolution in surface mode. {@code sides} selects by direction ordinal
    * which heightfield walls are emitted.
    */
   public MeshData buildTile(ByteBufferBuilder bytes, int tileX, int tileZ, int tileChunks, boolean blocks, int cellSize, int sides) {
      // Stored for heightWall, which tests bit 1 << direction.ordinal().
      this.sides = sides;
      this.quads = 0;
      this.solidQuads = Integer.MAX_VALUE;
      this.full = false;
      com.mojang.blaze3d.vertex.BufferBuilder builder = new com.mojang.blaze3d.vertex.BufferBuilder(bytes, VertexFormat.Mode.QUADS, DefaultVertexFormat.NEW_ENTITY);
      // Tile coordinates become chunk coordinates; for example tile 2 with 8 chunks per side
      // starts at chunk 16.
      int minX = tileX * tileChunks;
      int minZ = tileZ * tileChunks;
      // The grid reaches one chunk past the tile on every side, so neighbour lookups at tile edges
      // (litFloor, stateAt, lightAt, exposeOverhangs) stay cached.
      this.gridMinX = minX - 1;
      this.gridMinZ = minZ - 1;
      this.gridSize = tileChunks + 2;
      // New arrays per tile mean each chunk's data is loaded at most once per tile and never
      // reused between tiles except through the spare pool.
      this.grid = new Dense[this.gridSize * this.gridSize];
      this.gridLoaded = new boolean[this.grid.length];
      try {
         // Overhang exposure must come before meshing: it edits light in the cached chunks and
         // recomputes firstLit, which litFloor reads.
         if (blocks && this.surfaceOnly) {
            this.exposeOverhangs();
         }
         return this.build(builder, minX, minZ, tileChunks, blocks, cellSize);
      } finally {
         // Runs on cancellation too; the pool is capped at one grid's worth of arrays so it cannot
         // grow without bound.
         ArrayDeque<Dense> spare = SPARE.get();
         for (Dense dense : this.grid) {
            if (dense != null && spare.size() < this.grid.length) {
               spare.push(dense);
            }
         }
         this.grid = new Dense[0];
         this.gridLoaded = new boolean[0];
         // Cleared per tile so the next tile re-reads region surface data.
         this.surfaces.clear();
         this.lastSurface = null;
      }
   }

   /**
    * Runs the two block passes over the tile, or the whole-tile heightfield when blocks are off;
    * in the block passes the heightfield is added chunk by chunk only where block data is missing.
    */
   private MeshData build(com.mojang.blaze3d.vertex.BufferBuilder builder, int minX, int minZ, int tileChunks, boolean blocks, int cellSize) {
      if (blocks) {
         // Pass 0 emits solid geometry, pass 1 fluids, so all solid quads come first.
         for (int pass = 0; pass < 2; ++pass) {
            // Both chunk loops stop as soon as reserve has set full.
            for (int cx = minX; cx < minX + tileChunks && !this.full; ++cx) {
               for (int cz = minZ; cz < minZ + tileChunks && !this.full; ++cz) {
                  this.checkCancelled();
                  // Null when the chunk is outside the block area or the store holds no data for
                  // it.
                  Dense dense = this.blockDense(cx, cz);
                  if (dense != null) {
                     this.meshChunk(builder, dense, cx, cz, pass == 1);
                  } else if (this.surfaceOnly && pass == 0) {
                     // Heightfield only where there are no block chunks, in the solid pass.
                     this.meshHeightfield(builder, cx * 16, cz * 16, 16, cellSize);
                  }
               }
            }
            // Recorded after pass 0, so solidQuads() gives the index where fluid quads start.
            if (pass == 0) {
               this.solidQuads = this.quads;
            }
         }
      } else if (this.surfaceOnly) {
         // One call for the whole tile lets top strips and walls merge across chunk borders.
         this.meshHeightfield(builder, minX * 16, minZ * 16, tileChunks * 16, cellSize);
      }
      return builder.build();
   }

   /**
    * Counts a quad before its four vertices are written. At the cap it sets full and returns
    * false, and callers then write nothing, so the vertex count stays a multiple of four.
    */
   private boolean reserve() {
      if (this.quads >= MAX_QUADS) {
         this.full = true;
         return false;
      }
      ++this.quads;
      return true;
   }

   /**
    * The exception unwinds through buildTile, whose finally still recycles the chunk arrays.
    */
   private void checkCancelled() {
      if (this.cancelled.getAsBoolean()) {
         throw new CancellationException();
      }
   }

   /**
    * Walks each column top-down from min(maxY, cutY) to a floor: in surface mode one below the
    * lowest sky-lit cell around the column, otherwise the wall floor. Pass 0 meshes model blocks
    * and filled cells; pass 1 meshes fluids.
    */
   private void meshChunk(com.mojang.blaze3d.vertex.BufferBuilder builder, Dense dense, int chunkX, int chunkZ, boolean fluids) {
      for (int localX = 0; localX < 16 && !this.full; ++localX) {
         for (int localZ = 0; localZ < 16; ++localZ) {
            int worldX = chunkX * 16 + localX;
            int worldZ = chunkZ * 16 + localZ;
            // Outside surface mode 0 is passed, which never equals MIN_VALUE, so no column counts
            // as an edge column.
            int litFloor = this.surfaceOnly ? this.litFloor(dense, worldX, worldZ) : 0;
            boolean edgeColumn = litFloor == Integer.MIN_VALUE;
            // In an edge column, positions outside the block area count as solid only below this
            // chunk's minY, otherwise below the wall floor.
            this.edgeFloorY = edgeColumn ? dense.minY : this.wallFloorY;
            // Set once a solid, non-fluid block has been passed above in this column.
            boolean roofed = false;
            int localCut = Math.min(dense.maxY, this.cutY);
            // Example: firstLit 64 here and 62, 64, 70, 63 in the neighbours gives litFloor
            // min(63, 62, 64, 70, 63) = 62, so meshing stops at max(minY, 62). An edge column has
            // litFloor MIN_VALUE and is meshed down to minY.
            int bottom = this.surfaceOnly ? Math.max(dense.minY, litFloor) : Math.max(dense.minY, this.wallFloorY);
            // Top-down order is needed because roofed must reflect only the cells above y.
            for (int y = localCut; y >= bottom; --y) {
               BlockState state = dense.state(localX, y, localZ);
               // Dark cells under a roof in an edge column are filled solid.
               boolean enclosed = edgeColumn && roofed && (dense.light(localX, y, localZ) >> 4 & 15) == 0;
               // Updated after enclosed is computed, so the roof block itself is never treated as
               // enclosed.
               roofed |= !state.isAir() && state.getFluidState().isEmpty();
               if (fluids) {
                  FluidState fluid = state.getFluidState();
                  if (!fluid.isEmpty()) {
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
    * Spreads sky light into overhangs: along every row in both horizontal axes
    * and both directions, passable cells following a sky-lit passable cell get
    * at least {@link #SHADE_SKY}. Then every solid cell below a lit passable
    * cell gets that light, reduced by the fluid depth above it, and the first
    * lit cell per column is recomputed.
    */
   private void exposeOverhangs() {
      // Width in blocks of the grid, tile plus border, along each axis.
      int size = this.gridSize * 16;
      // Vertical extent over all grid chunks with data; when none has data, minY stays above maxY
      // and the sweep is skipped.
      int minY = Integer.MAX_VALUE;
      int maxY = Integer.MIN_VALUE;
      for (int gx = 0; gx < this.gridSize; ++gx) {
         for (int gz = 0; gz < this.gridSize; ++gz) {
            Dense dense = this.blockDense(this.gridMinX + gx, this.gridMinZ + gz);
            if (dense != null) {
               minY = Math.min(minY, dense.minY);
               maxY = Math.max(maxY, dense.maxY);
            }
         }
      }
      for (int y = minY; y <= maxY; ++y) {
         this.checkCancelled();
         // For each y, sweeps every line of the grid along X and along Z, in both directions, so
         // light enters an overhang from any side.
         for (boolean alongX : new boolean[]{true, false}) {
            for (int line = 0; line < size; ++line) {
               for (int step = -1; step <= 1; step += 2) {
                  boolean open = false;
                  // t starts at the edge the sweep begins from: 0 going forward, size - 1 going
                  // backward.
                  for (int t = step > 0 ? 0 : size - 1; t >= 0 && t < size; t += step) {
                     int x = this.gridMinX * 16 + (alongX ? t : line);
                     int z = this.gridMinZ * 16 + (alongX ? line : t);
                     Dense dense = this.blockDense(x >> 4, z >> 4);
                     // A cell can carry light only if it is passable and inside its chunk's
                     // vertical range; chunks without data break the run.
                     if (dense != null && y >= dense.minY && y <= dense.maxY && passable(dense.state(x & 15, y, z & 15))) {
                        // Once a lit passable cell is met, every following passable cell is raised
                        // until a blocker. Example: lit air, dark air, dark air, stone, dark air
                        // raises cells 2 and 3 only.
                        if (open || dense.light(x & 15, y, z & 15) >> 4 != 0) {
                           open = true;
                           // raiseSky never lowers light, so cells brighter than the shade level
                           // keep their value.
                           dense.raiseSky(x & 15, y, z & 15, 8);
                        }
                     } else {
                        open = false;
                     }
                  }
               }
            }
         }
      }
      // Second phase, column by column: lights the top of solid cells that sit under lit passable
      // cells.
      for (int gx = 0; gx < this.gridSize; ++gx) {
         for (int gz = 0; gz < this.gridSize; ++gz) {
            Dense dense = this.blockDense(this.gridMinX + gx, this.gridMinZ + gz);
            if (dense != null) {
               for (int x = 0; x < 16; ++x) {
                  for (int z = 0; z < 16; ++z) {
                     int depth = 0;
                     // Starts one below maxY because every step reads the cell above.
                     for (int y = dense.maxY - 1; y >= dense.minY; --y) {
                        BlockState above = dense.state(x, y + 1, z);
                        // Counts consecutive fluid cells directly above y; any non-fluid cell
                        // resets it.
                        depth = above.getFluidState().isEmpty() ? 0 : depth + 1;
                        int slant = dense.light(x, y + 1, z) >> 4;
                        // Only a solid cell directly under a passable cell that has sky light is
                        // raised.
                        if (slant != 0 && passable(above) && !passable(dense.state(x, y, z))) {
                           // Light falls off linearly with fluid depth and never goes below 1.
                           // Examples: slant 15 at depth 3 gives 15 * 12 / 15 = 12; slant 8 at
                           // depth 0 gives 8; any depth of 15 or more gives 1.
                           dense.raiseSky(x, y, z, Math.max(1, slant * Math.max(0, 15 - depth) / 15));
                        }
                     }
                     // Raised light can lower the first lit cell, and litFloor depends on it.
                     dense.updateFirstLit(x, z);
                  }
               }
            }
         }
      }
   }

   /**
    * Fluid cells, including blocks that hold a fluid, let light through like air.
    */
   private static boolean passable(BlockState state) {
      return state.isAir() || !state.getFluidState().isEmpty();
   }

   /**
    * Lowest y to mesh in a column: one below its first sky-lit cell, lowered to
    * the first lit cell of any horizontal neighbour. Returns
    * {@link Integer#MIN_VALUE} when a neighbour has no block data or starts
    * higher than this chunk.
    */
   private int litFloor(Dense dense, int x, int z) {
      // firstLit is maxY + 1 for a column with no sky light, so such a column starts its floor at
      // maxY.
      int floor = dense.firstLit[(z & 15) * 16 + (x & 15)] - 1;
      for (Direction direction : Direction.Plane.HORIZONTAL) {
         int nx = x + direction.getStepX();
         int nz = z + direction.getStepZ();
         Dense neighbor = this.blockDense(nx >> 4, nz >> 4);
         // A missing neighbour, or one whose data starts higher than this chunk, makes this an
         // edge column.
         if (neighbor != null && neighbor.minY <= dense.minY) {
            floor = Math.min(floor, neighbor.firstLit[(nz & 15) * 16 + (nx & 15)]);
         } else {
            return Integer.MIN_VALUE;
         }
      }
      return floor;
   }

   /**
    * Samples one height, colour and light per cell of cell x cell blocks, merges runs of equal
    * cells along Z into one top quad, and adds walls down to lower neighbours. All of it is drawn
    * with one sprite texel area, so the vertex colour carries the look.
    */
   private void meshHeightfield(com.mojang.blaze3d.vertex.BufferBuilder builder, int areaX, int areaZ, int size, int cell) {
      PersistentMap map = this.map;
      TextureAtlasSprite white = this.whiteSprite();
      // UV at the sprite's centre: every vertex samples the same spot instead of stretching the
      // texture over the quad.
      float u = (white.getU0() + white.getU1()) / 2.0F;
      float v = (white.getV0() + white.getV1()) / 2.0F;
      // Example: a 16-block area with cell 4 gives a 4 x 4 grid, and heights becomes 6 x 6 with
      // its border.
      int n = size / cell;
      // Heights of all cells plus a one-cell border, so walls can compare
      // against neighbours; -32768 marks a cell without height data.
      int stride = n + 2;
      int[] heights = new int[stride * stride];
      int[] colors = new int[n * n];
      int[] lights = new int[n * n];
      for (int i = -1; i <= n; ++i) {
         for (int j = -1; j <= n; ++j) {
            int x = areaX + i * cell;
            int z = areaZ + j * cell;
            // Corner cells of the border are not sampled.
            boolean sampled = i >= 0 && i < n || j >= 0 && j < n;
            // -32768 marks no height data, both here and in the values heightAt returns.
            int height = sampled ? this.heightAt(x, z) : -32768;
            // Border cells of coarse grids take the lowest height within the cell.
            if (cell > 1 && height != -32768 && (i >= 0 && i != n ? 0 : 1) != (j >= 0 && j != n ? 0 : 1)) {
               height = this.edgeHeight(height, x, z, cell);
            }
            heights[(i + 1) * stride + j + 1] = height;
            // Only border cells are recorded here; interior cells are recorded in the colour loop
            // below.
            if (sampled && height == -32768 && (i < 0 || i == n || j < 0 || j == n) && !map.isRegionLoaded(x, z)) {
               // Region key: floorDiv by 256 gives region coordinates (x = -1 gives region -1); z
               // is masked so its sign bits do not overwrite the x half.
               this.missingRegions.add(((long)Math.floorDiv(x, 256) << 32) | (Math.floorDiv(z, 256) & 0xFFFFFFFFL));
            }
         }
      }
      // Colour and light per cell; 0 colour means the cell is skipped.
      for (int i = 0; i < n; ++i) {
         // Cancellation is checked once per row of cells.
         this.checkCancelled();
         for (int j = 0; j < n; ++j) {
            int x = areaX + i * cell;
            int z = areaZ + j * cell;
            int height = heights[(i + 1) * stride + j + 1];
            // A cell is kept only when it has both a height and a nonzero colour; the else branch
            // records missing regions for the rest.
            int color = height == -32768 ? map.getCachedColor(this.level, x, z, true) : this.surfaceColor(x, height, z, cell);
            if (color != 0 && height != -32768) {
               Surface surface = this.surface(x, z);
               // The stored light byte holds block light in the low nibble and sky light in the
               // high nibble.
               int packed = surface != null ? surface.data.light(x & 255, z & 255) : map.getSurfaceLightAt(x, z);
               // The alpha is forced opaque, so only skipped cells hold 0 in colors.
               colors[i * n + j] = color | 0xFF000000;
               lights[i * n + j] = LightTexture.pack(packed & 15, packed >> 4 & 15);
            } else if (!map.isRegionLoaded(x, z)) {
               this.missingRegions.add(((long)Math.floorDiv(x, 256) << 32) | (Math.floorDiv(z, 256) & 0xFFFFFFFFL));
            }
         }
      }
      // Greedy merge along Z within each X column of cells; walls are emitted with each strip's
      // top quad.
      for (int i = 0; i < n && !this.full; ++i) {
         float x0 = areaX + i * cell - this.originX;
         int j = 0;
         while (j < n && !this.full) {
            int index = i * n + j;
            int color = colors[index];
            if (color == 0) {
               ++j;
               continue;
            }
            int light = lights[index];
            int height = heights[(i + 1) * stride + j + 1];
            int k = j + 1;
            // Example: cells j = 2..5 match in colour, light and height, so k = 6 and one quad
            // spans 4 cells.
            while (k < n && colors[i * n + k] == color && lights[i * n + k] == light && heights[(i + 1) * stride + k + 1] == height) {
               ++k;
            }
            // Strip [j, k) along Z with equal colour, light and height: one top quad.
            float z0 = areaZ + j * cell - this.originZ;
            float length = (k - j) * cell;
            float top = height;
            // Stops the whole heightfield at the quad cap.
            if (!this.reserve()) {
               return;
            }
            // Four corners of the top face at the strip's height, normal straight up.
            this.vertex(builder, x0, top, z0, u, v, color, light, 0.0F, 1.0F, 0.0F);
            this.vertex(builder, x0, top, z0 + length, u, v, color, light, 0.0F, 1.0F, 0.0F);
            this.vertex(builder, x0 + cell, top, z0 + length, u, v, color, light, 0.0F, 1.0F, 0.0F);
            this.vertex(builder, x0 + cell, top, z0, u, v, color, light, 0.0F, 1.0F, 0.0F);
            // Walls at the strip's ends, then west/east walls merged over runs of equal neighbour height.
            this.heightWall(builder, Direction.NORTH, x0, z0, cell, length, top, heights[(i + 1) * stride + j], u, v, color, light);
            // Index k + 1 is the cell just past the strip; the north wall above compares against
            // index j, the cell just before it.
            this.heightWall(builder, Direction.SOUTH, x0, z0, cell, length, top, heights[(i + 1) * stride + k + 1], u, v, color, light);
            for (Direction direction : WEST_EAST) {
               // Start of the neighbouring cell column at i - 1 (west) or i + 1 (east), skipping
               // its border cell.
               int row = (i + 1 + direction.getStepX()) * stride + 1;
               int e = j;
               // Splits the strip's side into runs of equal neighbour height, one wall quad per
               // run.
               while (e < k) {
                  int neighbor = heights[row + e];
                  int e2 = e + 1;
                  while (e2 < k && heights[row + e2] == neighbor) {
                     ++e2;
                  }
                  this.heightWall(builder, direction, x0, areaZ + e * cell - this.originZ, cell, (e2 - e) * cell, top, neighbor, u, v, color, light);
                  e = e2;
               }
            }
            j = k;
         }
      }
   }

   /** Lowest known height within a cell, starting from the given height. */
   private int edgeHeight(int side, int x, int z, int cell) {
      // Reads cell x cell heights per call, so coarse border cells cost cell squared lookups.
      for (int dx = 0; dx < cell; ++dx) {
         for (int dz = 0; dz < cell; ++dz) {
            int h = this.heightAt(x + dx, z + dz);
            if (h != -32768) {
               side = Math.min(side, h);
            }
         }
      }
      return side;
   }

   private void heightWall(com.mojang.blaze3d.vertex.BufferBuilder builder, Direction direction, float x0, float z0, float sizeX, float sizeZ, float top, int neighbor, float u, float v, int color, int light) {
      // Directions whose bit is cleared in sides get no walls.
      if ((this.sides & 1 << direction.ordinal()) == 0) {
         return;
      }
      // A known neighbour ends the wall at its height. Example: top 70, neighbour 64 gives a wall
      // 64..70; neighbour 75 gives bottom 70 and no wall. An unknown neighbour reaches the wall
      // floor, and at least one cell width below the top.
      float bottom = neighbor == -32768 ? Math.min(top - sizeX, this.wallFloorY) : Math.min(top, neighbor);
      if (neighbor == -32768) {
         // Walls toward unknown cells use the stone colour instead of the surface colour.
         color = this.flatColor(SOLID) | 0xFF000000;
      }
      if (bottom < top) {
         this.wall(builder, direction, x0, z0, sizeX, sizeZ, top, bottom, u, v, color, light);
      }
   }

   private int surfaceColor(int x, int height, int z, int cell) {
      Surface surface = this.surface(x, z);
      // Region surface data when the region is cached, otherwise a direct persistent-map lookup.
      BlockState state = surface != null ? surface.data.state(x & 255, z & 255) : this.map.getSurfaceStateAt(x, z);
      // Missing or air surface states use the map's cached colour for the column.
      if (state == null || state.isAir()) {
         return this.map.getCachedColor(this.level, x, z, true);
      }
      // Liquids get their flat colour with no position-dependent tint.
      if (state.getBlock() instanceof LiquidBlock) {
         return this.flatColor(state);
      }
      // Coarse cells of tinted blocks cache their colour per biome.
      Biome biome = cell > 1 && BlockTintSource.get(state, 0) != null
         ? surface != null ? surface.data.biome(x & 255, z & 255) : this.map.getSurfaceBiomeAt(x, z)
         : null;
      // Fine cells and untinted states compute the tint at the exact position, one below the
      // stored height.
      if (biome == null) {
         return this.tintedFlatColor(state, x, height - 1, z);
      }
      // Per state and biome, the first cell's tint is reused for every later coarse cell of that
      // biome.
      return this.biomeColorCache.computeIfAbsent(state, key -> new IdentityHashMap<>()).computeIfAbsent(biome, key -> {
         return this.tintedFlatColor(state, x, height - 1, z);
      });
   }

   private void wall(com.mojang.blaze3d.vertex.BufferBuilder builder, Direction direction, float x0, float z0, float sizeX, float sizeZ, float top, float bottom, float u, float v, int color, int light) {
      if (!this.reserve()) {
         return;
      }
      // Place the wall on the side facing the direction and wind it to face outward.
      float ax = x0 + (direction.getStepX() > 0 ? sizeX : 0.0F);
      // Anchors the wall at the cell edge it faces. Example: EAST sets ax = x0 + sizeX and az =
      // z0; the second corner runs along Z to az + sizeZ.
      float az = z0 + (direction.getStepZ() > 0 ? sizeZ : 0.0F);
      float bx = direction.getStepX() != 0 ? ax : ax + sizeX;
      float bz = direction.getStepZ() != 0 ? az : az + sizeZ;
      // The sign of this cross product tells whether the edge runs the wrong way round the outward
      // normal; swapping the ends makes every wall wind facing outward. EAST gives sizeZ > 0, so
      // its ends are swapped.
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

   private TextureAtlasSprite whiteSprite() {
      // Fetched lazily on first use and kept for the mesher's life.
      if (this.whiteSprite == null) {
         this.whiteSprite = this.models.getParticleIcon(Blocks.SNOW_BLOCK.defaultBlockState());
      }
      return this.whiteSprite;
   }

   /**
    * Emits the visible faces of one block, with lights taken from the neighbour each face looks
    * at. Bottom faces are never emitted. The top uses the block's own cell when the block above
    * differs, otherwise the cell above, and open sky above the cut. fill forces a stone block
    * drawn only toward unexplored terrain.
    */
   private void meshBlock(com.mojang.blaze3d.vertex.BufferBuilder builder, BlockState state, int x, int y, int z, boolean fill) {
      // Top light: the block's own cell when the block above differs, else the cell above.
      int up = y + 1 > this.cutY ? OPEN_SKY : this.lightAt(x, !fill && this.stateAt(x, y + 1, z) != state ? y : y + 1, z);
      int visible = 0;
      int edges = 0;
      for (Direction direction : DIRECTIONS) {
         if (direction == Direction.DOWN) {
            continue;
         }
         // Neighbours above the cut are treated as open-sky air.
         int neighborY = y + direction.getStepY();
         boolean cut = neighborY > this.cutY;
         int light = direction == Direction.UP ? up : cut ? OPEN_SKY : this.lightAt(x + direction.getStepX(), neighborY, z + direction.getStepZ());
         // Surface mode skips faces toward cells without sky light.
         if (this.surfaceOnly && LightTexture.sky(light) == 0) {
            // In surface mode a face toward a cell without sky light is dropped entirely, even
            // toward unexplored terrain.
            continue;
         }
         BlockState neighbor = cut ? AIR : this.stateAt(x + direction.getStepX(), neighborY, z + direction.getStepZ());
         // Faces toward unexplored positions are marked even when the face would be culled, so
         // they can still be drawn below.
         if (this.unexplored(x + direction.getStepX(), neighborY, z + direction.getStepZ())) {
            edges |= 1 << direction.ordinal();
            this.faceLights[direction.ordinal()] = light;
         }
         // Culling asks the block rules through FaceGetter, which holds only this block and one
         // neighbour.
         if (this.faceGetter.shouldRenderFace(state, neighbor, direction)) {
            visible |= 1 << direction.ordinal();
            this.faceLights[direction.ordinal()] = light;
         }
      }
      // Quads without a cull direction are drawn unless surface mode sees no sky above the block.
      boolean unculled = !this.surfaceOnly || LightTexture.sky(up) != 0;
      // Blocks only visible toward unexplored terrain are drawn as plain stone.
      if (fill || edges != 0 && (visible & ~edges) == 0) {
         // Example: edges = EAST and visible = EAST means nothing is seen toward explored terrain,
         // so the block becomes stone and only its east face is drawn. With fill, only faces
         // toward unexplored terrain are drawn.
         state = SOLID;
         visible = edges;
      }
      // With unculled set, the model is fetched even when no directional face is visible.
      if (visible != 0 || unculled) {
         this.pos.set(x, y, z);
         // Same seed for every face of a block, so directional and unculled quads pick the same
         // model variant.
         long seed = Mth.getSeed(this.pos);
         BakedModel model = this.models.getBlockModel(state);
         // Textured mode uses -1 and resolves tint per quad in emit; flat mode computes one colour
         // per block.
         int color = this.textured ? -1 : this.tintedFlatColor(state, x, y, z);
         // Resets emit's tint memo so the previous block's tint is never reused.
         this.tintIndex = Integer.MIN_VALUE;
         for (Direction direction : DIRECTIONS) {
            if ((visible & 1 << direction.ordinal()) != 0) {
               this.random.setSeed(seed);
               for (BakedQuad quad : model.getQuads(state, direction, this.random)) {
                  this.emit(builder, quad, state, x, y, z, this.faceLights[direction.ordinal()], color);
               }
            }
         }
         if (unculled) {
            this.random.setSeed(seed);
            for (BakedQuad quad : model.getQuads(state, null, this.random)) {
               this.emit(builder, quad, state, x, y, z, up, color);
            }
         }
      }
   }

   /** A fluid cell: side walls toward open neighbours outside the block area, and a top face when nothing fluid is above. */
   private void meshFluid(com.mojang.blaze3d.vertex.BufferBuilder builder, BlockState state, int x, int y, int z, boolean enclosed) {
      // Draws a fluid cell as a flat still-texture top and, toward open chunks outside the block
      // area, side walls; enclosed cells get no walls.
      FluidState fluid = state.getFluidState();
      FluidModel model = FluidModel.get(fluid);
      TextureAtlasSprite sprite = model.stillSprite();
      float x0 = x - this.originX;
      float z0 = z - this.originZ;
      boolean cut = y + 1 > this.cutY;
      BlockState above = cut ? AIR : this.stateAt(x, y + 1, z);
      boolean surface = above.getFluidState().isEmpty();
      // A fluid surface sits lower than a full block, so surfaces with fluid above stay flush.
      float top = surface ? y + 0.875F : y + 1;
      for (Direction direction : Direction.Plane.HORIZONTAL) {
         int nx = x + direction.getStepX();
         int nz = z + direction.getStepZ();
         // Walls only face chunks outside the block area whose position is not solid, closing the
         // fluid's visible edge there.
         if (!enclosed && blockDense(nx >> 4, nz >> 4) == null && !this.solidOutside(nx, y, nz)) {
            this.wall(builder, direction, x0, z0, 1.0F, 1.0F, top, y, (sprite.getU0() + sprite.getU1()) / 2.0F,
               (sprite.getV0() + sprite.getV1()) / 2.0F, ARGB.scaleRGB(this.fluidColor(model, state, x, y, z), 0.8F) | 0xFF000000, LightTexture.pack(0, 15));
         }
      }
      if (!surface) {
         return;
      }
      int light = cut ? LightTexture.pack(0, 15) : this.lightAt(x, y + 1, z);
      // In surface mode a top under a cell without sky light is skipped.
      if (this.surfaceOnly && LightTexture.sky(light) == 0) {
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
    * Writes one baked quad offset to the block position. When the quad cap is reached it writes
    * nothing.
    */
   private void emit(com.mojang.blaze3d.vertex.BufferBuilder builder, BakedQuad quad, BlockState state, int x, int y, int z, int light, int flatColor) {
      if (!this.reserve()) {
         return;
      }
      // Textured quads resolve their tint once per tint index within a block.
      int color = flatColor;
      // Textured mode ignores flatColor: untinted quads draw white, tinted quads use the tint for
      // their index.
      if (this.textured) {
         color = -1;
         if (quad.isTinted()) {
            int index = quad.getTintIndex();
            // Adjacent quads of a block usually share a tint index, so the tint is recomputed only
            // when the index changes.
            if (index != this.tintIndex) {
               this.tintIndex = index;
               this.tintColor = this.tint(state, x, y, z, index);
            }
            color = this.tintColor;
         }
      }
      // The quad's face direction gives the normal for all four vertices.
      Direction direction = quad.getDirection();
      // Positions are relative to the mesh origin.
      float bx = x - this.originX;
      // Positions are relative to the origin, which keeps float coordinates small.
      float bz = z - this.originZ;
      int[] vertices = quad.getVertices();
      // The number of ints per vertex comes from the array length. The first three ints of each
      // vertex are read as the position and ints 4 and 5 as the UV.
      int stride = vertices.length / 4;
      for (int i = 0; i < 4; ++i) {
         int offset = i * stride;
         this.vertex(
            builder,
            bx + Float.intBitsToFloat(vertices[offset]),
            y + Float.intBitsToFloat(vertices[offset + 1]),
            bz + Float.intBitsToFloat(vertices[offset + 2]),
            Float.intBitsToFloat(vertices[offset + 4]),
            Float.intBitsToFloat(vertices[offset + 5]),
            color | 0xFF000000,
            light,
            direction.getStepX(),
            direction.getStepY(),
            direction.getStepZ()
         );
      }
   }

   /**
    * Outside surface mode, light is baked into the vertex colour and the vertex is drawn
    * fullbright; in surface mode the packed light passes through for the lightmap.
    */
   private void vertex(com.mojang.blaze3d.vertex.BufferBuilder builder, float x, float y, float z, float u, float v, int color, int light, float nx, float ny, float nz) {
      if (!this.surfaceOnly) {
         // Bake the light level (at least 10) into the colour and draw fullbright.
         int level = Math.max(Math.max(LightTexture.block(light), LightTexture.sky(light)), 10);
         // Example: block 0, sky 4 raises to level 10 and scales RGB by 0.25 + 0.75 * 10 / 15 =
         // 0.75; level 15 gives 1.0. Alpha is kept.
         color = ARGB.scaleRGB(color, 0.25F + 0.75F * level / 15.0F) | color & 0xFF000000;
         light = LightTexture.pack(15, 15);
      }
      builder.addVertex(x, y, z).setColor(color).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(nx, ny, nz);
   }

   private int tint(BlockState state, int x, int y, int z, int tintIndex) {
      // No tint source for this index means the quad is drawn white (-1).
      BlockTintSource source = BlockTintSource.get(state, tintIndex);
      if (source == null) {
         return -1;
      }

      try {
         // A loaded chunk gives the live world tint at the position.
         if (this.level != null && this.level.hasChunk(x >> 4, z >> 4)) {
            this.pos.set(x, y, z);
            return source.colorInWorld(state, this.level, this.pos);
         }

         // Chunk not loaded: use the tint stored in the persistent map.
         int stored;
         // Otherwise the persistent map supplies a stored tint, using the cached region when one
         // exists; -1 means none is stored.
         Surface surface = this.surface(x, z);
         if (surface != null) {
            stored = this.map.getBiomeTintAt(surface.region, this.level, state, x, y, z);
         } else {
            stored = this.map.getBiomeTintAt(this.level, state, x, y, z);
         }

         if (stored != -1) {
            return stored;
         }
         return source.color(state);
      } catch (RuntimeException e) {
         // Any runtime failure falls back to the source's position-free colour.
         return source.color(state);
      }
   }

   private int fluidColor(FluidModel model, BlockState state, int x, int y, int z) {
      return this.textured ? this.fluidTint(model, state, x, y, z) : this.flatColor(state);
   }

   /**
    * Same fallbacks as tint, but reads the world whenever a level exists, without checking that
    * the chunk is loaded.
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

   /** Flat colour of a block, multiplied by its tint at the position when the block is tinted. */
   private int tintedFlatColor(BlockState state, int x, int y, int z) {
      // Untinted states use the flat colour with its default tint.
      if (BlockTintSource.get(state, 0) == null) {
         return this.flatColor(state);
      }
      int tint = this.tint(state, x, y, z, 0);
      // The untinted base colour is multiplied by the position tint, forced opaque.
      return ARGB.multiply(this.cachedColor(this.baseColorCache, state, false), tint | 0xFF000000);
   }

   private int flatColor(BlockState state) {
      return this.cachedColor(this.colorCache, state, true);
   }

   /**
    * Looks a colour up per state, computing it on the first request through the colour manager,
    * converting from ABGR and storing the result.
    */
   private int cachedColor(Map<BlockState, Integer> cache, BlockState state, boolean defaultTint) {
      Integer cached = cache.get(state);
      if (cached != null) {
         return cached;
      }

      int color;
      try {
         // Every state is coloured at the same fixed position, so cached colours never depend on
         // where a block is.
         this.colorPos.setXYZ(0, 64, 0);
         ColorManager manager = VoxelConstants.getVoxelMapInstance().getColorManager();
         int stateId = BlockRepository.getStateId(state);
         color = ARGB.fromABGR(defaultTint ? manager.getBlockColorWithDefaultTint(this.colorPos, stateId) : manager.getBlockColor(this.colorPos, stateId, null));
      } catch (RuntimeException e) {
         // A fixed fallback colour; it is cached too, so a failing state is not retried.
         color = -8355712;
      }

      cache.put(state, color);
      return color;
   }

   private BlockState stateAt(int x, int y, int z) {
      Dense dense = this.blockDense(x >> 4, z >> 4);
      if (dense == null) {
         // Outside the block area, the solidity rules stand in for real block data.
         return this.solidOutside(x, y, z) ? SOLID : AIR;
      }

      // Heights outside the chunk's stored range read as air.
      return y >= dense.minY && y <= dense.maxY ? dense.state(x & 15, y, z & 15) : AIR;
   }

   /** Surface mode only: a position at or above the edge floor, outside the block area, with no known height. */
   private boolean unexplored(int x, int y, int z) {
      // Outside surface mode nothing is unexplored; below the edge floor a position counts as
      // solid instead.
      return this.surfaceOnly && y >= this.edgeFloorY && this.blockDense(x >> 4, z >> 4) == null && this.heightAt(x, z) == -32768;
   }

   /** Whether a position outside the block area counts as solid: below the edge floor, or in surface mode below the known height. */
   private boolean solidOutside(int x, int y, int z) {
      // Below the edge floor is always solid, in either mode.
      if (y < this.edgeFloorY) {
         return true;
      }

      if (!this.surfaceOnly) {
         return false;
      }

      // In surface mode a column counts as solid below its known height; unknown columns above the
      // floor are open.
      int height = this.heightAt(x, z);
      return height != -32768 && y < height;
   }

   private int heightAt(int x, int z) {
      Surface surface = this.surface(x, z);
      // x & 255 and z & 255 are the position inside the region.
      return surface != null ? surface.data.height(x & 255, z & 255) : this.map.getHeightAt(x, z);
   }

   /** Surface data of the region holding a block position, recording regions without data in {@link #missingRegions}. */
   private Surface surface(int x, int z) {
      // Same packed region key as missingRegions, using >> 8 so negative coordinates round down.
      long key = ((long)(x >> 8) << 32) | ((z >> 8) & 0xFFFFFFFFL);
      if (this.lastSurface == null || key != this.lastSurfaceKey) {
         this.lastSurfaceKey = key;
         // computeIfAbsent caches absent data as an empty Optional, so each region is looked up
         // and recorded at most once per tile.
         this.lastSurface = this.surfaces.computeIfAbsent(key, k -> {
            CachedRegion region = this.map.getLoadedRegion(x >> 8, z >> 8);
            if (region == null && !this.map.isRegionLoaded(x, z)) {
               this.missingRegions.add(k);
            }
            // Regions marked underground yield no surface data.
            CompressibleMapData.Surface data = region != null && !region.isUnderground() ? region.getMapData().surface() : null;
            return Optional.ofNullable(data == null ? null : new Surface(region, data));
         });
      }
      return this.lastSurface.orElse(null);
   }

   private Dense blockDense(int chunkX, int chunkZ) {
      // Chunks outside the block area never load, even when the store holds them.
      return chunkX >= this.blockMinX && chunkX <= this.blockMaxX && chunkZ >= this.blockMinZ && chunkZ <= this.blockMaxZ ? this.dense(chunkX, chunkZ) : null;
   }

   private int lightAt(int x, int y, int z) {
      // Positions outside the block data or its vertical range read as open sky.
      Dense chunk = this.blockDense(x >> 4, z >> 4);
      if (chunk == null || y < chunk.minY || y > chunk.maxY) {
         return OPEN_SKY;
      }

      int light = chunk.light(x & 15, y, z & 15);
      return LightTexture.pack(light & 15, light >> 4 & 15);
   }

   private Dense dense(int chunkX, int chunkZ) {
      // Grid-local coordinates; the grid is indexed gx * gridSize + gz.
      int gx = chunkX - this.gridMinX;
      int gz = chunkZ - this.gridMinZ;
      if (gx >= 0 && gz >= 0 && gx < this.gridSize && gz < this.gridSize) {
         int index = gx * this.gridSize + gz;
         // Loads at most once per grid slot, and caches null results too.
         if (!this.gridLoaded[index]) {
            this.gridLoaded[index] = true;
            this.grid[index] = this.load(chunkX, chunkZ);
         }
         return this.grid[index];
      }
      // Chunks outside the grid load fresh on every call; they are not cached or returned to the
      // pool.
      return this.load(chunkX, chunkZ);
   }

   private Dense load(int chunkX, int chunkZ) {
      // Needs both the chunk's runs and its region's palette; either missing gives null.
      ColumnChunk chunk = this.store.chunk(chunkX, chunkZ);
      ColumnRegion region = chunk == null ? null : this.store.region(chunkX >> 4, chunkZ >> 4, false);
      if (chunk == null || region == null) {
         return null;
      }

      // A pooled array of the same height is cleared and reused, otherwise a new one is made.
      Dense dense = Dense.reuse(SPARE.get(), chunk.minY(), chunk.maxY());
      for (int x = 0; x < 16; ++x) {
         for (int z = 0; z < 16; ++z) {
            for (ColumnRun run : chunk.runs(x, z)) {
               BlockState state = region.blockState(run.paletteIndex());
               // A run fills length cells downward from topY: topY 70 and length 3 set y = 70, 69,
               // 68. Cells no run covers stay null and read as air.
               for (int y = run.topY(); y > run.topY() - run.length(); --y) {
                  dense.set(x, y, z, state, (byte)run.light());
               }
            }
            // Computed per column once all its runs are written.
            dense.updateFirstLit(x, z);
         }
      }
      return dense;
   }

   /**
    * Region and its surface data; the region is kept for the stored-tint lookup.
    */
   private record Surface(CachedRegion region, CompressibleMapData.Surface data) {
   }

   /**
    * Full block states and light bytes for one chunk between minY and maxY, laid out y-major, then
    * z, then x.
    */
   private static final class Dense {
      // minY/maxY are mutable so reuse() can recycle an array of the same height.
      private int minY;
      /**
       * maxY is inclusive.
       */
      private int maxY;
      /**
       * Fixed at construction: reuse matches spares by this height, so the arrays never need
       * resizing.
       */
      private final int height;
      private final BlockState[] states;
      private final byte[] light;
      /** Lowest y per column with nonzero sky light, or maxY + 1 if none. */
      private final int[] firstLit = new int[256];

      private Dense(int minY, int maxY) {
         this.minY = minY;
         this.maxY = maxY;
         this.height = maxY - minY + 1;
         this.states = new BlockState[256 * this.height];
         this.light = new byte[256 * this.height];
      }

      /** Takes a cleared spare of the same height for the range, or allocates a new one. */
      private static Dense reuse(ArrayDeque<Dense> spare, int minY, int maxY) {
         // Removing while iterating is allowed here only because the method returns right away.
         for (Dense dense : spare) {
            if (dense.height == maxY - minY + 1) {
               spare.remove(dense);
               dense.minY = minY;
               dense.maxY = maxY;
               Arrays.fill(dense.states, null);
               Arrays.fill(dense.light, (byte)0);
               return dense;
            }
         }
         return new Dense(minY, maxY);
      }

      private int index(int x, int y, int z) {
         // Example: minY -64, y -63, z 2, x 3 gives ((1 * 16) + 2) * 16 + 3 = 291.
         return ((y - this.minY) * 16 + z) * 16 + x;
      }

      private void set(int x, int y, int z, BlockState state, byte light) {
         // Writes outside the vertical range are dropped.
         if (y < this.minY || y > this.maxY) {
            return;
         }
         int index = this.index(x, y, z);
         this.states[index] = state;
         this.light[index] = light;
      }

      /** Raises a cell's sky light to at least the given level, keeping block light. */
      private void raiseSky(int x, int y, int z, int sky) {
         int index = this.index(x, y, z);
         // Compares and replaces only the high nibble; block light in the low nibble is kept.
         if (((this.light[index] >> 4) & 15) < sky) {
            this.light[index] = (byte) ((sky << 4) | (this.light[index] & 15));
         }
      }

      private void updateFirstLit(int x, int z) {
         // Scans upward from minY; a column with no sky light ends at maxY + 1.
         int y = this.minY;
         while (y <= this.maxY && (this.light(x, y, z) >> 4 & 15) == 0) {
            ++y;
         }
         this.firstLit[z * 16 + x] = y;
      }

      private BlockState state(int x, int y, int z) {
         // Null slots read as air.
         BlockState state = this.states[this.index(x, y, z)];
         return state == null ? AIR : state;
      }

      private int light(int x, int y, int z) {
         // Masked to 0..255 so the sky nibble reads correctly with >> 4.
         return this.light[this.index(x, y, z)] & 255;
      }
   }

   /** Minimal block getter holding one block and one neighbour for {@link Block#shouldRenderFace} queries. */
   private static final class FaceGetter implements BlockGetter {
      /**
       * Reused for every query; not safe to share across threads.
       */
      private BlockState state = Blocks.AIR.defaultBlockState();
      private BlockState neighbor = Blocks.AIR.defaultBlockState();
      private BlockPos neighborPos = BlockPos.ZERO;

      /**
       * Places the block at the origin and the neighbour one step in the given direction; every
       * other position reads as air.
       */
      private boolean shouldRenderFace(BlockState state, BlockState neighbor, Direction direction) {
         this.state = state;
         this.neighbor = neighbor;
         // Must be set before the query, because getBlockState compares against it.
         this.neighborPos = BlockPos.ZERO.relative(direction);
         return Block.shouldRenderFace(state, this, BlockPos.ZERO, direction, this.neighborPos);
      }

      @Override
      public BlockEntity getBlockEntity(BlockPos pos) {
         return null;
      }

      @Override
      public BlockState getBlockState(BlockPos pos) {
         // Answers only the two positions set by shouldRenderFace.
         if (pos.equals(BlockPos.ZERO)) {
            return this.state;
         }
         return pos.equals(this.neighborPos) ? this.neighbor : Blocks.AIR.defaultBlockState();
      }

      @Override
      public FluidState getFluidState(BlockPos pos) {
         return this.getBlockState(pos).getFluidState();
      }

      @Override
      public int getHeight() {
         // Fixed world bounds: a height of 384 from a minimum of -64.
         return 384;
      }

      @Override
      public int getMinBuildHeight() {
         return -64;
      }
   }
}
