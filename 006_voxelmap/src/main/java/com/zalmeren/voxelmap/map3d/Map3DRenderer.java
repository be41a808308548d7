/*
 * Renders a list of prebuilt tile vertex buffers into an offscreen colour-and-depth target using
 * an orthographic projection, two fixed directional lights and a lightmap that is either plain
 * white or filled from caller-supplied colours. The constructor creates the lighting uniform
 * buffer and two textures once and registers them with the texture manager. Each render call sets
 * the projection and lights, clears the target, draws every tile's solid index range and then
 * every tile's remaining range, and restores the previous projection before returning the target.
 * close frees the target and lighting buffer and releases both registered textures.
 */
package com.zalmeren.voxelmap.map3d;

import com.zalmeren.voxelmap.rendering.CachedProjectionMatrixBuffer;
import com.zalmeren.voxelmap.rendering.RenderUtils;
import com.zalmeren.voxelmap.rendering.VoxelMapPipelines;
import com.zalmeren.voxelmap.rendering.VoxelMapRenderTarget;
import com.zalmeren.voxelmap.textures.ConfiguredDynamicTexture;
import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.textures.AddressMode;
import com.mojang.renderpearl.api.textures.FilterMode;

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

public final class Map3DRenderer implements AutoCloseable {

    private static final Identifier WHITE = Identifier.fromNamespaceAndPath("voxelmap", "map3d/white");
    private static final Identifier LIGHTMAP = Identifier.fromNamespaceAndPath("voxelmap", "map3d/lightmap");
    private final Minecraft minecraft;
    private final GpuBuffer lightingBuffer;
    private final CachedProjectionMatrixBuffer projection;
    private final ConfiguredDynamicTexture white;
    private final ConfiguredDynamicTexture lightmap;
    /**
     * Reused across calls while the size is unchanged; the returned object stays owned here and is
     * destroyed on resize or close.
     */
    private VoxelMapRenderTarget target;

    public Map3DRenderer() {
        minecraft = Minecraft.getInstance();
        projection = CachedProjectionMatrixBuffer.orthographic("VoxelMap 3D Projection", 1F, 16384F, true);
        // Two fixed light directions, mirrored in x and z, written once into the lighting uniform
        // buffer below.
        Vector3f light0 = new Vector3f(0.2F, 1F, -0.7F).normalize();
        Vector3f light1 = new Vector3f(-0.2F, 1F, 0.7F).normalize();
        // Usage flags 8 | 128 (136)
        lightingBuffer = RenderSystem.getDevice()
            .createBuffer(() -> "VoxelMap 3D Lighting", 8 | 128, Lighting.UBO_SIZE);

        try (MemoryStack stack = MemoryStack.stackPush()) {
            ByteBuffer data = Std140Builder.onStack(stack, Lighting.UBO_SIZE).putVec3(light0).putVec3(light1).get();
            RenderSystem.getDevice().createCommandEncoder().writeToBuffer(lightingBuffer.slice(), data);
        }

        NativeImage image = new NativeImage(1, 1, false);
        // -1 sets every bit, giving one opaque white texel that serves as a neutral texture and a
        // neutral lightmap.
        image.setPixel(0, 0, -1);
        white = new ConfiguredDynamicTexture(() -> "VoxelMap 3D White", image);
        minecraft.getTextureManager().register(WHITE, white);
        // Left blank here; render fills and uploads it only when lightmap colours are supplied.
        lightmap = new ConfiguredDynamicTexture(() -> "VoxelMap 3D Lightmap", new NativeImage(16, 16, false));
        minecraft.getTextureManager().register(LIGHTMAP, lightmap);
    }

