package com.zalmeren.voxelmap.entityrender;

import com.zalmeren.voxelmap.VoxelConstants;
import com.zalmeren.voxelmap.entityrender.compat.AlexsMobsCompat;
import com.zalmeren.voxelmap.textures.Sprite;
import com.zalmeren.voxelmap.textures.TextureAtlas;
import com.zalmeren.voxelmap.util.ImageUtils;
import com.zalmeren.voxelmap.util.RenderHelper;
import com.zalmeren.voxelmap.util.RenderUtils;
import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.awt.image.BufferedImage;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;

import net.minecraft.client.renderer.CachedOrthoProjectionMatrixBuffer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * The radar's icons, kept in one texture atlas registered under {@link #resourceTextureAtlasMarker}:
 * the player's, and one for each entity type the radar has met. A type whose renderer's model
 * {@link AlexsMobsCompat#buildEntityMeshes} handles has that mesh drawn into a blank place of the
 * atlas; any other type shares the plain mob icon.
 */
public class EntityMapImageManager {
    public static final Identifier resourceTextureAtlasMarker = Identifier.fromNamespaceAndPath("voxelmap", "atlas/mobs");
    private static final Identifier PLAYER_ICON = Identifier.fromNamespaceAndPath("voxelmap", "images/radar/player.png");
    private static final Identifier MOB_ICON = Identifier.fromNamespaceAndPath("voxelmap", "images/radar/mob.png");
    /** A model icon's place is this many pixels square, a unit of the icon mesh as many. */
    private static final int MODEL_ICON_SIZE = 64;

    private final TextureAtlas textureAtlas = new TextureAtlas("mobs");
    private final CachedOrthoProjectionMatrixBuffer iconProjection = new CachedOrthoProjectionMatrixBuffer("voxelmap_mob_icons", 1000.0F, 3000.0F, false);
    /** The types met, each with the renderer its model icon is drawn from, or null where it has the plain mob icon. */
    private final Map<EntityType<?>, EntityRenderer<?>> types = new LinkedHashMap<>();
    private Sprite playerIcon;
    private Sprite mobIcon;

    /** Loads the icons, stitches the atlas and draws the model icons into it. */
    public void reset() {
        this.textureAtlas.reset();
        this.playerIcon = this.textureAtlas.registerIconForBufferedImage(PLAYER_ICON.toString(), ImageUtils.loadImage(PLAYER_ICON, 0, 0, 64, 64, 64, 64));
        this.mobIcon = this.textureAtlas.registerIconForBufferedImage(MOB_ICON.toString(), ImageUtils.loadImage(MOB_ICON, 0, 0, 64, 64, 64, 64));
        this.types.forEach((type, renderer) -> {
            if (renderer != null) {
                this.textureAtlas.registerIconForBufferedImage(EntityType.getKey(type).toString(),
                        new BufferedImage(MODEL_ICON_SIZE, MODEL_ICON_SIZE, BufferedImage.TYPE_INT_ARGB));
            }
        });
        this.textureAtlas.stitch();
        this.drawModelIcons();
    }

    /**
     * Gives the types of these entities met for the first time their icons. The atlas is stitched
     * anew once for them all, and the model icons drawn into it again; players keep the player icon.
     */
    public void addIcons(List<Entity> entities) {
        boolean added = false;
        for (Entity entity : entities) {
            if (!(entity instanceof Player) && !this.types.containsKey(entity.getType())) {
                this.types.put(entity.getType(), VoxelConstants.getMinecraft().getEntityRenderDispatcher().getRenderer(entity));
                added = true;
            }
        }
        if (added) {
            this.reset();
        }
    }

    /**
     * Draws each model icon's mesh, scaled from units to pixels, into the middle of its place in
     * the atlas, in one pass over the white texture. A type whose model the compat doesn't handle
     * gets the plain mob icon from then on.
     */
    private void drawModelIcons() {
        ByteBufferBuilder bytes = new ByteBufferBuilder(4096);
        BufferBuilder builder = new BufferBuilder(bytes, VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        for (Map.Entry<EntityType<?>, EntityRenderer<?>> entry : this.types.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            Sprite place = this.textureAtlas.getAtlasSprite(EntityType.getKey(entry.getKey()).toString());
            PoseStack pose = new PoseStack();
            pose.translate(place.getOriginX() + MODEL_ICON_SIZE / 2.0F, place.getOriginY() + MODEL_ICON_SIZE / 2.0F, 0.0F);
            pose.scale(MODEL_ICON_SIZE, MODEL_ICON_SIZE, 1.0F);
            if (!AlexsMobsCompat.buildEntityMeshes(pose, builder, entry.getValue())) {
                entry.setValue(null);
            }
        }
        MeshData mesh = builder.build();
        if (mesh == null) {
            bytes.close();
            return;
        }
        GpuDevice device = RenderSystem.getDevice();
        RenderUtils.pushCurrent();
        RenderUtils.setProjection(this.iconProjection.getBuffer(this.textureAtlas.getPixels().getWidth(), this.textureAtlas.getPixels().getHeight()),
                ProjectionType.ORTHOGRAPHIC);
        try (bytes; mesh; GpuBuffer vertices = device.createBuffer(() -> "voxelmap_mob_icons_vbo", GpuBuffer.USAGE_VERTEX, mesh.vertexBuffer());
             RenderPass pass = device.createCommandEncoder().createRenderPass(() -> "voxelmap_mob_icons", this.textureAtlas.getTextureView(), OptionalInt.empty())) {
            pass.setPipeline(RenderUtils.POS_TEX_COLOR_PIPELINE);
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", RenderSystem.getDynamicUniforms().writeTransform(new Matrix4f().setTranslation(0.0F, 0.0F, -2000.0F),
                    new Vector4f(1.0F, 1.0F, 1.0F, 1.0F), new Vector3f(), new Matrix4f()));
            pass.bindTexture("Sampler0", VoxelConstants.getMinecraft().getTextureManager().getTexture(RenderHelper.WHITE_TEXTURE).getTextureView(),
                    RenderUtils.nearestSampler);
            pass.setVertexBuffer(0, vertices);
            pass.setIndexBuffer(RenderHelper.quadIbo, VertexFormat.IndexType.INT);
            pass.drawIndexed(0, 0, mesh.drawState().indexCount(), 1);
        }
        RenderUtils.popAndRestore();
    }

    public TextureAtlas getTextureAtlas() {
        return this.textureAtlas;
    }

    /** The icon of a player, loading the icons first if needed. */
    public Sprite getPlayerIcon() {
        if (this.playerIcon == null) {
            this.reset();
        }
        return this.playerIcon;
    }

    /** The icon of an entity whose type {@link #addIcons} has met: a player's, its model's or the plain mob icon. */
    public Sprite getEntityIcon(Entity entity) {
        if (entity instanceof Player) {
            return this.getPlayerIcon();
        }
        return this.types.get(entity.getType()) != null ? this.textureAtlas.getAtlasSprite(EntityType.getKey(entity.getType()).toString()) : this.mobIcon;
    }
}
