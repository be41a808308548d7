/*
 * Renders a list of tile vertex buffers into an offscreen render target under an orthographic
 * projection, reusing the target until the requested size changes. The constructor registers a
 * solid white 16x16 texture and a 16x16 lightmap texture with the texture manager. render rewrites
 * and uploads the lightmap when pixel data is given, and otherwise binds the white texture in its
 * place. Drawing happens between the target's begin and end, and sampler parameters and fog start
 * are restored in finally blocks even if a draw throws. close destroys the target and releases
 * both textures, so the renderer must not be used after it.
 */
package com.zalmeren.voxelmap.map3d;

import com.zalmeren.voxelmap.rendering.CachedProjectionMatrixBuffer;
import com.zalmeren.voxelmap.rendering.GpuSampler;
import com.zalmeren.voxelmap.rendering.ProjectionType;
import com.zalmeren.voxelmap.rendering.RenderUtils;
import com.zalmeren.voxelmap.rendering.VoxelMapPipelines;
import com.zalmeren.voxelmap.rendering.VoxelMapRenderTarget;
import com.zalmeren.voxelmap.textures.ConfiguredDynamicTexture;
import com.zalmeren.voxelmap.util.ARGB;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

/** Draws built map tiles into an offscreen target and owns the textures and target it uses. */
public final class Map3DRenderer implements AutoCloseable {
    private static final ResourceLocation WHITE = ResourceLocation.fromNamespaceAndPath("voxelmap", "map3d/white");
    private static final ResourceLocation LIGHTMAP = ResourceLocation.fromNamespaceAndPath("voxelmap", "map3d/lightmap");

    private final Minecraft minecraft = Minecraft.getInstance();
    private final Vector3f light0;
    private final Vector3f light1;
    private final CachedProjectionMatrixBuffer projection = CachedProjectionMatrixBuffer.orthographic(
        "VoxelMap 3D Projection",
        1,
        16384,
        true
    );
    private final ConfiguredDynamicTexture white;
    private final ConfiguredDynamicTexture lightmap;
    private VoxelMapRenderTarget target;

    public Map3DRenderer() {
        // The two light directions mirror each other in x and z; they are normalized once here and
        // handed to the shader lights on every render.
        this.light0 = new Vector3f(0.2f, 1, -0.7f).normalize();
        this.light1 = new Vector3f(-0.2f, 1, 0.7f).normalize();
        // The image is filled with opaque white, so it can stand in both for the block atlas in
        // textureless mode and for a neutral lightmap.
        var whiteImage = new NativeImage(16, 16, false);
        whiteImage.fillRect(0, 0, 16, 16, 0xFFFF_FFFF);
        this.white = new ConfiguredDynamicTexture(() -> "VoxelMap 3D White", whiteImage);
        this.minecraft.getTextureManager().register(WHITE, this.white);
        // The lightmap image starts blank; its pixels are only written inside render, and only
        // when a lightmap array is passed.
        this.lightmap = new ConfiguredDynamicTexture(() -> "VoxelMap 3D Lightmap", new NativeImage(16, 16, false));
        this.minecraft.getTextureManager().register(LIGHTMAP, this.lightmap);
    }

