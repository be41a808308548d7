package com.zalmeren.voxelmap;

import com.zalmeren.voxelmap.rendering.SubmitPass;
import com.zalmeren.voxelmap.util.MutableNativeImageBackedTexture;
import com.zalmeren.voxelmap.util.RenderHelper;
import com.zalmeren.voxelmap.util.RenderUtils;
import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * The HUD minimap in the top right corner. Each frame it works out the map's state around the
 * player (MinimapRenderer.MinimapLogicOutput), repaints the map image when the player has moved
 * to another block, lets MinimapRenderer draw the map into its target, adds the server's overlays
 * and then puts the target on the HUD.
 *
 * <p>The map is 64 units across in a target of 128, which leaves room for the coordinates under
 * it. Its image is 64 pixels across, each the colour of the top block of the column at its
 * middle, {@code zoomScale} blocks apart, centred on the block the player stood in when it was
 * painted.
 */
public class Minimap {
    private static final int TARGET_SIZE = 128;
    private static final int MAP_SIZE = 64;
    private static final int IMAGE_SIZE = 64;
    /** Gap between the map and the screen's edges. */
    private static final int MARGIN = 4;
    /** Height under the map taken by the coordinates. */
    private static final int COORDS_HEIGHT = 13;
    private static final float[] ZOOM_SCALES = {0.5F, 1.0F, 2.0F, 4.0F, 8.0F};
    /** Frames after which the image is painted again though the player stayed, for chunks that loaded since. */
    private static final int REPAINT_FRAMES = 20;
    /** The map image's texture id. */
    public static final Identifier MAP_IMAGE = Identifier.fromNamespaceAndPath("voxelmap", "minimap");

    private final MinimapRenderer renderer = new MinimapRenderer();
    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    private MutableNativeImageBackedTexture mapImage;
    private AbstractTexture arrow;
    private AbstractTexture squareFrame;
    private AbstractTexture roundFrame;
    private AbstractTexture squareStencil;
    private AbstractTexture roundStencil;
    private ClientLevel imageLevel;
    private int lastImageX;
    private int lastImageZ;
    private float imageZoom;
    private int framesSincePaint;

    /** Draws the minimap for this frame; nothing without a level and player. */
    public void render(GuiGraphicsExtractor graphics) {
        Minecraft minecraft = VoxelConstants.getMinecraft();
        Player player = minecraft.player;
        ClientLevel level = minecraft.level;
        if (player == null || level == null) {
            return;
        }
        if (this.mapImage == null) {
            this.loadResources();
        }
        VoxelMap voxelMap = VoxelConstants.getVoxelMapInstance();
        MapSettingsManager options = voxelMap.getMapOptions();
        float zoomScale = ZOOM_SCALES[Math.floorMod(options.zoom, ZOOM_SCALES.length)];
        // A turning square map shows its corners, half a diagonal from the middle, so it is drawn
        // that much larger.
        float zoomScaleAdjusted = options.squareMap && options.rotates ? zoomScale / (float) Math.sqrt(2.0) : zoomScale;
        double playerX = player.getX();
        double playerZ = player.getZ();
        // Facing north is 0 degrees, east 90.
        float direction = ((player.getYRot() + 180.0F) % 360.0F + 360.0F) % 360.0F;
        float northRotate = 0.0F;
        float rotation = options.rotates ? -direction : northRotate;
        this.paintImage(voxelMap.getColorManager(), level, (int) Math.floor(playerX), (int) Math.floor(playerZ), zoomScale);

        Radar radar = voxelMap.getRadar() != null ? voxelMap.getFullRadar() : null;
        WaypointManager waypoints = voxelMap.getWaypointManager();
        MinimapRenderer.MinimapLogicOutput logic = new MinimapRenderer.MinimapLogicOutput(TARGET_SIZE, MAP_SIZE, true, zoomScale,
                zoomScaleAdjusted, (float) Math.toRadians(rotation), playerX, playerZ, this.lastImageX, this.lastImageZ, this.mapImage,
                (options.squareMap ? this.squareStencil : this.roundStencil).getTextureView(), waypoints.getWaypoints(), null,
                waypoints.getTextureAtlas(), -1.0, (float) RenderUtils.minimapFbo.width() / TARGET_SIZE, options.squareMap, options.rotates,
                northRotate, direction, options.coords, 0, "", this.arrow.getTextureView(), this.squareFrame.getTextureView(),
                this.roundFrame.getTextureView(), radar);
        if (radar != null) {
            radar.setView(logic);
        }
        this.renderer.renderToFbo(RenderUtils.minimapFbo, logic, 1.0F);
        this.drawOverlays(logic, options, level, radar != null);

        int centerX = graphics.guiWidth() - MARGIN - MAP_SIZE / 2;
        int centerY = MARGIN + MAP_SIZE / 2;
        graphics.blit(RenderUtils.minimapFbo.view(), RenderUtils.linearSampler, centerX - TARGET_SIZE / 2, centerY - TARGET_SIZE / 2,
                centerX + TARGET_SIZE / 2, centerY + TARGET_SIZE / 2, 0.0F, 1.0F, 0.0F, 1.0F);
    }

    /**
     * The scoreboard's bottom: moved down so the board (its entries and title) starts under the
     * map when it would reach up into it.
     */
    public int moveScoreboard(int bottom, int height) {
        MapSettingsManager options = VoxelConstants.getVoxelMapInstance().getMapOptions();
        int mapBottom = MARGIN + MAP_SIZE + (options.coords ? COORDS_HEIGHT : 0);
        int top = bottom - height - VoxelConstants.getMinecraft().font.lineHeight - 1;
        return top < mapBottom ? bottom + mapBottom - top : bottom;
    }

