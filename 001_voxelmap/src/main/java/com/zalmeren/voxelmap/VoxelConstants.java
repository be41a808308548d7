package com.zalmeren.voxelmap;

import com.zalmeren.voxelmap.persistent.ColumnStore;
import com.zalmeren.voxelmap.persistent.GuiPersistentMap;
import com.zalmeren.voxelmap.persistent.PathTrail;
import com.zalmeren.voxelmap.persistent.columns.ColumnChunk;
import com.zalmeren.voxelmap.persistent.columns.ColumnRegion;
import com.zalmeren.voxelmap.persistent.columns.LevelChunkColumnSource;
import com.zalmeren.voxelmap.util.GameVariableAccessShim;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.chunk.LevelChunk;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** The mod's shared handles: its logger, the client, and the mod instance the entry creates. */
public final class VoxelConstants {
    private static final Logger LOGGER = LogManager.getLogger("VoxelMap");
    private static VoxelMap voxelmapInstance;
    /** Loaded chunks are offered to the column store again this often, for changes and capture modes 2 and 3. */
    private static final int RECAPTURE_TICKS = 1200;
    private static ClientLevel tickLevel;
    private static int worldTicks;
    /** The loaded chunks offered to the column store since the world or the last recapture began. */
    private static final Set<LevelChunk> offered = Collections.newSetFromMap(new WeakHashMap<>());

    private VoxelConstants() {
    }

    public static Logger getLogger() {
        return LOGGER;
    }

    public static Minecraft getMinecraft() {
        return Minecraft.getInstance();
    }

    public static VoxelMap getVoxelMapInstance() {
        return voxelmapInstance;
    }

    static void setVoxelMapInstance(VoxelMap instance) {
        voxelmapInstance = instance;
    }

    /** Draws the HUD minimap; called each frame after the boss bars. */
    public static void renderOverlay(GuiGraphicsExtractor graphics) {
        voxelmapInstance.getMinimap().render(graphics);
    }

    /** The scoreboard sidebar's bottom, moved out of the minimap's way; height is its entries' height. */
    public static int moveScoreboard(int bottom, int height) {
        return voxelmapInstance.getMinimap().moveScoreboard(bottom, height);
    }

    /**
     * Runs at the end of each client tick (APIMixinMinecraftClient): on a world change the column
     * store writes the old world out and starts on the new one; then the player's visit and trail
     * are recorded, loaded chunks within view are offered for capture, and the store saves and
     * evicts on its own schedule.
     */
    public static void clientTick() {
        Minecraft minecraft = getMinecraft();
        ClientLevel level = minecraft.level;
        ColumnStore store = voxelmapInstance.getPersistentMap().getColumnStore();
        if (level != tickLevel) {
            tickLevel = level;
            worldTicks = 0;
            offered.clear();
            store.newWorld(level);
            voxelmapInstance.getPersistentMap().newWorld(level);
            logStoredColumn(store, level);
        }
        if (level == null || minecraft.player == null) {
            return;
        }
        while (voxelmapInstance.getMapOptions().keyBindFullscreen.consumeClick()) {
            minecraft.setScreen(new GuiPersistentMap(null));
        }
        int x = GameVariableAccessShim.xCoord();
        int z = GameVariableAccessShim.zCoord();
        store.recordVisit(x, z);
        PathTrail.record(level, GameVariableAccessShim.xCoordDouble(), GameVariableAccessShim.yCoordDouble(), GameVariableAccessShim.zCoordDouble());
        if (worldTicks++ % RECAPTURE_TICKS == 0) {
            offered.clear();
        }
        MapSettingsManager options = voxelmapInstance.getMapOptions();
        if (store.captureEnabled(options)) {
            int radius = minecraft.options.getEffectiveRenderDistance();
            for (int chunkX = (x >> 4) - radius; chunkX <= (x >> 4) + radius; chunkX++) {
                for (int chunkZ = (z >> 4) - radius; chunkZ <= (z >> 4) + radius; chunkZ++) {
                    LevelChunk chunk = level.getChunkSource().getChunkNow(chunkX, chunkZ);
                    if (chunk != null && offered.add(chunk)) {
                        store.capture(chunk, options);
                    }
                }
            }
        }
        store.tick();
        voxelmapInstance.getPersistentMap().tick(level, x, z);
    }

    /** Logs the top block of the stored column under the player, read from disk, beside the block the world holds there. */
    private static void logStoredColumn(ColumnStore store, ClientLevel level) {
        if (level == null || getMinecraft().player == null) {
            return;
        }
        int x = GameVariableAccessShim.xCoord();
        int z = GameVariableAccessShim.zCoord();
        ColumnRegion region = store.region(x >> 8, z >> 8, false);
        ColumnChunk column = region == null ? null : region.getChunk(x >> 4, z >> 4);
        int y = column == null ? ColumnChunk.NONE : column.topNonAir(x & 15, z & 15);
        if (y != ColumnChunk.NONE) {
            LOGGER.info("3D column at {},{} read from disk: {} at y {}; the world holds {}", x, z,
                    LevelChunkColumnSource.stateName(region.blockState(column.stateAt(x & 15, y, z & 15))), y,
                    LevelChunkColumnSource.stateName(level.getBlockState(new BlockPos(x, y, z))));
        }
    }
}
