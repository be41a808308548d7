package com.zalmeren.voxelmap.persistent;

import com.zalmeren.voxelmap.VoxelConstants;
import com.zalmeren.voxelmap.util.MutableBlockPos;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.ARGB;

/** The world map's data, owned by the mod instance. */
public class PersistentMap {
    private final ColumnStore columnStore = new ColumnStore();
    /** Surface regions in memory, keyed by x in the high and z in the low 32 bits. */
    private final Map<Long, CachedRegion> cachedRegions = new ConcurrentHashMap<>();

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
            ThreadManager.saveExecutorService.submit(this.columnStore::saveAll).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            VoxelConstants.getLogger().warn("Could not save the map", e.getCause());
        }
    }

    private static long regionKey(int regionX, int regionZ) {
        return (long) regionX << 32 | regionZ & 0xFFFFFFFFL;
    }

    /** The folder of the current world's surface regions (x,z.zip), LOD tiles and 3D store. */
    public File getCacheDir() {
        String world = VoxelConstants.getVoxelMapInstance().getWaypointManager().getCurrentWorldName();
        return new File(VoxelConstants.getMinecraft().gameDirectory, "voxelmap/cache/" + (world == null ? "world" : world));
    }

    /** The surface region in memory at these region coordinates, or null. */
    public CachedRegion getLoadedRegion(int regionX, int regionZ) {
        return this.cachedRegions.get(regionKey(regionX, regionZ));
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
