package com.zalmeren.voxelmap.persistent;

import com.zalmeren.voxelmap.VoxelConstants;
import com.zalmeren.voxelmap.util.BlockRepository;
import com.zalmeren.voxelmap.util.MutableBlockPos;
import com.zalmeren.voxelmap.util.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.ARGB;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/** The world map's data, owned by the mod instance. */
public class PersistentMap {
    private final ColumnStore columnStore = new ColumnStore();
    /** Surface regions in memory, keyed by x in the high and z in the low 32 bits. */
    private final Map<Long, CachedRegion> cachedRegions = new ConcurrentHashMap<>();
    private static final long REGION_SAVE_INTERVAL = 30_000L;
    /** The level the surface regions belong to, and their folder, fixed once asked for until {@link #newWorld}. */
    private volatile ClientLevel surfaceLevel;
    private volatile File surfaceDir;
    private long lastRegionSave = System.currentTimeMillis();
    /** Chunks are read again 200 ticks apart, as they change. */
    private final LoadedChunkSweep surfaceSweep = new LoadedChunkSweep(200);

    public ColumnStore getColumnStore() {
        return this.columnStore;
    }

    /** When the chunk's stored columns last changed, 0 if never. */
    public long getChunkChangedAt(int chunkX, int chunkZ) {
        return this.columnStore.changedAt(chunkX, chunkZ);
    }

    /** Whether the subworld is still undecided. The server names it (world id payload) or there is none. */
    public boolean subworldPending() {
        return false;
    }

    /** Writes everything out once the captures and saves queued before are done; for when the client stops. */
    public void saveAll() {
        try {
            ThreadManager.saveExecutorService.submit(() -> {
                this.columnStore.saveAll();
                this.saveRegions(this.surfaceDir);
            }).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            VoxelConstants.getLogger().warn("Could not save the map", e.getCause());
        }
    }

    /** A surface region's file in the world's cache folder. */
    static File regionFile(File directory, int regionX, int regionZ) {
        return new File(directory, regionX + "," + regionZ + ".zip");
    }

    private static long regionKey(int regionX, int regionZ) {
        return (long) regionX << 32 | regionZ & 0xFFFFFFFFL;
    }

    /** The folder of the current world's surface regions (x,z.zip) and LOD tiles, beside its 3d folder. */
    public File getCacheDir() {
        File directory = this.surfaceDir;
        ClientLevel level = this.surfaceLevel;
        if (directory == null && level != null && !this.subworldPending()) {
            String subworldDescriptor = VoxelConstants.getVoxelMapInstance().getWaypointManager().getCurrentSubworldDescriptor(false);
            String subworld = subworldDescriptor != null && !subworldDescriptor.isEmpty() ? TextUtils.scrubNameFile(subworldDescriptor) + "/" : "";
            String dimension = TextUtils.scrubNameFile(VoxelConstants.getVoxelMapInstance().getDimensionManager().getDimensionContainerByWorld(level).getStorageName());
            directory = VoxelConstants.getVoxelMapInstance().getDataStore().getWorldCacheDir(subworld + dimension);
            this.surfaceDir = directory;
        }
        return directory;
    }

    /** A world switch (a new level or world id): the regions held are written out to their folder and dropped. */
    public void newWorld(ClientLevel level) {
        this.surfaceSweep.reset();
        File oldDirectory = this.surfaceDir;
        this.surfaceLevel = level;
        this.surfaceDir = null;
        // Captures queued before run first and find their level gone; captures of the new level run after.
        this.submitSave(oldDirectory, () -> {
            this.saveRegions(oldDirectory);
            this.cachedRegions.clear();
        });
    }

    /**
     * Reads the surface of the chunks loaded around x, z that it hasn't read lately, and writes
     * the changed regions now and then.
     */
    public void tick(ClientLevel level, int x, int z) {
        this.surfaceSweep.tick(level, x, z, this::processChunk);
        if (System.currentTimeMillis() - this.lastRegionSave > REGION_SAVE_INTERVAL) {
            this.lastRegionSave = System.currentTimeMillis();
            File directory = this.surfaceDir;
            this.submitSave(directory, () -> this.saveRegions(directory));
        }
    }

    /** Queues a save of the regions in {@code directory}, registered for the folder, so a reader's awaitSave of a region waits for it. */
    private void submitSave(File directory, Runnable save) {
        if (directory != null) {
            ThreadManager.submitSave(directory.toPath(), save);
        } else {
            ThreadManager.saveExecutorService.execute(save);
        }
    }

