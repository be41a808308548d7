/*
 * Bundles a fixed set of render states into Minecraft RenderType objects, one per texture: shader,
 * vertex layout, blending, depth test, write masks and culling. A Builder collects the settings
 * over defaults, and build() copies them into an immutable pipeline. renderType() creates or
 * returns a cached RenderType. Its setup callback binds the texture and applies every state, and
 * its clear callback puts the states back to fixed defaults. Textured render types live in a
 * size-bounded least-recently-used cache, while the untextured one is stored in its own field.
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
import net.minecraft.resources.ResourceLocation;

public final class RenderPipeline {
	public enum Blend {
		NONE,
		TRANSLUCENT,
		TRANSLUCENT_PREMULTIPLIED_ALPHA,
		INVERT;
	}

	public enum DepthTest {
		NONE,
		LEQUAL,
		ALWAYS;
	}

	private final ResourceLocation location;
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

	/**
	 * The third constructor argument true makes the map access-ordered, so removeEldestEntry drops
	 * the least recently used texture once more than 512 are cached. For example, requesting a
	 * 513th distinct texture evicts the one untouched the longest, and that texture gets a new
	 * RenderType the next time it is asked for.
	 */
	private final Map<ResourceLocation, RenderType> renderTypes = new LinkedHashMap<ResourceLocation, RenderType>(16, 0.75F, true) {
		protected boolean removeEldestEntry(Map.Entry<ResourceLocation, RenderType> eldest) {
			return size() > 512;
		}
	};
	/**
	 * Created on the first renderType(null) call and kept outside the map, which only holds
	 * non-null texture keys.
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

	public static RenderPipeline.Builder builder() {
		return new Builder();
	}

	public ResourceLocation getLocation() {
		return location;
	}

	public VertexFormat getVertexFormat() {
		return vertexFormat;
	}

	public VertexFormat.Mode getVertexFormatMode() {
		return vertexFormatMode;
	}

	/**
	 * Returns the same instance for an equal texture while it stays cached. Map access is
	 * synchronized because an access-ordered LinkedHashMap reorders its entries even on a lookup
	 * hit.
	 */
	public RenderType renderType(ResourceLocation texture) {
		if (texture == null) {
			if (untexturedRenderType == null) {
				untexturedRenderType = createRenderType(null);
			}

			return untexturedRenderType;
		} else {
			synchronized (renderTypes) {
				return renderTypes.computeIfAbsent(texture, this::createRenderType);
			}
		}
	}

	private RenderType createRenderType(ResourceLocation texture) {
		// The name is the pipeline location, plus the texture in brackets when one is given, so
		// location L and texture T give "L[T]".
		String name = location + (texture == null ? "" : "[" + texture + "]");
		// The setup lambda captures this texture, so each cached RenderType binds its own texture
		// before drawing, while all of them share the same clear callback.
		return new RenderType(name, vertexFormat, vertexFormatMode, 1536, false, false, () -> setup(texture), this::clear) {
		};
	}

	public void setup(ResourceLocation texture) {
		// With a null texture, whatever is already bound in slot 0 stays in use.
		if (texture != null) {
			RenderSystem.setShaderTexture(0, texture);
		}

		setup();
	}

	/**
	 * Sets every state explicitly, including the disabled ones, so the result does not depend on
	 * what an earlier draw left enabled.
	 */
	public void setup() {
		RenderSystem.setShader(shader);

		// overlay and lightmap are only ever both true, via withOverlayAndLightmap, and clear()
		// calls the matching methods on the same objects.
		if (overlay) {
			Minecraft.m_91087_().f_91063_.m_109155_().m_118087_();
		}
		if (lightmap) {
			Minecraft.m_91087_().f_91063_.m_109154_().m_109896_();
		}

		switch (blend) {
			case NONE -> RenderSystem.disableBlend();
			case TRANSLUCENT -> {
				RenderSystem.enableBlend();
				// Straight alpha: destination alpha becomes srcA + dstA*(1-srcA), so srcA 0.5 over
				// dstA 0.5 gives 0.75.
				RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
			}
			case TRANSLUCENT_PREMULTIPLIED_ALPHA -> {
				RenderSystem.enableBlend();
				// The source color already carries its alpha, so it is added at full weight: src +
				// dst*(1-srcA).
				RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
			}
			case INVERT -> {
				RenderSystem.enableBlend();
				// Color becomes (1-dst)*src + (1-src)*dst, so a white source gives 1-dst and
				// inverts what lies behind it, while alpha takes the source value.
				RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ONE_MINUS_DST_COLOR, GlStateManager.DestFactor.ONE_MINUS_SRC_COLOR, GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
			}
		}

		switch (depthTest) {
			case NONE -> RenderSystem.disableDepthTest();
			case LEQUAL -> {
				RenderSystem.enableDepthTest();
				RenderSystem.depthFunc(515);
			} // GL_LEQUAL
			case ALWAYS -> {
				RenderSystem.enableDepthTest();
				RenderSystem.depthFunc(519);
			} // GL_ALWAYS
		}

		// Both masks are written on every setup because clear() always resets them to true.
		RenderSystem.depthMask(depthWrite);
		RenderSystem.colorMask(true, true, true, alphaWrite);

		if (cull) {
			RenderSystem.enableCull();
		} else {
			RenderSystem.disableCull();
		}
	}

	public void clear() {
		if (overlay) {
			Minecraft.m_91087_().f_91063_.m_109155_().m_118098_();
		}
		if (lightmap) {
			Minecraft.m_91087_().f_91063_.m_109154_().m_109891_();
		}

		// Blend and depth are only undone when this pipeline enabled them, and they go back to
		// disabled with the default function and LEQUAL, not to whatever was active before setup.
		if (blend != Blend.NONE) {
			RenderSystem.disableBlend();
			RenderSystem.defaultBlendFunc();
		}

		if (depthTest != DepthTest.NONE) {
			RenderSystem.disableDepthTest();
			RenderSystem.depthFunc(515);
		}

		// Reset unconditionally, leaving depth writes, all color channels and culling enabled.
		RenderSystem.depthMask(true);
		RenderSystem.colorMask(true, true, true, true);

		RenderSystem.enableCull();
	}

	/**
	 * Defaults are QUADS mode, no blending, a LEQUAL depth test, depth and alpha writes on,
	 * culling on, and no overlay or lightmap. build() does no validation, so location, shader and
	 * vertexFormat stay null unless set.
	 */
	public static final class Builder {
		private ResourceLocation location;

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

		public RenderPipeline.Builder withLocation(ResourceLocation location) {
			this.location = location;
			return this;
		}

		/**
		 * Shader and vertex format are always set together, and no setter changes the QUADS mode.
		 */
		public RenderPipeline.Builder withShader(Supplier<ShaderInstance> shader, VertexFormat vertexFormat) {
			this.shader = shader;
			this.vertexFormat = vertexFormat;
			return this;
		}

		public RenderPipeline.Builder withBlend(Blend blend) {
			this.blend = blend;
			return this;
		}

		public RenderPipeline.Builder withDepthTest(DepthTest depthTest) {
			this.depthTest = depthTest;
			return this;
		}

		public RenderPipeline.Builder withDepthWrite(boolean depthWrite) {
			this.depthWrite = depthWrite;
			return this;
		}

		public RenderPipeline.Builder withAlphaWrite(boolean alphaWrite) {
			this.alphaWrite = alphaWrite;
			return this;
		}

		public RenderPipeline.Builder withCull(boolean cull) {
			this.cull = cull;
			return this;
		}

		public RenderPipeline.Builder withOverlayAndLightmap() {
			this.overlay = true;
			this.lightmap = true;
			return this;
		}

		/**
		 * Copies the builder's current values, so later builder changes do not affect a built
		 * pipeline.
		 */
		public RenderPipeline build() {
			return new RenderPipeline(this);
		}
	}
}
