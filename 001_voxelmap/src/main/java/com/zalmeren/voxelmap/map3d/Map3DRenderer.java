/*
 * Renders a list of prebuilt tile meshes into an offscreen color and depth target under an
 * orthographic projection and returns that target. The constructor builds state kept across
 * frames: a lighting uniform buffer with two fixed light directions, and a 1x1 white texture and a
 * 16x16 lightmap texture, both registered with the texture manager. render() reuses the target
 * until the requested size changes, fills the lightmap from the given colors when there are any,
 * then draws every tile's solid index range before its remaining range in one pass. close()
 * destroys the target, closes the lighting buffer and releases both textures.
 */
package com.zalmeren.voxelmap.map3d;

import com.zalmeren.voxelmap.rendering.CachedProjectionMatrixBuffer;
import com.zalmeren.voxelmap.rendering.RenderUtils;
import com.zalmeren.voxelmap.rendering.VoxelMapPipelines;
import com.zalmeren.voxelmap.rendering.VoxelMapRenderTarget;
import com.zalmeren.voxelmap.textures.ConfiguredDynamicTexture;
import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.AddressMode;
import com.mojang.blaze3d.textures.FilterMode;

import java.nio.ByteBuffer;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.system.MemoryStack;

/**
 * Offscreen renderer for the oblique map: draws the prepared tile mesh list into a dedicated
 * {@link VoxelMapRenderTarget}.
 */
public final class Map3DRenderer implements AutoCloseable {
    private static final Identifier WHITE = Identifier.fromNamespaceAndPath("voxelmap", "map3d/white");
    private static final Identifier LIGHTMAP = Identifier.fromNamespaceAndPath("voxelmap", "map3d/lightmap");
    private final Minecraft minecraft = Minecraft.getInstance();

    private final GpuBuffer lightingBuffer;
    /**
     * Orthographic projection with near plane 1 and far plane 16384; render() fetches its buffer
     * for the current width and height on each call.
     */
    private final CachedProjectionMatrixBuffer projection = CachedProjectionMatrixBuffer.orthographic(
            "VoxelMap 3D Projection",
            1.0f,
            16384.0f,
            true
    );
    private final ConfiguredDynamicTexture white;
    private final ConfiguredDynamicTexture lightmap;

    /**
     * Created lazily by render() and replaced whenever width or height differ; null before the
     * first render and after close().
     */
    private VoxelMapRenderTarget target;

    public Map3DRenderer() {
        // The two directions both point mostly upward and mirror each other in x and z;
        // normalizing them means the shader receives unit vectors.
        Vector3f light0 = new Vector3f(0.2f, 1.0f, -0.7f).normalize();
        Vector3f light1 = new Vector3f(-0.2f, 1.0f, 0.7f).normalize();
        // Sized to Lighting.UBO_SIZE so the std140 block written below fits exactly.
        this.lightingBuffer = RenderSystem.getDevice()
                .createBuffer(() -> "VoxelMap 3D Lighting", 136, Lighting.UBO_SIZE);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Only the two light directions are written; the buffer is filled once here and never
            // rewritten.
            ByteBuffer buffer = Std140Builder.onStack(stack, Lighting.UBO_SIZE)
                    .putVec3(light0)
                    .putVec3(light1)
                    .get();
            RenderSystem.getDevice().createCommandEncoder().writeToBuffer(this.lightingBuffer.slice(), buffer);
        }

        // A single opaque white pixel, so sampling it at any coordinate returns white; it stands
        // in for the atlas when untextured and for the lightmap when no colors are given.
        NativeImage whiteImage = new NativeImage(1, 1, false);
        whiteImage.setPixel(0, 0, 0xFFFFFFFF);
        this.white = new ConfiguredDynamicTexture(() -> "VoxelMap 3D White", whiteImage);
        this.minecraft.getTextureManager().register(WHITE, this.white);