    public VoxelMapRenderTarget render(int width, int height, Matrix4f camera, boolean textured, int background, int[] lightmap, List<Map3DTileCache.Tile> tiles) {
        // A new target is built only when none exists or the size differs, and the old buffers are
        // destroyed first so they are not left allocated when the field is replaced.
        if (this.target == null || this.target.width != width || this.target.height != height) {
            if (this.target != null) {
                this.target.destroyBuffers();
            }
            this.target = new VoxelMapRenderTarget("VoxelMap 3D Target", true);
            this.target.createBuffers(width, height);
        }
        // The projection buffer comes from the current width and height; setupProjectionMatrix
        // installs it, and restoreProjectionMatrix at the end puts the previous projection back.
        var projectionMatrix = this.projection.getBuffer(width, height);
        RenderUtils.setupProjectionMatrix(projectionMatrix, ProjectionType.ORTHOGRAPHIC);
        RenderSystem.setShaderLights(this.light0, this.light1);

        // The background is cleared fully opaque.
        int clear = 0xFF00_0000 | (background & 0x00FF_FFFF);
        AbstractTexture lightmapTexture = this.white;
        // A non-null lightmap must hold at least 256 entries, or the loop throws an index
        // exception.
        if (lightmap != null) {
            NativeImage image = this.lightmap.getPixels();
            // For example, entry 43 (0x2B) lands at column 11, row 2.
            for (int i = 0; i < 256; i++) {
                // 16x16 lightmap: low nibble is the column, high nibble the row; alpha is forced opaque.
                image.setPixelRGBA(i & 0xF, i >> 4, ARGB.toABGR(ARGB.fromABGR(lightmap[i]) | 0xFF00_0000));
            }
            // The rewritten pixels are uploaded before the texture is bound for drawing.
            this.lightmap.upload();
            lightmapTexture = this.lightmap;
        }
        // The largest index count over all tiles sizes the one shared index buffer for every draw;
        // when it is 0, no GL state is touched and only the cleared target is returned.
        int maxIndexCount = 0;
        for (Map3DTileCache.Tile tile : tiles) {
            maxIndexCount = Math.max(maxIndexCount, tile.indexCount());
        }
        // clear holds the opaque background colour; for example, 0x80123456 becomes 0xFF123456.
        this.target.begin(clear, 1, true);
        try {
            if (maxIndexCount > 0) {
                // Textureless mode binds the white texture instead of the block atlas.
                ResourceLocation blockAtlas = textured ? TextureAtlas.LOCATION_BLOCKS : WHITE;
                var blockTexture = this.minecraft.getTextureManager().getTexture(blockAtlas);
                // The texture's sampler parameters are saved here and restored after drawing.
                int[] textureParameters = GpuSampler.save(blockTexture.getId());
                float fogStart = RenderSystem.getShaderFogStart();
                try {
                    new GpuSampler(false, false, false, textured).apply(blockTexture.getId());
                    RenderUtils.getSampler(true, false).apply(lightmapTexture.getId());
                    RenderSystem.setShaderFogStart(Float.MAX_VALUE);
                    VoxelMapPipelines.MAP_3D.setup(blockAtlas);
                    this.minecraft.gameRenderer.overlayTexture().setupOverlayColor();
                    RenderSystem.setShaderTexture(2, lightmapTexture.getId());
                    ShaderInstance shader = RenderSystem.getShader();
                    shader.setDefaultUniforms(VertexFormat.Mode.QUADS, camera, projectionMatrix, this.minecraft.getWindow());
                    shader.apply();
                    // The sequential quad index buffer is shared by all tiles and is bound at
                    // maxIndexCount, so it covers the largest tile.
                    RenderSystem.AutoStorageIndexBuffer indices = RenderSystem.getSequentialBuffer(VertexFormat.Mode.QUADS);
                    // The solid range of every tile is drawn before any tile's remaining range.
                    for (Map3DTileCache.Tile tile : tiles) {
                        // Tiles without a buffer are skipped; the solid range is indices 0 up to
                        // solidIndexCount.
                        if (tile.buffer() != null && tile.solidIndexCount() > 0) {
                            drawRange(tile, indices, 0, tile.solidIndexCount(), maxIndexCount);
                        }
                    }
                    // The second pass draws from solidIndexCount to indexCount; with indexCount
                    // 600 and solidIndexCount 450, it draws 150 indices starting at index 450.
                    for (Map3DTileCache.Tile tile : tiles) {
                        if (tile.buffer() != null && tile.indexCount() > tile.solidIndexCount()) {
                            drawRange(tile, indices, tile.solidIndexCount(), tile.indexCount() - tile.solidIndexCount(), maxIndexCount);
                        }
                    }
                    // Teardown runs in the reverse order of setup.
                    VertexBuffer.unbind();
                    shader.clear();
                    this.minecraft.gameRenderer.overlayTexture().teardownOverlayColor();
                    VoxelMapPipelines.MAP_3D.clear();
                } finally {
                    // Runs even if drawing throws, so the block texture keeps its saved sampler
                    // parameters and the global fog start is put back.
                    GpuSampler.restore(blockTexture.getId(), textureParameters);
                    RenderSystem.setShaderFogStart(fogStart);
                }
            }
        } finally {
            // end is reached even when drawing throws, so the target is never left begun.
            this.target.end();
        }
        RenderUtils.flushCmds();
        RenderUtils.restoreProjectionMatrix();
        // The returned target stays owned by this renderer; a later call with another size, or
        // close, destroys its buffers.
        return this.target;
    }

    /**
     * Binds the tile's vertex buffer and the shared index buffer, then draws count indices as
     * triangles from byte offset start times the index size; with 4-byte indices, start 450 gives
     * offset 1800.
     */
    private static void drawRange(Map3DTileCache.Tile tile, RenderSystem.AutoStorageIndexBuffer indices, int start, int count, int maxIndexCount) {
        tile.buffer().bind();
        indices.bind(maxIndexCount);
        VertexFormat.IndexType type = indices.type();
        GL11.glDrawElements(GL11.GL_TRIANGLES, count, type.asGLType, (long) start * type.bytes);
    }

    @Override
    public void close() {
        // The target is null when render never ran or close was already called.
        if (this.target != null) {
            this.target.destroyBuffers();
            this.target = null;
        }
        this.minecraft.getTextureManager().release(WHITE);
        this.minecraft.getTextureManager().release(LIGHTMAP);
    }
}
