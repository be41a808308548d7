/*
 * Describes a fixed GL state: shader, vertex format and mode, blend, depth, write masks, culling,
 * and optionally overlay and lightmap. It turns that state into Minecraft RenderTypes whose setup
 * and clear callbacks run setup(texture) and clear() around each draw. Instances come only from
 * Builder. One RenderType is created per texture and cached, and one untextured RenderType is
 * shared. clear resets to fixed defaults rather than to whatever was active before setup.
 */
package com.zalmeren.voxelmap.rendering;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.Identifier;

import org.lwjgl.opengl.GL11;

/** Immutable pipeline descriptor. A per-texture {@link RenderType} wrapper is cached on first request and reused thereafter. */
public final class RenderPipeline {
    /**
     * INVERT mixes source and destination so that white source pixels invert what is beneath them.
     */
    public enum Blend {
        NONE,
        TRANSLUCENT,
        TRANSLUCENT_PREMULTIPLIED_ALPHA,
        INVERT
    }

    public enum DepthTest {
        NONE,
        LEQUAL,
        ALWAYS
    }

    private final Identifier location;
    /**
     * A supplier, so the shader is fetched each time setup runs, not when the pipeline is built.
     */
    private final Supplier<ShaderInstance> shader;
    private final VertexFormat vertexFormat;
    private final VertexFormat.Mode vertexFormatMode;
    private final Blend blend;
    private final DepthTest depthTest;
    private final boolean depthWrite;
    private final boolean alphaWrite;
    private final boolean cull;
    private final boolean overlay;
    private final boolean lightmap;

