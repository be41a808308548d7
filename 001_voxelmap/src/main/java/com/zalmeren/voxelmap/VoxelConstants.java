package com.zalmeren.voxelmap;

import com.zalmeren.voxelmap.map3d.Map3DAutotest;
import com.zalmeren.voxelmap.map3d.ObliqueMapView;
import com.zalmeren.voxelmap.multiloader.MultiLoaderManager;
import com.zalmeren.voxelmap.overlay.OverlayManager;
import com.zalmeren.voxelmap.persistent.ColumnStore;
import com.zalmeren.voxelmap.persistent.GuiPersistentMap;
import com.zalmeren.voxelmap.persistent.LoadedChunkSweep;
import com.zalmeren.voxelmap.persistent.PathTrail;
import com.zalmeren.voxelmap.persistent.columns.ColumnChunk;
import com.zalmeren.voxelmap.persistent.columns.ColumnRegion;
import com.zalmeren.voxelmap.persistent.columns.LevelChunkColumnSource;
import com.zalmeren.voxelmap.textures.Sprite;
import com.zalmeren.voxelmap.textures.TextureAtlas;
import com.zalmeren.voxelmap.util.GameVariableAccessShim;
import com.zalmeren.voxelmap.util.RenderUtils;
import com.zalmeren.voxelmap.util.Waypoint;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;

