/*
 * Shared rendering state for the minimap: off-screen framebuffers, an orthographic projection
 * buffer, sampler objects, and a set of render pipelines. Every pipeline is built from the
 * matrices-and-projection snippet and draws triangles with translucent blending, except DST_ALPHA,
 * whose blend uses destination alpha. The pipelines differ mostly in whether they test depth,
 * write depth and cull faces. A small stack lets callers save RenderSystem's projection matrix and
 * type and put them back later; every pushCurrent must be matched by popAndRestore.
 */
package com.zalmeren.voxelmap.util;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.platform.DestFactor;
import com.mojang.blaze3d.platform.SourceFactor;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.AddressMode;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayDeque;
import java.util.Deque;

import com.mojang.blaze3d.ProjectionType;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.CachedOrthoProjectionMatrixBuffer;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

/**
 * All members are static, so the framebuffers, samplers and pipelines are created when the class
 * is first loaded.
 */
public class RenderUtils {
    // MINIMAP FBOs
    public static final MinimapFbo minimapFbo = new MinimapFbo(768, 768, true);

    /**
     * A smaller 512 by 512 target, next to the 768 by 768 minimap target and the 1024 by 1024
     * readback one.
     */
    public static final MinimapFbo scratchFbo = new MinimapFbo(512, 512, true);

    // TODO Use readback GPU buffer
    public static final MinimapFbo readbackFbo = new MinimapFbo(1024, 1024, false);

    /**
     * One orthographic projection buffer, named for the minimap, that callers share.
     */
    public static CachedOrthoProjectionMatrixBuffer minimapProj = new CachedOrthoProjectionMatrixBuffer("voxelmap_minimap", 1000.0F, 3000.0F, false);

    /* -----------------  TEXTURE CACHE  ----------------- */
    public static TextureManager textureManager;

    /**
     * LIFO store for saved projections; ArrayDeque rejects nulls, and popAndRestore throws once it
     * is empty.
     */
    private static final Deque<ProjectionState> stack = new ArrayDeque<>();

    /* ---------- POS_TEX  ---------- */

    public static final RenderPipeline.Snippet POS_TEX_SNIPPET = RenderPipeline.builder(RenderPipelines.MATRICES_PROJECTION_SNIPPET)
            .withVertexShader("core/position_tex")
            .withFragmentShader("core/position_tex")
            .withSampler("Sampler0")
            .withBlend(BlendFunction.TRANSLUCENT)
            .withVertexFormat(DefaultVertexFormat.POSITION_TEX, VertexFormat.Mode.TRIANGLES)
            .withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
            .withDepthWrite(false)
            .buildSnippet();

    /**
     * Textured, untinted drawing with no depth test or depth write, using the POSITION_TEX vertex
     * format.
     */
    public static final RenderPipeline POS_TEX_PIPELINE = RenderPipeline.builder(POS_TEX_SNIPPET)
            .withLocation("voxelmap/pos_tex").build(); // TODO path correct?

    /* ---------- DST_ALPHA  ---------- */

    public static final RenderPipeline.Snippet DST_ALPHA_SNIPPET = RenderPipeline.builder(RenderPipelines.MATRICES_PROJECTION_SNIPPET)
            .withVertexShader("core/position_tex")
            .withFragmentShader("core/position_tex")
            .withSampler("Sampler0")
            .withBlend(new BlendFunction(SourceFactor.DST_ALPHA, DestFactor.ONE_MINUS_DST_ALPHA,
                    SourceFactor.ZERO, DestFactor.ONE))
            .withVertexFormat(DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.TRIANGLES)
            .withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
            .withDepthWrite(false)
            .buildSnippet();

    /**
     * The color blend scales the incoming color by the existing destination alpha and the old
     * color by one minus that alpha, while the alpha factors (zero, one) leave the destination
     * alpha unchanged; where the target is transparent, nothing shows.
     */
    public static final RenderPipeline DST_ALPHA_PIPELINE = RenderPipeline.builder(DST_ALPHA_SNIPPET)
            .withLocation("voxelmap/dst_alpha").build(); // TODO path correct?