    /** Access-ordered cache of per-texture {@link RenderType}s, evicting the eldest entry beyond 512. */
    private final Map<Identifier, RenderType> renderTypes = new LinkedHashMap<>(16, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Identifier, RenderType> eldest) {
            return this.size() > 512;
        }
    };
    /**
     * Created lazily outside the lock that guards renderTypes.
     */
    private RenderType untexturedRenderType;

    private RenderPipeline(Builder builder) {
        this.location = builder.location;
        this.shader = builder.shader;
        this.vertexFormat = builder.vertexFormat;
        this.vertexFormatMode = builder.vertexFormatMode;
        this.blend = builder.blend;
        this.depthTest = builder.depthTest;
        this.depthWrite = builder.depthWrite;
        this.alphaWrite = builder.alphaWrite;
        this.cull = builder.cull;
        this.overlay = builder.overlay;
        this.lightmap = builder.lightmap;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Identifier getLocation() {
        return this.location;
    }

    public VertexFormat getVertexFormat() {
        return this.vertexFormat;
    }

    public VertexFormat.Mode getVertexFormatMode() {
        return this.vertexFormatMode;
    }

    /** Return the {@link RenderType} bound to the given texture, or the untextured one for {@code null}. */
    public RenderType renderType(Identifier texture) {
        if (texture == null) {
            if (this.untexturedRenderType == null) {
                this.untexturedRenderType = this.createRenderType(null);
            }
            return this.untexturedRenderType;
        }
        // Locked because LinkedHashMap is not thread-safe, and in access order even a lookup
        // reorders it.
        synchronized (this.renderTypes) {
            return this.renderTypes.computeIfAbsent(texture, this::createRenderType);
        }
    }

    private RenderType createRenderType(Identifier texture) {
        // For example, the GUI pipeline with texture minecraft:a.png is named
        // "voxelmap:pipeline/gui[minecraft:a.png]". Without a texture it is just the location.
        String name = this.location + (texture == null ? "" : "[" + texture + "]");
        // The setup lambda captures the texture, so every cached RenderType binds its own texture
        // before applying the shared state.
        return new RenderType(
                name,
                this.vertexFormat,
                this.vertexFormatMode,
                1536,
                false,
                false,
                () -> this.setup(texture),
                this::clear
        ) {
        };
    }

    /** Apply the texture (if any) followed by the pipeline's own fixed-state setup. */
    public void setup(Identifier texture) {
        if (texture != null) {
            // Binds to shader texture unit 0 only.
            RenderSystem.setShaderTexture(0, texture);
        }
        this.setup();
    }

    /** Apply the pipeline's fixed-state setup - shader, blend, depth, etc. Texture state is left untouched. */
    public void setup() {
        RenderSystem.setShader(this.shader);

        if (this.overlay) {
            Minecraft.getInstance().gameRenderer.overlayTexture().setupOverlayColor();
        }

        if (this.lightmap) {
            Minecraft.getInstance().gameRenderer.lightTexture().turnOnLightLayer();
        }

        switch (this.blend) {
            case NONE -> RenderSystem.disableBlend();
            case TRANSLUCENT -> {
                RenderSystem.enableBlend();
                // Colour is source over destination by source alpha. Alpha adds source alpha to
                // the destination's remaining coverage.
                RenderSystem.blendFuncSeparate(
                        GlStateManager.SourceFactor.SRC_ALPHA,
                        GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                        GlStateManager.SourceFactor.ONE,
                        GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA
                );
            }
            case TRANSLUCENT_PREMULTIPLIED_ALPHA -> {
                RenderSystem.enableBlend();
                // Source colour is taken as already multiplied by its alpha, so it is added
                // unscaled.
                RenderSystem.blendFuncSeparate(
                        GlStateManager.SourceFactor.ONE,
                        GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                        GlStateManager.SourceFactor.ONE,
                        GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA
                );
            }
            case INVERT -> {
                RenderSystem.enableBlend();
                // Colour becomes src·(1 - dst) + dst·(1 - src). A white source gives 1 - dst,
                // inverting the background, and a black source leaves it unchanged. Output alpha
                // is the source alpha.
                RenderSystem.blendFuncSeparate(
                        GlStateManager.SourceFactor.ONE_MINUS_DST_COLOR,
                        GlStateManager.DestFactor.ONE_MINUS_SRC_COLOR,
                        GlStateManager.SourceFactor.ONE,
                        GlStateManager.DestFactor.ZERO
                );
            }
        }

        switch (this.depthTest) {
            case NONE -> RenderSystem.disableDepthTest();
            case LEQUAL -> {
                RenderSystem.enableDepthTest();
                RenderSystem.depthFunc(GL11.GL_LEQUAL);
            }
            case ALWAYS -> {
                RenderSystem.enableDepthTest();
                RenderSystem.depthFunc(GL11.GL_ALWAYS);
            }
        }

        // Depth writes and alpha writes are set on every call, so no earlier state leaks through.
        RenderSystem.depthMask(this.depthWrite);
        RenderSystem.colorMask(true, true, true, this.alphaWrite);

        if (this.cull) {
            RenderSystem.enableCull();
        } else {
            RenderSystem.disableCull();
        }
    }

    /** Reverse the pipeline's fixed-state setup. Texture state is left for caller cleanup. */
    public void clear() {
        // Resets to fixed defaults: no blend with the default function, depth test off with
        // LEQUAL, all write masks on, and culling on. Shader and texture are left as they are.
        if (this.overlay) {
            Minecraft.getInstance().gameRenderer.overlayTexture().teardownOverlayColor();
        }

        if (this.lightmap) {
            Minecraft.getInstance().gameRenderer.lightTexture().turnOffLightLayer();
        }

        if (this.blend != Blend.NONE) {
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
        }

        // With DepthTest.NONE the test is already off from setup, so there is nothing to reset
        // here.
        if (this.depthTest != DepthTest.NONE) {
            RenderSystem.disableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
        }

        RenderSystem.depthMask(true);
        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.enableCull();
    }

    /**
     * Defaults: QUADS, no blend, LEQUAL depth test, depth and alpha writes on, and culling on.
     * build does no checks, so location and shader stay null unless set.
     */
    public static final class Builder {
        private Identifier location;
        private Supplier<ShaderInstance> shader;
        private VertexFormat vertexFormat;
        private VertexFormat.Mode vertexFormatMode = VertexFormat.Mode.QUADS;
        private Blend blend = Blend.NONE;
        private DepthTest depthTest = DepthTest.LEQUAL;
        private boolean depthWrite = true;
        private boolean alphaWrite = true;
        private boolean cull = true;
        private boolean overlay;
        private boolean lightmap;

        private Builder() {
        }

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        /**
         * The shader and its vertex format are set together, so a pipeline cannot pair a shader
         * with a mismatched layout.
         */
        public Builder withShader(Supplier<ShaderInstance> shader, VertexFormat vertexFormat) {
            this.shader = shader;
            this.vertexFormat = vertexFormat;
            return this;
        }

        public Builder withBlend(Blend blend) {
            this.blend = blend;
            return this;
        }

        public Builder withDepthTest(DepthTest depthTest) {
            this.depthTest = depthTest;
            return this;
        }

        public Builder withDepthWrite(boolean depthWrite) {
            this.depthWrite = depthWrite;
            return this;
        }

        public Builder withAlphaWrite(boolean alphaWrite) {
            this.alphaWrite = alphaWrite;
            return this;
        }

        public Builder withCull(boolean cull) {
            this.cull = cull;
            return this;
        }

        /**
         * Overlay and lightmap can only be turned on together.
         */
        public Builder withOverlayAndLightmap() {
            this.overlay = true;
            this.lightmap = true;
            return this;
        }

        public RenderPipeline build() {
            return new RenderPipeline(this);
        }
    }
}