    /**
     * Reads a chunk's surface into its region: for each column the top block (under a ceiling,
     * the first block below the roof's underside) and the light above it. Runs on the save
     * thread, so it keeps order with the region's saves.
     */
    public void processChunk(LevelChunk chunk) {
        ClientLevel level = this.surfaceLevel;
        ThreadManager.saveExecutorService.execute(() -> {
            if (level == null || level != this.surfaceLevel || chunk.isEmpty()) {
                return;
            }
            int chunkX = chunk.getPos().x();
            int chunkZ = chunk.getPos().z();
            CachedRegion region = this.region(level, chunkX >> 4, chunkZ >> 4);
            if (region == null) {
                return;
            }
            boolean ceiling = level.dimensionType().hasCeiling();
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    int blockX = chunk.getPos().getMinBlockX() + x;
                    int blockZ = chunk.getPos().getMinBlockZ() + z;
                    int y = level.getMaxY();
                    if (ceiling) {
                        while (y >= level.getMinY() && !chunk.getBlockState(pos.set(blockX, y, blockZ)).isAir()) {
                            y--;
                        }
                    }
                    BlockState state = null;
                    for (; y >= level.getMinY(); y--) {
                        state = chunk.getBlockState(pos.set(blockX, y, blockZ));
                        if (!state.isAir()) {
                            break;
                        }
                    }
                    if (y < level.getMinY()) {
                        continue;
                    }
                    pos.set(blockX, y + 1, blockZ);
                    int light = level.getBrightness(LightLayer.SKY, pos) << 4 | level.getBrightness(LightLayer.BLOCK, pos);
                    region.getMapData().setData(blockX & 255, blockZ & 255, y, BlockRepository.getStateId(state), light);
                }
            }
            region.modified = System.currentTimeMillis();
            region.dirty = true;
        });
    }

    /** The region in memory, first read from its file if it has one. */
    private CachedRegion region(ClientLevel level, int regionX, int regionZ) {
        CachedRegion region = this.cachedRegions.get(regionKey(regionX, regionZ));
        if (region == null) {
            File directory = this.getCacheDir();
            if (directory == null) {
                return null;
            }
            region = new CachedRegion(level, regionX, regionZ, level.dimensionType().hasCeiling());
            File file = regionFile(directory, regionX, regionZ);
            if (file.isFile()) {
                try {
                    CachedRegion.readCachedData(file, level, region.getMapData());
                } catch (IOException | RuntimeException e) {
                    VoxelConstants.getLogger().warn("Could not read map region " + file, e);
                }
            }
            this.cachedRegions.put(regionKey(regionX, regionZ), region);
        }
        return region;
    }

    /** Writes the changed regions; on the save thread. */
    private void saveRegions(File directory) {
        for (CachedRegion region : this.cachedRegions.values()) {
            if (region.dirty && directory != null) {
                try {
                    directory.mkdirs();
                    region.write(regionFile(directory, region.x, region.z));
                } catch (IOException e) {
                    region.dirty = true;
                    VoxelConstants.getLogger().warn("Could not save map region " + region.x + "," + region.z, e);
                }
            }
        }
    }

    /** The surface region in memory at these region coordinates, or null. */
    public CachedRegion getLoadedRegion(int regionX, int regionZ) {
        return this.cachedRegions.get(regionKey(regionX, regionZ));
    }

    /**
     * Whether the surface of the region holding block x, z is known: in memory, or with no file to
     * read it from. A region on disk but not in memory is not loaded; {@link #requestRegion} reads it.
     */
    public boolean isRegionLoaded(int x, int z) {
        if (this.getLoadedRegion(x >> 8, z >> 8) != null) {
            return true;
        }
        File directory = this.getCacheDir();
        return directory == null || !regionFile(directory, x >> 8, z >> 8).isFile();
    }

    /** Reads a region's surface from its file into memory, on the save thread, if it has a file. */
    public void requestRegion(int regionX, int regionZ) {
        ClientLevel level = this.surfaceLevel;
        File directory = this.getCacheDir();
        if (level == null || directory == null || this.getLoadedRegion(regionX, regionZ) != null
                || !regionFile(directory, regionX, regionZ).isFile()) {
            return;
        }
        ThreadManager.saveExecutorService.execute(() -> {
            if (level == this.surfaceLevel) {
                this.region(level, regionX, regionZ);
            }
        });
    }

    /** The surface data of the loaded region holding block x, z, or null. */
    private CompressibleMapData.Surface loadedSurface(int x, int z) {
        CachedRegion region = this.getLoadedRegion(x >> 8, z >> 8);
        return region == null ? null : region.getMapData().surface();
    }

    /** The surface y (one above the top block) at block x, z, or {@link CompressibleMapData#NO_DATA} where it isn't known. */
    public int getHeightAt(int x, int z) {
        CompressibleMapData.Surface surface = this.loadedSurface(x, z);
        return surface == null ? CompressibleMapData.NO_DATA : surface.height(x & 255, z & 255);
    }

    /** The top block at x, z, or null where it isn't known. */
    public BlockState getSurfaceStateAt(int x, int z) {
        CompressibleMapData.Surface surface = this.loadedSurface(x, z);
        return surface == null ? null : surface.state(x & 255, z & 255);
    }

    /** The light above the top block at x, z (sky << 4 | block); 0 where it isn't known. */
    public int getSurfaceLightAt(int x, int z) {
        CompressibleMapData.Surface surface = this.loadedSurface(x, z);
        return surface == null ? 0 : surface.light(x & 255, z & 255);
    }

    /** The biome of the column at x, z, or null where it isn't known. */
    public Biome getSurfaceBiomeAt(int x, int z) {
        CompressibleMapData.Surface surface = this.loadedSurface(x, z);
        return surface == null ? null : surface.biome(x & 255, z & 255);
    }

    /**
     * The colour the column at x, z is painted in on the world map ({@code shaded}: with its relief
     * and light, as the region view draws it; else its block's colour), or 0 where it isn't known.
     */
    public int getCachedColor(ClientLevel level, int x, int z, boolean shaded) {
        CachedRegion region = this.getLoadedRegion(x >> 8, z >> 8);
        CompressibleMapData data = region == null ? null : region.getMapData();
        if (data == null || data.getHeight(x & 255, z & 255) == CompressibleMapData.NO_DATA) {
            return 0;
        }
        MutableBlockPos blockPos = new MutableBlockPos(x, data.getHeight(x & 255, z & 255), z);
        if (!shaded) {
            return ARGB.fromABGR(VoxelConstants.getVoxelMapInstance().getColorManager()
                    .getBlockColorWithDefaultTint(blockPos, data.getBlockstateId(x & 255, z & 255)));
        }
        return this.getPixelColor(data, level, blockPos, new MutableBlockPos(0, 0, 0), region.isUnderground(), 8,
                x & ~255, z & ~255, x & 255, z & 255);
    }

    /** The tint a state's colour provider gives it in the column's biome at x, y, z of the region's level; -1 when untinted. */
    public int getBiomeTintAt(CachedRegion region, ClientLevel level, BlockState state, int x, int y, int z) {
        return this.getBiomeTintAt(region.getMapData().world, state, x, y, z);
    }

    /** The tint a state's colour provider gives it in the biome at x, y, z of the level; -1 when untinted or without a level. */
    public int getBiomeTintAt(ClientLevel level, BlockState state, int x, int y, int z) {
        BlockTintSource tint = Minecraft.getInstance().getBlockColors().getTintSource(state, 0);
        return tint == null || level == null ? -1 : tint.colorInWorld(state, level, new BlockPos(x, y, z));
    }

    /**
     * The lightmap the 3D map lights its faces with: 256 colours (0xAABBGGRR), block light along
     * (i & 15) and sky light along (i >> 4), each as bright as the brighter of the two.
     */
    public int[] getLightmapColors() {
        int[] colors = new int[256];
        for (int i = 0; i < 256; i++) {
            int value = Math.round(255 * (0.1F + 0.9F * Math.max(i & 15, i >> 4) / 15.0F));
            colors[i] = 0xFF000000 | value << 16 | value << 8 | value;
        }
        return colors;
    }

    /**
     * The colour a column of a region is painted in, or 0 (transparent) when it was never seen:
     * its top block's colour, lighter where it stands above the column to its north and darker
     * where below, and dimmed by its light. Underground only block light counts; no column is
     * drawn darker than {@code minLight}.
     *
     * @param startX the region's first block x; {@code imageX} counts from it (startZ and imageY alike)
     */
    public int getPixelColor(CompressibleMapData data, ClientLevel world, MutableBlockPos blockPos, MutableBlockPos loopBlockPos,
                             boolean underground, int minLight, int startX, int startZ, int imageX, int imageY) {
        int height = data.getHeight(imageX, imageY);
        if (height == CompressibleMapData.NO_DATA) {
            return 0;
        }
        blockPos.setXYZ(startX + imageX, height, startZ + imageY);
        int color = ARGB.fromABGR(VoxelConstants.getVoxelMapInstance().getColorManager()
                .getBlockColorWithDefaultTint(blockPos, data.getBlockstateId(imageX, imageY)));
        // The column to the north; on the region's top row the column itself, which gives no relief.
        int north = imageY > 0 ? data.getHeight(imageX, imageY - 1) : height;
        loopBlockPos.setXYZ(blockPos.x, north == CompressibleMapData.NO_DATA ? height : north, blockPos.z - 1);
        float relief = Math.clamp(1.0F + (height - loopBlockPos.y) * 0.08F, 0.7F, 1.3F);
        int light = data.getLight(imageX, imageY);
        int lit = Math.max(minLight, underground ? light & 15 : Math.max(light >> 4, light & 15));
        return ARGB.scaleRGB(color, relief * (0.3F + 0.7F * lit / 15.0F)) | 0xFF000000;
    }

    /**
     * A texel of the zoomed-out map: the column's colour as {@link #getPixelColor} paints it, lit
     * as the cave view lights it when {@code caveLighting}, else at full light.
     */
    public int getLodPixelColor(CompressibleMapData data, ClientLevel world, MutableBlockPos blockPos, MutableBlockPos loopBlockPos,
                                boolean underground, int startX, int startZ, int imageX, int imageY, boolean caveLighting) {
        return this.getPixelColor(data, world, blockPos, loopBlockPos, underground, caveLighting ? 8 : 15, startX, startZ, imageX, imageY);
    }
}