    /* ---------- POS_TEX_COLOR  ---------- */

    public static final RenderPipeline.Snippet POS_TEX_COLOR_SNIPPET = RenderPipeline.builder(RenderPipelines.MATRICES_PROJECTION_SNIPPET)
            .withVertexShader("core/position_tex_color")
            .withFragmentShader("core/position_tex_color")
            .withSampler("Sampler0")
            .withBlend(BlendFunction.TRANSLUCENT)
            .withVertexFormat(DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.TRIANGLES)
            .withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
            .withDepthWrite(false)
            .withCull(false)
            .buildSnippet();

    /**
     * Textured and tinted, with no depth test, no depth write and culling off, so both windings of
     * a quad are drawn.
     */
    public static final RenderPipeline POS_TEX_COLOR_PIPELINE = RenderPipeline.builder(POS_TEX_COLOR_SNIPPET)
            .withLocation("voxelmap/pos_tex_color").build(); // TODO path correct?

    /* ---------- POS_TEX_COLOR_DEPTH  ---------- */

    public static final RenderPipeline.Snippet POS_TEX_COLOR_DEPTH_SNIPPET = RenderPipeline.builder(RenderPipelines.MATRICES_PROJECTION_SNIPPET)
            .withVertexShader("core/position_tex_color")
            .withFragmentShader("core/position_tex_color")
            .withSampler("Sampler0")
            .withBlend(BlendFunction.TRANSLUCENT)
            .withVertexFormat(DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.TRIANGLES)
            .withDepthTestFunction(DepthTestFunction.LEQUAL_DEPTH_TEST)
            .withDepthWrite(true)
            .withCull(true)
            .buildSnippet();

    /**
     * Depth-tested with LEQUAL and writing depth, with back faces culled; the only set here that
     * both tests and writes depth with culling on.
     */
    public static final RenderPipeline POS_TEX_COLOR_DEPTH_PIPELINE = RenderPipeline.builder(POS_TEX_COLOR_DEPTH_SNIPPET)
            .withLocation("voxelmap/pos_tex_color_depth").build(); // TODO path correct?

    /* ---------- BEAM  ---------- */

    public static final RenderPipeline.Snippet BEAM_SNIPPET = RenderPipeline.builder(RenderPipelines.MATRICES_PROJECTION_SNIPPET)
            .withVertexShader("core/position_tex_color")
            .withFragmentShader("core/position_tex_color")
            .withSampler("Sampler0")
            .withBlend(BlendFunction.TRANSLUCENT)
            .withVertexFormat(DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.TRIANGLES)
            .withDepthTestFunction(DepthTestFunction.LEQUAL_DEPTH_TEST)
            .withDepthWrite(false)
            .withCull(true)
            .buildSnippet();

    /**
     * Like the depth pipeline but without depth writes, so beams are hidden behind nearer geometry
     * yet do not hide what is drawn after them.
     */
    public static final RenderPipeline BEAM_PIPELINE = RenderPipeline.builder(BEAM_SNIPPET)
            .withLocation("voxelmap/beam").build(); // TODO path correct?

    /* ---------- SIGNFAR  ---------- */

    public static final RenderPipeline.Snippet SIGN_SNIPPET_FAR = RenderPipeline.builder(RenderPipelines.MATRICES_PROJECTION_SNIPPET)
            .withVertexShader("core/position_tex_color")
            .withFragmentShader("core/position_tex_color")
            .withSampler("Sampler0")
            .withBlend(BlendFunction.TRANSLUCENT)
            .withVertexFormat(DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.TRIANGLES)
            .withDepthTestFunction(DepthTestFunction.LEQUAL_DEPTH_TEST)
            .withDepthWrite(false)
            .withCull(false)
            .buildSnippet();

    /**
     * Depth-tested without writing depth, culling off.
     */
    public static final RenderPipeline SIGN_PIPELINE_FAR = RenderPipeline.builder(SIGN_SNIPPET_FAR)
            .withLocation("voxelmap/signfar").build(); // TODO path correct?