    /** The regions and world border turn and scale with the map; markers and players are placed on it. */
    private void drawOverlays(MinimapRenderer.MinimapLogicOutput logic, MapSettingsManager options, ClientLevel level, boolean radarDrawn) {
        float center = logic.perceptualArea() / 2.0F;
        float limit = logic.perceptualMinimapArea() / 2.0F;
        float blockScale = 1.0F / logic.zoomScaleAdjusted();
        float rotation = (float) Math.toDegrees(logic.rotationRadians());
        // Blocks from the middle to a corner of the map.
        float radius = limit * logic.zoomScaleAdjusted() * (float) Math.sqrt(2.0);
        GpuBufferSlice transforms = RenderSystem.getDynamicUniforms().writeTransform(new Matrix4f().setTranslation(0.0F, 0.0F, -2000.0F),
                new Vector4f(1.0F, 1.0F, 1.0F, 1.0F), new Vector3f(), new Matrix4f());
        RenderUtils.pushCurrent();
        RenderUtils.setProjection(RenderUtils.minimapProj.getBuffer(logic.perceptualArea(), logic.perceptualArea()), ProjectionType.ORTHOGRAPHIC);
        Matrix4fStack matrixStack = new Matrix4fStack(4);
        try (SubmitPass pass = new SubmitPass(RenderUtils.minimapFbo, transforms, this.renderer.getFontRenderer())) {
            matrixStack.pushMatrix();
            matrixStack.translate(center, center, 0.0F);
            matrixStack.rotateZ(logic.rotationRadians());
            matrixStack.scale(blockScale, blockScale, 1.0F);
            MinimapOverlays.drawRegions(pass, matrixStack, options, logic.playerX(), logic.playerZ(), radius, logic.zoomScaleAdjusted(), 0.0F);
            MinimapOverlays.drawWorldBorder(pass, matrixStack, options, level.getWorldBorder(), logic.playerX(), logic.playerZ(), radius, logic.zoomScaleAdjusted(), 0.0F);
            matrixStack.popMatrix();
            MinimapOverlays.drawMarkers(pass, matrixStack, options, logic.waypointAtlas(), logic.playerX(), logic.playerZ(), center, center, blockScale, rotation, logic.squareMap(), limit, 0.0F);
            MinimapOverlays.drawLivePlayers(pass, matrixStack, options, logic.playerX(), logic.playerZ(), center, center, blockScale, rotation, logic.squareMap(), limit, 0.0F, radarDrawn);
        }
        RenderUtils.popAndRestore();
    }

    /** Paints the map image around block (x, z) when that, the level or the zoom changed, or it is due again. */
    private void paintImage(ColorManager colors, ClientLevel level, int x, int z, float zoomScale) {
        if (level == this.imageLevel && x == this.lastImageX && z == this.lastImageZ && zoomScale == this.imageZoom && ++this.framesSincePaint < REPAINT_FRAMES) {
            return;
        }
        this.imageLevel = level;
        this.lastImageX = x;
        this.lastImageZ = z;
        this.imageZoom = zoomScale;
        this.framesSincePaint = 0;
        for (int i = 0; i < IMAGE_SIZE; i++) {
            for (int j = 0; j < IMAGE_SIZE; j++) {
                int blockX = (int) Math.floor(x + (i - IMAGE_SIZE / 2 + 0.5F) * zoomScale);
                int blockZ = (int) Math.floor(z + (j - IMAGE_SIZE / 2 + 0.5F) * zoomScale);
                this.mapImage.setRGB(i, j, this.topColor(colors, level, blockX, blockZ));
            }
        }
        this.mapImage.upload();
    }

    /** The colour of the column's highest block; clear where the chunk isn't loaded or the column is empty. */
    private int topColor(ColorManager colors, ClientLevel level, int x, int z) {
        LevelChunk chunk = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
        if (chunk != null) {
            for (int y = level.getMaxY(); y >= level.getMinY(); y--) {
                BlockState state = chunk.getBlockState(this.pos.set(x, y, z));
                if (!state.isAir()) {
                    return colors.getBlockColor(level, this.pos, state);
                }
            }
        }
        return 0;
    }

    private void loadResources() {
        RenderHelper.initialize();
        this.renderer.reloadResources();
        this.mapImage = new MutableNativeImageBackedTexture(MAP_IMAGE.toString(), IMAGE_SIZE, IMAGE_SIZE);
        VoxelConstants.getMinecraft().getTextureManager().register(MAP_IMAGE, this.mapImage);
        this.arrow = loadTexture("images/mmarrow.png");
        this.squareFrame = loadTexture("images/squaremap.png");
        this.roundFrame = loadTexture("images/roundmap.png");
        this.squareStencil = loadTexture("images/square.png");
        this.roundStencil = loadTexture("images/circle.png");
        loadTexture(RenderHelper.WHITE_TEXTURE.getPath());
    }

    /** A texture of the mod's resources, registered under its id. */
    private static AbstractTexture loadTexture(String path) {
        Identifier id = Identifier.fromNamespaceAndPath("voxelmap", path);
        Minecraft minecraft = VoxelConstants.getMinecraft();
        Resource resource = minecraft.getResourceManager().getResource(id).orElseThrow(() -> new IllegalStateException("missing texture " + id));
        NativeImage image;
        try (InputStream in = resource.open()) {
            image = NativeImage.read(in.readAllBytes());
        } catch (IOException e) {
            throw new IllegalStateException("can't read texture " + id, e);
        }
        DynamicTexture texture = new DynamicTexture(id::toString, image);
        minecraft.getTextureManager().register(id, texture);
        return texture;
    }
}
