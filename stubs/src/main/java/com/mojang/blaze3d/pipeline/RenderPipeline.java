/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

/** The fixed state of a draw: shaders, samplers, blending, vertex format, depth and culling. */
public class RenderPipeline {
    private final Identifier location;
    private final String vertexShader;
    private final String fragmentShader;
    private final List<String> samplers;
    private final BlendFunction blend;
    private final VertexFormat vertexFormat;
    private final VertexFormat.Mode vertexFormatMode;
    private final DepthTestFunction depthTestFunction;
    private final boolean writeDepth;
    private final boolean cull;

    private RenderPipeline(Builder b) {
        this.location = b.location;
        this.vertexShader = b.vertexShader;
        this.fragmentShader = b.fragmentShader;
        this.samplers = List.copyOf(b.samplers);
        this.blend = b.blend;
        this.vertexFormat = b.vertexFormat;
        this.vertexFormatMode = b.vertexFormatMode;
        this.depthTestFunction = b.depthTestFunction;
        this.writeDepth = b.writeDepth;
        this.cull = b.cull;
    }

    public static Builder builder(Snippet... snippets) {
        Builder builder = new Builder();
        for (Snippet snippet : snippets) {
            builder.apply(snippet.builder);
        }
        return builder;
    }

    public Identifier getLocation() {
        return this.location;
    }

    public String getVertexShader() {
        return this.vertexShader;
    }

    public String getFragmentShader() {
        return this.fragmentShader;
    }

    public List<String> getSamplers() {
        return this.samplers;
    }

    public BlendFunction getBlendFunction() {
        return this.blend;
    }

    public VertexFormat getVertexFormat() {
        return this.vertexFormat;
    }

    public VertexFormat.Mode getVertexFormatMode() {
        return this.vertexFormatMode;
    }

    public DepthTestFunction getDepthTestFunction() {
        return this.depthTestFunction;
    }

    public boolean isWriteDepth() {
        return this.writeDepth;
    }

    public boolean isCull() {
        return this.cull;
    }

    @Override
    public String toString() {
        return String.valueOf(this.location);
    }

    /** A part of a pipeline's settings that builders start from. */
    public static final class Snippet {
        private final Builder builder;

        private Snippet(Builder builder) {
            this.builder = builder;
        }
    }

    public static final class Builder {
        private Identifier location;
        private String vertexShader;
        private String fragmentShader;
        private final List<String> samplers = new ArrayList<>();
        private BlendFunction blend;
        private VertexFormat vertexFormat;
        private VertexFormat.Mode vertexFormatMode;
        private DepthTestFunction depthTestFunction = DepthTestFunction.LEQUAL_DEPTH_TEST;
        private boolean writeDepth = true;
        private boolean cull = true;

        private Builder() {
        }

        private void apply(Builder other) {
            this.location = other.location != null ? other.location : this.location;
            this.vertexShader = other.vertexShader != null ? other.vertexShader : this.vertexShader;
            this.fragmentShader = other.fragmentShader != null ? other.fragmentShader : this.fragmentShader;
            this.samplers.addAll(other.samplers);
            this.blend = other.blend != null ? other.blend : this.blend;
            this.vertexFormat = other.vertexFormat != null ? other.vertexFormat : this.vertexFormat;
            this.vertexFormatMode = other.vertexFormatMode != null ? other.vertexFormatMode : this.vertexFormatMode;
            this.depthTestFunction = other.depthTestFunction;
            this.writeDepth = other.writeDepth;
            this.cull = other.cull;
        }

        public Builder withLocation(String location) {
            this.location = Identifier.withDefaultNamespace(location);
            return this;
        }

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withVertexShader(String shader) {
            this.vertexShader = shader;
            return this;
        }

        public Builder withFragmentShader(String shader) {
            this.fragmentShader = shader;
            return this;
        }

        public Builder withSampler(String sampler) {
            this.samplers.add(sampler);
            return this;
        }

        public Builder withBlend(BlendFunction blend) {
            this.blend = blend;
            return this;
        }

        public Builder withVertexFormat(VertexFormat format, VertexFormat.Mode mode) {
            this.vertexFormat = format;
            this.vertexFormatMode = mode;
            return this;
        }

        public Builder withDepthTestFunction(DepthTestFunction function) {
            this.depthTestFunction = function;
            return this;
        }

        public Builder withDepthWrite(boolean writeDepth) {
            this.writeDepth = writeDepth;
            return this;
        }

        public Builder withCull(boolean cull) {
            this.cull = cull;
            return this;
        }

        public Snippet buildSnippet() {
            Builder copy = new Builder();
            copy.apply(this);
            return new Snippet(copy);
        }

        /**
         * Only a missing location is rejected here; the host's builder also throws when the vertex
         * shader, fragment shader, vertex format or mode is unset, so a pipeline built without
         * them passes in this stub and fails there.
         */
        public RenderPipeline build() {
            if (this.location == null) {
                throw new IllegalStateException("a render pipeline needs a location");
            }
            return new RenderPipeline(this);
        }
    }
}