        // 16x16 gives 256 texels, one for each lightmap color index that render() writes.
        this.lightmap = new ConfiguredDynamicTexture(() -> "VoxelMap 3D Lightmap", new NativeImage(16, 16, false));
        this.minecraft.getTextureManager().register(LIGHTMAP, this.lightmap);
    }

    /**
     * Draws the tiles into the offscreen target, recreating it when the size changes.
     *
     * @param view           transform applied to the tile meshes
     * @param textured       sample the block atlas instead of plain white
     * @param background     clear color (its alpha is ignored)
     * @param lightmapColors the 256 ABGR lightmap colors, or null for a plain white lightmap
     * @param tiles          tiles to draw
     */
    public VoxelMapRenderTarget render(int width, int height, Matrix4f view, boolean textured,
            int background, int[] lightmapColors, java.util.List<Map3DTileCache.Tile> tiles) {
        // Also true on the first call, when no target exists yet.
        if (this.target == null || this.target.width != width || this.target.height != height) {
            if (this.target != null) {
                // The old target's GPU buffers are freed before the reference is replaced;
                // otherwise they would be lost.
                this.target.destroyBuffers();
            }
            this.target = new VoxelMapRenderTarget("VoxelMap 3D Target", GpuFormat.RGBA8_UNORM, GpuFormat.D32_FLOAT);
            this.target.createBuffers(width, height);
        }

        // Swaps in this renderer's projection; restoreProjectionMatrix() at the end puts the
        // previous one back after the commands are flushed.
        RenderUtils.setupProjectionMatrix(this.projection.getBuffer(width, height), ProjectionType.ORTHOGRAPHIC);
        RenderSystem.setShaderLights(this.lightingBuffer.slice());
        // Uses view as the model-view matrix, with a white color modulator, zero model offset and
        // an identity texture matrix.
        GpuBufferSlice transform = RenderSystem.getDynamicUniforms()
                .writeTransform(view, new Vector4f(1.0f, 1.0f, 1.0f, 1.0f), new Vector3f(), new Matrix4f());
        // Alpha is forced to 1 so the target is opaque whatever alpha the background carries.
        Vector4f clear = new Vector4f(
                ARGB.redFloat(background),
                ARGB.greenFloat(background),
                ARGB.blueFloat(background),
                1.0f
        );
        // Without lightmap colors the plain white texture stands in for the lightmap
        AbstractTexture lightmapTexture = this.white;
        if (lightmapColors != null) {
            NativeImage ramp = this.lightmap.getPixels();
            for (int i = 0; i < 256; i++) {
                // Index i maps to column i & 15 and row i >> 4, so i = 37 lands at (5, 2); the OR
                // forces full alpha. The array must hold at least 256 entries.
                ramp.setPixel(i & 15, i >> 4, ARGB.fromABGR(lightmapColors[i]) | 0xFF000000);
            }

            // Copies the updated pixels to the GPU on every call that passes colors.
            this.lightmap.upload();
            lightmapTexture = this.lightmap;
        }

        // Clears color to the background and depth to 0.0 even when nothing is drawn afterwards.
        try (RenderPass pass = RenderUtils.createRenderPass("VoxelMap 3D", this.target, clear, 0.0)) {
            // One shared sequential quad index buffer serves every tile, so it must hold the
            // largest tile's index count; if every tile has zero indices, the pass only clears.
            int maxIndices = 0;
            for (Map3DTileCache.Tile tile : tiles) {
                maxIndices = Math.max(maxIndices, tile.indexCount());
            }

            if (maxIndices > 0) {
                RenderSystem.AutoStorageIndexBuffer indices = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
                GpuBuffer indexBuffer = indices.getBuffer(maxIndices);
                pass.setPipeline(VoxelMapPipelines.MAP_3D);
                RenderSystem.bindDefaultUniforms(pass);
                pass.setUniform("DynamicTransforms", transform);
                AbstractTexture atlas = textured
                        ? this.minecraft.getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS)
                        : this.white;
                // Clamped addressing with mipmapping enabled only when the block atlas is sampled.
                pass.bindTexture("Sampler0", atlas.getTextureView(), RenderSystem.getSamplerCache().getSampler(
                        AddressMode.CLAMP_TO_EDGE,
                        AddressMode.CLAMP_TO_EDGE,
                        FilterMode.LINEAR,
                        FilterMode.NEAREST,
                        textured
                ));
                pass.bindTexture(
                        "Sampler1",
                        this.minecraft.gameRenderer.overlayTexture().getTextureView(),
                        RenderUtils.getSampler(true, false)
                );
                pass.bindTexture("Sampler2", lightmapTexture.getTextureView(), RenderUtils.getSampler(true, false));
                pass.setIndexBuffer(indexBuffer, indices.type());
                // Two passes: the solid part of every tile first, then the remaining (translucent) indices
                for (Map3DTileCache.Tile tile : tiles) {
                    // Tiles without a GPU buffer are skipped in both passes.
                    if (tile.buffer() != null && tile.solidIndexCount() > 0) {
                        pass.setVertexBuffer(0, tile.buffer().slice());
                        pass.drawIndexed(tile.solidIndexCount(), 1, 0, 0, 0);
                    }
                }

                for (Map3DTileCache.Tile tile : tiles) {
                    if (tile.buffer() != null && tile.indexCount() > tile.solidIndexCount()) {
                        pass.setVertexBuffer(0, tile.buffer().slice());
                        // The second range starts at the first non-solid index; with indexCount
                        // 600 and solidIndexCount 450 it draws 150 indices starting at 450.
                        pass.drawIndexed(tile.indexCount() - tile.solidIndexCount(), 1, tile.solidIndexCount(), 0, 0);
                    }
                }
            }
        }

        // Commands are submitted before the projection is restored and the target is handed back.
        RenderUtils.flushCmds();
        RenderUtils.restoreProjectionMatrix();
        return this.target;
    }

    @Override
    public void close() {
        // The target is nulled after destruction so a later render() creates a fresh one.
        if (this.target != null) {
            this.target.destroyBuffers();
            this.target = null;
        }

        this.lightingBuffer.close();
        this.minecraft.getTextureManager().release(WHITE);
        this.minecraft.getTextureManager().release(LIGHTMAP);
    }
}