    /* ---------- SIGNNEAR  ---------- */

    public static final RenderPipeline.Snippet SIGN_SNIPPET_NEAR = RenderPipeline.builder(RenderPipelines.MATRICES_PROJECTION_SNIPPET)
            .withVertexShader("core/position_tex_color")
            .withFragmentShader("core/position_tex_color")
            .withSampler("Sampler0")
            .withBlend(BlendFunction.TRANSLUCENT)
            .withVertexFormat(DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.TRIANGLES)
            .withDepthTestFunction(DepthTestFunction.LEQUAL_DEPTH_TEST)
            .withDepthWrite(true)
            .withCull(false)
            .buildSnippet();

    /**
     * Depth-tested and writing depth, culling off, so these quads also hide what is drawn behind
     * them later.
     */
    public static final RenderPipeline SIGN_PIPELINE_NEAR = RenderPipeline.builder(SIGN_SNIPPET_NEAR)
            .withLocation("voxelmap/signnear").build(); // TODO path correct?

    /* ---------- SIGNALWAYS  ---------- */

    public static final RenderPipeline.Snippet SIGN_SNIPPET_ALWAYS = RenderPipeline.builder(RenderPipelines.MATRICES_PROJECTION_SNIPPET)
            .withVertexShader("core/position_tex_color")
            .withFragmentShader("core/position_tex_color")
            .withSampler("Sampler0")
            .withBlend(BlendFunction.TRANSLUCENT)
            .withVertexFormat(DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.TRIANGLES)
            .withDepthTestFunction(DepthTestFunction.NO_DEPTH_TEST)
            .withDepthWrite(true)
            .withCull(false)
            .buildSnippet();

    /**
     * No depth test, so these always draw on top, yet depth is still written.
     */
    public static final RenderPipeline SIGN_PIPELINE_ALWAYS = RenderPipeline.builder(SIGN_SNIPPET_ALWAYS)
            .withLocation("voxelmap/signalways").build(); // TODO path correct?

    /* ---------- Samplers  ---------- */
    public static final GpuSampler nearestSampler = RenderSystem.getSamplerCache()
            .getSampler(AddressMode.CLAMP_TO_EDGE, AddressMode.CLAMP_TO_EDGE, FilterMode.NEAREST, FilterMode.NEAREST, false);

    /**
     * Differs from linearSampler only in its final flag, which is true here.
     */
    public static final GpuSampler linearMipmappedSampler = RenderSystem.getSamplerCache()
            .getSampler(AddressMode.CLAMP_TO_EDGE, AddressMode.CLAMP_TO_EDGE, FilterMode.LINEAR, FilterMode.LINEAR, true);
    public static final GpuSampler linearSampler = RenderSystem.getSamplerCache()
            .getSampler(AddressMode.CLAMP_TO_EDGE, AddressMode.CLAMP_TO_EDGE, FilterMode.LINEAR, FilterMode.LINEAR, false);

    /**
     * Snapshot of RenderSystem's projection buffer slice together with its projection type.
     */
    record ProjectionState(GpuBufferSlice slice, ProjectionType type) {}

    /**
     * Captures the current projection so a caller can switch projections and later restore it with
     * popAndRestore.
     */
    public static void pushCurrent() {
        stack.push(new ProjectionState(
                RenderSystem.getProjectionMatrixBuffer(),
                RenderSystem.getProjectionType()
        ));
    }

    public static void popAndRestore() {
        // Fails fast when pops outnumber pushes instead of leaving the projection unchanged.
        if (stack.isEmpty()) {
            throw new IllegalStateException("Projection stack underflow");
        }
        ProjectionState prev = stack.pop();
        // Restores both the buffer slice and the type, in reverse order of the pushes.
        RenderSystem.setProjectionMatrix(prev.slice(), prev.type());
    }

    // Direct setter (no TRS conversion)
    public static void setProjection(GpuBufferSlice slice, ProjectionType type) {
        // Does not touch the stack, so a later popAndRestore returns to whatever was saved before
        // this call.
        RenderSystem.setProjectionMatrix(slice, type);
    }
}