    /**
     * lightmapColors may be null, otherwise it must hold at least 256 entries; tiles with a null
     * buffer or zero counts are skipped.
     */
    public VoxelMapRenderTarget render(int width, int height, Matrix4f view, boolean textured, int background, int[] lightmapColors, List<Map3DTileCache.Tile> tiles) {
        // A size change destroys the old target's buffers before creating a new one, so a target
        // returned earlier is no longer usable after that.
        if (target == null || target.width != width || target.height != height) {
            if (target != null) {
                target.destroyBuffers();
            }

            target = new VoxelMapRenderTarget("VoxelMap 3D Target", GpuFormat.RGBA8_UNORM, GpuFormat.D32_FLOAT);
            target.createBuffers(width, height);
        }

        // Must come before the pass and be paired with restoreProjectionMatrix after the flush, or
        // the caller's projection stays replaced.
        RenderUtils.setupProjectionMatrix(projection.getBuffer(width, height), ProjectionType.ORTHOGRAPHIC);
        RenderSystem.setShaderLights(lightingBuffer.slice());
        GpuBufferSlice transforms = RenderSystem.getDynamicUniforms().writeTransform(view, new Vector4f(1F, 1F, 1F, 1F), new Vector3f(), new Matrix4f());
        // Alpha is forced to 1 so the clear is opaque whatever alpha the background ARGB value
        // carries.
        Vector4f clear = new Vector4f(ARGB.redFloat(background), ARGB.greenFloat(background), ARGB.blueFloat(background), 1F);
        // Defaults to the white texture so lighting has no effect when no lightmap colours are
        // given.
        AbstractTexture light = white;
        if (lightmapColors != null) {
            NativeImage pixels = lightmap.getPixels();

            // 256 lightmap entries laid out as a 16x16 image
            for (int i = 0; i < 256; i++) {
                // Index i maps to column i & 15 and row i >> 4, e.g. 37 goes to (5, 2); entries
                // are converted from ABGR and forced opaque.
                pixels.setPixel(i & 15, i >> 4, ARGB.fromABGR(lightmapColors[i]) | 0xFF000000);
            }

            lightmap.upload();
            light = lightmap;
        }

        // The pass is opened with the clear colour even when there is nothing to draw.
        try (RenderPass pass = RenderUtils.createRenderPass("VoxelMap 3D", target, clear, 0D)) {
            int maxIndexCount = 0;

            // One sequential quad index buffer sized for the largest tile is shared by every tile,
            // since each draw only reads a prefix or subrange of it.
            for (Map3DTileCache.Tile tile : tiles) {
                maxIndexCount = Math.max(maxIndexCount, tile.indexCount());
            }

            if (maxIndexCount > 0) {
                RenderSystem.AutoStorageIndexBuffer indices = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
                GpuBuffer indexBuffer = indices.getBuffer(maxIndexCount);
                pass.setPipeline(RenderSystem.getCompiledPipeline(VoxelMapPipelines.MAP_3D));
                RenderSystem.bindDefaultUniforms(pass);
                pass.setUniform("DynamicTransforms", transforms);
                // Untextured rendering samples the white texel so vertex colours pass through
                // unchanged.
                AbstractTexture texture = textured ? minecraft.getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS) : white;
                pass.setUniform(
                    "Sampler0",
                    texture.getTextureView(),
                    RenderSystem.getSamplerCache()
                        .getSampler(AddressMode.CLAMP_TO_EDGE, AddressMode.CLAMP_TO_EDGE, FilterMode.LINEAR, FilterMode.NEAREST, textured)
                );

                pass.setUniform("Sampler1", minecraft.gameRenderer.overlayTexture().getTextureView(), RenderUtils.getSampler(true, false));
                pass.setUniform("Sampler2", light.getTextureView(), RenderUtils.getSampler(true, false));
                pass.setIndexBuffer(indexBuffer, indices.type());

                // Solid geometry first, then the remaining (translucent) indices
                for (Map3DTileCache.Tile tile : tiles) {
                    // Solid ranges for all tiles are drawn before any translucent range, so
                    // translucent faces blend over already-written solid depth.
                    if (tile.buffer() != null && tile.solidIndexCount() > 0) {
                        pass.setVertexBuffer(0, tile.buffer().slice());
                        pass.drawIndexed(tile.solidIndexCount(), 1, 0, 0, 0);
                    }
                }

                for (Map3DTileCache.Tile tile : tiles) {
                    if (tile.buffer() != null && tile.indexCount() > tile.solidIndexCount()) {
                        pass.setVertexBuffer(0, tile.buffer().slice());
                        // The translucent part starts right after the solid indices, e.g.
                        // indexCount 60 and solidIndexCount 36 draws 24 indices from index 36.
                        pass.drawIndexed(tile.indexCount() - tile.solidIndexCount(), 1, tile.solidIndexCount(), 0, 0);
                    }
                }
            }
        }

        // Commands are flushed before the projection is restored and the target is handed back to
        // the caller.
        RenderUtils.flushCmds();
        RenderUtils.restoreProjectionMatrix();
        return target;
    }

    @Override
    public void close() {
        if (target != null) {
            target.destroyBuffers();
            target = null;
        }

        lightingBuffer.close();
        minecraft.getTextureManager().release(WHITE);
        minecraft.getTextureManager().release(LIGHTMAP);
    }
}
