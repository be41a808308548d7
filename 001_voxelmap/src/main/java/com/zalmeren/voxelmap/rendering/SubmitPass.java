package com.zalmeren.voxelmap.rendering;

import com.zalmeren.voxelmap.VoxelConstants;
import com.zalmeren.voxelmap.textures.FontRendererWithAtlas;
import com.zalmeren.voxelmap.textures.Sprite;
import com.zalmeren.voxelmap.util.MinimapFbo;
import com.zalmeren.voxelmap.util.RenderHelper;
import com.zalmeren.voxelmap.util.RenderUtils;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.OptionalInt;
import java.util.function.BiConsumer;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.network.chat.Component;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

/**
 * A render pass into the minimap's target for the map overlays. Geometry, quads and text are
 * appended to the frame's shared vertex buffer after what the minimap drew; everything submitted
 * under one render type is drawn together, when the type changes, at {@link #nextDraw} and at
 * close. Geometry is given four vertices a quad.
 */
public final class SubmitPass implements AutoCloseable {
    private final RenderPass pass;
    private final GpuBufferSlice dynamicUniforms;
    private final FontRendererWithAtlas font;
    private VoxelMapRenderTypes.Type type;
    private int quadStart;

    public SubmitPass(MinimapFbo target, GpuBufferSlice dynamicUniforms, FontRendererWithAtlas font) {
        this.pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(() -> "voxelmap_minimap_overlays", target.view(), OptionalInt.empty());
        this.pass.setVertexBuffer(0, RenderHelper.posTexColorVbo);
        this.pass.setIndexBuffer(RenderHelper.quadIbo, VertexFormat.IndexType.INT);
        this.dynamicUniforms = dynamicUniforms;
        this.font = font;
        this.quadStart = RenderHelper.quadCount();
    }

    public void setRenderType(VoxelMapRenderTypes.Type type) {
        if (!type.equals(this.type)) {
            this.nextDraw();
            this.type = type;
        }
    }

    /** Hands the geometry the stack's current matrix and a consumer of its vertices. */
    public void submitGeometry(Matrix4fStack matrixStack, BiConsumer<Matrix4f, VertexConsumer> geometry) {
        geometry.accept(matrixStack, new QuadVertices());
    }

    /** A quad of the whole texture at (x, y), width by height, at depth z. */
    public void submitQuad(Matrix4fStack matrixStack, float x, float y, float z, float width, float height, int color) {
        this.quad(matrixStack, 0.0F, 0.0F, 1.0F, 1.0F, x, y, z, width, height, color);
    }

    /** A quad of the sprite's part of its atlas. */
    public void submitQuad(Matrix4fStack matrixStack, Sprite sprite, float x, float y, float z, float width, float height, int color) {
        this.quad(matrixStack, sprite.getMinU(), sprite.getMinV(), sprite.getMaxU(), sprite.getMaxV(), x, y, z, width, height, color);
    }

    /** Text centred on x in the minimap font, outlined or shadowed. */
    public void submitCenteredText(Matrix4fStack matrixStack, Component text, float x, float y, float z, int color, boolean outline) {
        this.setRenderType(VoxelMapRenderTypes.GUI_TEXTURED_GEQUAL_DEPTH.apply(this.font.getAtlasLocation()));
        String string = text.getString();
        this.font.drawString(new Matrix4f(matrixStack).translate(0.0F, 0.0F, z), string, x - this.font.width(string) / 2.0F, y, color, outline);
    }

    private void quad(Matrix4f matrix, float u0, float v0, float u1, float v1, float x, float y, float z, float width, float height, int color) {
        RenderHelper.drawSpriteRegion(new Matrix4f(matrix).translate(0.0F, 0.0F, z), u0, v0, u1, v1, x, y, x + width, y + height,
                (color >> 16 & 0xFF) / 255.0F, (color >> 8 & 0xFF) / 255.0F, (color & 0xFF) / 255.0F, (color >>> 24) / 255.0F);
    }

    /** Draws what was submitted since the last draw, if anything. */
    public void nextDraw() {
        int count = RenderHelper.quadCount() - this.quadStart;
        if (count > 0 && this.type != null) {
            AbstractTexture texture = VoxelConstants.getMinecraft().getTextureManager().getTexture(this.type.texture());
            if (texture == null) {
                throw new IllegalStateException("texture " + this.type.texture() + " is not loaded");
            }
            this.pass.setPipeline(this.type.pipeline());
            RenderSystem.bindDefaultUniforms(this.pass);
            this.pass.setUniform("DynamicTransforms", this.dynamicUniforms);
            this.pass.bindTexture("Sampler0", texture.getTextureView(), RenderUtils.linearSampler);
            this.pass.drawIndexed(0, this.quadStart * 6, count * 6, 1);
        }
        this.quadStart = RenderHelper.quadCount();
    }

    @Override
    public void close() {
        this.nextDraw();
        this.pass.close();
    }

    /** Writes each vertex once its attributes are given: position, uv at the texture's middle, colour. */
    private static final class QuadVertices implements VertexConsumer {
        private boolean pending;
        private float x;
        private float y;
        private float z;
        private int color = -1;

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            this.flush();
            this.pending = true;
            this.x = x;
            this.y = y;
            this.z = z;
            this.color = -1;
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            this.color = alpha << 24 | red << 16 | green << 8 | blue;
            this.flush();
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }

        private void flush() {
            if (this.pending) {
                this.pending = false;
                ByteBuffer buffer = RenderHelper.byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                buffer.putFloat(this.x).putFloat(this.y).putFloat(this.z).putFloat(0.5F).putFloat(0.5F);
                buffer.put((byte) (this.color >> 16)).put((byte) (this.color >> 8)).put((byte) this.color).put((byte) (this.color >>> 24));
            }
        }
    }
}