/** The mod's shared handles: its logger, the client, and the mod instance the entry creates. */
public final class VoxelConstants {
    private static final Logger LOGGER = LogManager.getLogger("VoxelMap");
    private static VoxelMap voxelmapInstance;
    private static ClientLevel tickLevel;
    private static String tickWorldName;
    /** Loaded chunks are offered to the column store again every 1200 ticks, for changes and capture modes 2 and 3. */
    private static final LoadedChunkSweep captureSweep = new LoadedChunkSweep(1200);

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
     * Draws the waypoints in the world, after the level (MixinWorldRenderer): over each waypoint of
     * this world and dimension a beam of its colour from its block to the top of the world, and
     * its icon a block above the block, both turned to face the camera. Positions are taken from
     * the camera and moved through the level's pose, into the main render target.
     */
    public static void onRenderWaypoints(Matrix4fStack matrixStack, Camera camera, float partialTick) {
        List<Waypoint> shown = voxelmapInstance.getWaypointManager().getWaypoints().stream().filter(Waypoint::isActive).toList();
        if (shown.isEmpty()) {
            return;
        }
        TextureAtlas atlas = voxelmapInstance.getWaypointManager().getTextureAtlas();
        Vec3 eye = camera.getPosition();
        ByteBuffer vertices = ByteBuffer.allocateDirect(shown.size() * 8 * 24).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer indices = ByteBuffer.allocateDirect(shown.size() * 12 * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (Waypoint waypoint : shown) {
            float x = (float) (waypoint.getX() + 0.5 - eye.x);
            float y = (float) (waypoint.getY() - eye.y);
            float z = (float) (waypoint.getZ() + 0.5 - eye.z);
            int color = 0xFF000000 | (int) (waypoint.red * 255) << 16 | (int) (waypoint.green * 255) << 8 | (int) (waypoint.blue * 255);
            Sprite icon = atlas.getAtlasSprite("voxelmap:images/waypoints/waypoint" + waypoint.imageSuffix + ".png");
            float u = (icon.getMinU() + icon.getMaxU()) / 2.0F;
            float v = (icon.getMinV() + icon.getMaxV()) / 2.0F;
            // The beam is drawn from the icon's middle texel, so only its colour shows.
            facingQuad(vertices, indices, matrixStack, x, y, z, 0.2F, getMinecraft().level.getMaxY() + 1 - waypoint.getY(), u, v, u, v, color);
            facingQuad(vertices, indices, matrixStack, x, y + 1.0F, z, 0.5F, 1.0F, icon.getMinU(), icon.getMinV(), icon.getMaxU(), icon.getMaxV(), color);
        }
        GpuDevice device = RenderSystem.getDevice();
        try (GpuBuffer vertexBuffer = device.createBuffer(() -> "voxelmap_waypoints_vbo", GpuBuffer.USAGE_VERTEX, vertices.flip());
             GpuBuffer indexBuffer = device.createBuffer(() -> "voxelmap_waypoints_ibo", GpuBuffer.USAGE_INDEX, indices.flip());
             RenderPass pass = device.createCommandEncoder().createRenderPass(() -> "voxelmap_waypoints",
                     getMinecraft().getMainRenderTarget().getColorTextureView(), OptionalInt.empty())) {
            pass.setPipeline(RenderUtils.BEAM_PIPELINE);
            RenderSystem.bindDefaultUniforms(pass);
            pass.bindTexture("Sampler0", atlas.getTextureView(), RenderUtils.linearSampler);
            pass.setVertexBuffer(0, vertexBuffer);
            pass.setIndexBuffer(indexBuffer, VertexFormat.IndexType.SHORT);
            pass.drawIndexed(0, 0, shown.size() * 12, 1);
        }
    }

    /**
     * A quad standing on (x, y, z), halfWidth to either side across the line of sight and height
     * tall, its corners moved through the pose: four vertices and their two triangles.
     */
    private static void facingQuad(ByteBuffer vertices, ByteBuffer indices, Matrix4f pose, float x, float y, float z, float halfWidth,
                                   float height, float u0, float v0, float u1, float v1, int color) {
        float distance = (float) Math.sqrt(x * x + z * z);
        float acrossX = distance == 0.0F ? halfWidth : -z / distance * halfWidth;
        float acrossZ = distance == 0.0F ? 0.0F : x / distance * halfWidth;
        short first = (short) (vertices.position() / 24);
        float[][] corners = {{x - acrossX, y, z - acrossZ, u0, v1}, {x - acrossX, y + height, z - acrossZ, u0, v0},
                {x + acrossX, y + height, z + acrossZ, u1, v0}, {x + acrossX, y, z + acrossZ, u1, v1}};
        for (float[] corner : corners) {
            Vector3f at = pose.transformPosition(corner[0], corner[1], corner[2], new Vector3f());
            vertices.putFloat(at.x).putFloat(at.y).putFloat(at.z).putFloat(corner[3]).putFloat(corner[4]);
            vertices.put((byte) (color >> 16)).put((byte) (color >> 8)).put((byte) color).put((byte) (color >>> 24));
        }
        for (int corner : new int[] {0, 1, 2, 2, 3, 0}) {
            indices.putShort((short) (first + corner));
        }
    }

    /**
     * The client joined a server (a new connection, not a dimension change): the world has no name
     * until the server sends its id, this server's waypoints are read, the last server's overlays
     * are dropped and its permissions (radar, radar players, 3D map) are allowed again until this
     * server sends its own, and the server is sent a world id packet (empty) to ask for the world's.
     */
    public static void joinServer() {
        voxelmapInstance.getWaypointManager().joinServer();
        OverlayManager.clear();
        voxelmapInstance.getMapOptions().map3dAllowed = true;
        voxelmapInstance.getRadarOptions().radarAllowed = true;
        voxelmapInstance.getRadarOptions().radarPlayersAllowed = true;
        MultiLoaderManager.getPacketBridge().sendWorldIDPacket("");
    }

    /**
     * Runs at the end of each client tick (APIMixinMinecraftClient): on a change of level or of the
     * world's id the column store and the surface map write the old world out and start on the new
     * one in its folder, and the waypoints shown are chosen again; then the player's visit and trail
     * are recorded, loaded chunks within view are offered for capture, and the store saves and
     * evicts on its own schedule.
     */
    public static void clientTick() {
        Minecraft minecraft = getMinecraft();
        ClientLevel level = minecraft.level;
        ColumnStore store = voxelmapInstance.getPersistentMap().getColumnStore();
        String worldName = voxelmapInstance.getWaypointManager().getCurrentWorldName();
        if (level != tickLevel || !Objects.equals(worldName, tickWorldName)) {
            tickLevel = level;
            tickWorldName = worldName;
            voxelmapInstance.getWaypointManager().placeWaypoints(level);
            captureSweep.reset();
            store.newWorld(level);
            voxelmapInstance.getPersistentMap().newWorld(level);
            // The 3D map's tiles were meshed from the old world's columns.
            ObliqueMapView.clearCache();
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
        MapSettingsManager options = voxelmapInstance.getMapOptions();
        captureSweep.tick(level, x, z, store.captureEnabled(options) ? chunk -> store.capture(chunk, options) : null);
        store.tick();
        voxelmapInstance.getPersistentMap().tick(level, x, z);
        if (Map3DAutotest.ENABLED) {
            Map3DAutotest.tick();
        }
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
