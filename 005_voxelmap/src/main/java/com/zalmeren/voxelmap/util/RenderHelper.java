/*
 * Holds the GPU buffers and CPU-side vertex writers that the minimap draws through. initialize
 * must run before anything else: it takes the device from RenderSystem, uploads fixed index
 * buffers for triangles and quads, and creates the vertex buffers, two of which stay mapped so
 * their ByteBuffers can be written directly. Textured quads go through drawSpriteRegion or
 * drawQuad3d, which transform four corners by the pose matrix and append position, UV and color
 * bytes to byteBuffer, the buffer chosen by beginFrame. The count methods then read how much was
 * written. drawSolidQuad instead fills a one-quad mapped buffer and issues its own indexed draw.
 */
package com.zalmeren.voxelmap.util;

import com.zalmeren.voxelmap.textures.Sprite;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import net.minecraft.resources.Identifier;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.system.MemoryUtil;

public final class RenderHelper {
    /**
     * Set once by initialize and used by every init helper, so any of them called before
     * initialize would fail on a null device.
     */
    private static GpuDevice device = null;

    /**
     * Number of quads (or triangles) the shared index buffers and the big vertex buffers are sized
     * for; every index buffer and large vertex buffer is derived from it.
     */
    private static int capacity = 262144;

    /**
     * Holds indices 0,1,2, 3,4,5, and so on, so triangle n reads vertices 3n to 3n+2 with no
     * sharing between triangles.
     */
    public static GpuBuffer triIbo;
    /**
     * After initialize this is the int-indexed buffer built by initQuadIndexBuffer, which turns
     * each run of four vertices into two triangles.
     */
    public static GpuBuffer quadIbo;
    private static GpuBuffer singleQuadPosColorVbo;
    public static GpuBuffer singleQuadPosTexColorVbo;
    public static GpuBuffer posTexColorVbo;
    public static ByteBuffer posTexColorVboMapped;
    public static GpuBuffer posTexColorVbo2;
    /**
     * Mapped views kept open after creation so their data() buffers stay writable; shutdown closes
     * them.
     */
    private static GpuBuffer.MappedView mappedPosColor;
    private static GpuBuffer.MappedView mappedPosTexColor;

    /**
     * The writable bytes of singleQuadPosColorVbo, refilled on each drawSolidQuad call.
     */
    private static ByteBuffer posColorByteBuf;

    /**
     * Scratch corners reused by every draw method, so their values only last until the next draw
     * call.
     */
    private static final Vector4f vector0 = new Vector4f();
    private static final Vector4f vector1 = new Vector4f();
    private static final Vector4f vector2 = new Vector4f();
    private static final Vector4f vector3 = new Vector4f();

    private static final int SOLID_VERTEX_SIZE = 16;      // 3*4 + 4 bytes
    /**
     * CPU staging copy of one solid quad, 4 vertices of 16 bytes = 64 bytes, copied into
     * posColorByteBuf in one put.
     */
    private static final byte[] quadVertsSolid = new byte[(SOLID_VERTEX_SIZE) * 4];

    public static final int POS_TEX_COLOR_VERTEX_SIZE = 24; // 3*4 + 2*4 + 4 bytes
    /**
     * 4 * 24 = 96 bytes per textured quad.
     */
    public static final int BYTES_PER_QUAD = 4 * POS_TEX_COLOR_VERTEX_SIZE;

    /**
     * 3 * 24 = 72 bytes per textured triangle.
     */
    public static final int BYTES_PER_TRI = 3 * POS_TEX_COLOR_VERTEX_SIZE;

    public static final Identifier WHITE_TEXTURE = Identifier.fromNamespaceAndPath("voxelmap", "images/white.png");

    /**
     * Target of every putPosTexColorVertex write; it stays null until beginFrame is called, and
     * each write advances its position.
     */
    public static ByteBuffer byteBuffer;

    /**
     * The order matters: initQuadIndexBuffer closes the quadIbo that initSingleQuadIndexBuffer
     * created, so the single-quad builder must run first.
     */
    public static void initialize() {
        device = RenderSystem.getDevice();

        initTriIndexBuffer();
        initSingleQuadIndexBuffer();
        initQuadIndexBuffer();
        initSingleQuadPosColorVbo();
        initSingleQuadPosTexColorVbo();
        initPosTexColorVbo();
        initPosTexColorVbo2();
    }

    private static void initTriIndexBuffer() {
        // Build and upload a tris IBO
        final int indexCount = capacity * 3;
        // For capacity 262144 this is 786432 indices, or 3145728 bytes. This memory lives outside
        // the Java heap, and only the memFree below releases it.
        ByteBuffer byteBuf = MemoryUtil.memAlloc(indexCount * 4); // 4 bytes per int: vertices go past 65535
        IntBuffer intBuf = byteBuf.asIntBuffer();

        // Triangle q uses vertices 3q..3q+2, e.g. q = 2 gives indices 6, 7, 8.
        for (int q = 0; q < capacity; q++) {
            int base = q * 3; // vertex base for this triangle

            // triangle (v0,v1,v2)
            intBuf.put(base + 0);
            intBuf.put(base + 1);
            intBuf.put(base + 2);
        }

        // The puts went through the int view, which keeps its own position. byteBuf stays at 0,
        // so remaining() is the full byte size used below.
        byteBuf.position(0);

        // Sized from byteBuf.remaining(), which is the full allocation because byteBuf's own
        // position never moved.
        triIbo = device.createBuffer(() -> "voxelmap_minimap_tri_ibo", 72, byteBuf.remaining());

        final CommandEncoder encoder = device.createCommandEncoder();
        encoder.writeToBuffer(triIbo.slice(0, byteBuf.remaining()), byteBuf);

        // Safe to free right after writeToBuffer because the data is handed to the encoder for
        // upload before this point.
        MemoryUtil.memFree(byteBuf);
    }

    private static void initSingleQuadIndexBuffer() {
        // Build a single quad index buffer
        ByteBuffer byteBuf = MemoryUtil.memAlloc(6 * 2); // 2 bytes per short
        ShortBuffer shortBuf = byteBuf.asShortBuffer();

        // 1st triangle (v0,v1,v2)
        shortBuf.put((short) 0);
        shortBuf.put((short) 1);
        shortBuf.put((short) 2);

        // 2nd triangle (v2,v3,v0)
        shortBuf.put((short) 2);
        shortBuf.put((short) 3);
        shortBuf.put((short) 0);

        // Rewinds byteBuf, whose position the short view never moved, so remaining() is the full
        // 12 bytes.
        byteBuf.position(0);

        quadIbo = device.createBuffer(() -> "voxelmap_quad_ibo_single", 72, byteBuf.remaining());

        final CommandEncoder encoder = device.createCommandEncoder();
        encoder.writeToBuffer(quadIbo.slice(0, byteBuf.remaining()), byteBuf);

        MemoryUtil.memFree(byteBuf);
    }

    private static void initQuadIndexBuffer() {
        // Build and upload a quad IBO
        final int indexCount = capacity * 6;
        // For capacity 262144 this is 1572864 indices, or 6291456 bytes.
        ByteBuffer byteBuf = MemoryUtil.memAlloc(indexCount * 4); // 4 bytes per int: vertices go past 65535
        IntBuffer intBuf = byteBuf.asIntBuffer();

        // Quad q uses vertices 4q..4q+3; q = 1 gives indices 4,5,6 and 6,7,4.
        for (int q = 0; q < capacity; q++) {
            int base = q * 4; // vertex base for this quad

            // 1st triangle (v0,v1,v2)
            intBuf.put(base + 0);
            intBuf.put(base + 1);
            intBuf.put(base + 2);

            // 2nd triangle (v2,v3,v0)
            intBuf.put(base + 2);
            intBuf.put(base + 3);
            intBuf.put(base + 0);
        }

        byteBuf.position(0);

        // Closes the 12-byte short-indexed buffer and replaces it, so quadIbo from here on holds
        // int indices for every one of the capacity quads.
        quadIbo.close();
        quadIbo = device.createBuffer(() -> "voxelmap_minimap_quad_ibo", 72, byteBuf.remaining());

        final CommandEncoder encoder = device.createCommandEncoder();
        encoder.writeToBuffer(quadIbo.slice(0, byteBuf.remaining()), byteBuf);

        MemoryUtil.memFree(byteBuf);
    }

    private static void initSingleQuadPosColorVbo() {
        final int totalSize = SOLID_VERTEX_SIZE * 4;

        singleQuadPosColorVbo = device.createBuffer(() -> "voxelmap_quad_vbo_pos_color_single", 34, totalSize);
        // Mapped once and left open for drawSolidQuad; shutdown closes the mapping.
        mappedPosColor = device.createCommandEncoder().mapBuffer(singleQuadPosColorVbo, false, true);
        // Writing into this buffer is how drawSolidQuad updates the GPU vertex data; nothing else
        // uploads it.
        posColorByteBuf = mappedPosColor.data();
    }

    private static void initSingleQuadPosTexColorVbo() {
        final int totalSize = BYTES_PER_QUAD;

        // Only created here; its contents come from whatever code writes to it elsewhere.
        singleQuadPosTexColorVbo = device.createBuffer(() -> "voxelmap_quad_vbo_pos_tex_color_single", 34, totalSize);
    }

    private static void initPosTexColorVbo() {
        // 96 * 262144 = 25165824 bytes for the default capacity.
        final int totalSize = BYTES_PER_QUAD * capacity;

        posTexColorVbo = RenderHelper.device.createBuffer(() -> "voxelmap_quad_vbo_pos_tex_color", 34, totalSize);

        // This local device shadows the static one but comes from the same RenderSystem.getDevice
        // call.
        GpuDevice device = RenderSystem.getDevice();
        CommandEncoder encoder = device.createCommandEncoder();
        mappedPosTexColor = encoder.mapBuffer(posTexColorVbo, false, true);
        // Exposed so callers can pass it to beginFrame and write quads straight into the mapped
        // GPU memory.
        posTexColorVboMapped = mappedPosTexColor.data();
    }

    private static void initPosTexColorVbo2() {
        final int totalSize = BYTES_PER_QUAD * capacity;

        // Same size as posTexColorVbo but left unmapped and created with different usage flags.
        posTexColorVbo2 = device.createBuffer(() -> "voxelmap_quad_vbo_pos_tex_color2", 42, totalSize);
    }

    /**
     * Must be called before any putPosTexColorVertex write; clear resets position to 0 and limit
     * to capacity, so earlier vertex data is overwritten, not appended to.
     */
    public static void beginFrame(ByteBuffer bb) {
        byteBuffer = bb;
        byteBuffer.clear();
        byteBuffer.position(0);
    }

    public static int quadCount() {
        // Integer division of bytes written: position 960 gives 960 / 96 = 10 quads.
        return byteBuffer.position() / BYTES_PER_QUAD;
    }

    public static int triCount() {
        // With 960 bytes written this gives 960 / 72 = 13, the remainder being dropped.
        return byteBuffer.position() / BYTES_PER_TRI;
    }

    public static int vertexCount() {
        // 960 bytes gives 960 / 24 = 40 vertices.
        return byteBuffer.position() / POS_TEX_COLOR_VERTEX_SIZE;
    }

    /**
     * The null checks let this run even if initialize never completed; the GPU buffers themselves
     * are not closed here.
     */
    public static void shutdown() {
        if (mappedPosColor != null) {
            mappedPosColor.close();
        }
        if (mappedPosTexColor != null) {
            mappedPosTexColor.close();
        }
    }

    // -------------------------------------------------------------------------
    // Flat-Color Drawing
    // -------------------------------------------------------------------------
    public static void drawSolidQuad(RenderPass pass, PoseStack poseStack, float left, float top, float right, float bottom, float r, float g, float b, float a) {
        // Uses the same pose transform as drawSpriteRegion but writes to the one-quad buffer and
        // draws immediately, so the caller must supply an open pass with a position-color pipeline
        // bound.
        Matrix4f mat = poseStack.last().pose();

        vector0.set(left, bottom, 0f, 1f).mul(mat); // bottom-left
        vector1.set(right, bottom, 0f, 1f).mul(mat); // bottom-right
        vector2.set(right, top, 0f, 1f).mul(mat); // top-right
        vector3.set(left, top, 0f, 1f).mul(mat); // top-left

        // Write 4 vertices directly into our byte array
        //      Quad layout:
        //      0: bottom-left
        //      1: top-left
        //      2: top-right
        //      3: bottom-right
        putSolidVertex(0, vector0, r, g, b, a); // bottom-left
        putSolidVertex(1, vector3, r, g, b, a); // top-left
        putSolidVertex(2, vector2, r, g, b, a); // top-right
        putSolidVertex(3, vector1, r, g, b, a); // bottom-right
        posColorByteBuf.position(0);
        // Overwrites the same 64 bytes each call, so only one solid quad is ever resident; the
        // draw below must use it before the next call.
        posColorByteBuf.put(quadVertsSolid);

        pass.setVertexBuffer(0, singleQuadPosColorVbo);
        pass.setIndexBuffer(quadIbo, VertexFormat.IndexType.INT);
        // Draws 6 indices starting at index 0, i.e. only the first quad's two triangles from the
        // shared quad index buffer.
        pass.drawIndexed(0, 0, 6, 1);
    }

    /**
     * Bypasses the vertex buffers and draws through GuiGraphicsExtractor with integer pixel
     * coordinates.
     */
    public static void drawCenteredQuadGui(GuiGraphicsExtractor gg, Identifier texture, float x, float y, float size) {
        final float half = size / 2f;
        // The cast truncates toward zero: x = 10.7, size = 5 gives x0 = (int) 8.2 = 8, and the
        // size is also truncated to 5.
        int x0 = (int) (x - half);
        int y0 = (int) (y - half);
        // Passes 0..1 ranges, so the whole texture is mapped onto the square.
        gg.blit(texture, x0, y0, (int) size, (int) size, 0f, 1f, 0f, 1f);
    }

    /**
     * Full 0..1 texture range, white and opaque.
     */
    public static void drawQuad(PoseStack poseStack, float x0, float y0, float x1, float y1) {
        drawQuad(poseStack, x0, y0, x1, y1, 0f, 0f, 1f, 1f);
    }

    public static void drawQuad(PoseStack poseStack, float x0, float y0, float x1, float y1, float u0, float v0, float u1, float v1) {
        // Note the argument order: drawSpriteRegion takes UVs before positions.
        drawSpriteRegion(poseStack, u0, v0, u1, v1, x0, y0, x1, y1, 1f, 1f, 1f, 1f);
    }

    /**
     * White, fully opaque tint.
     */
    public static void drawCenteredQuad(PoseStack poseStack, float x, float y, float size) {
        drawCenteredQuad(poseStack, x, y, size, 1f, 1f, 1f, 1f);
    }

    /**
     * size = 10 at (50, 20) gives the rectangle 45..55 by 15..25.
     */
    public static void drawCenteredQuad(PoseStack poseStack, float x, float y, float size, float r, float g, float b, float a) {
        float half = size * 0.5f;

        float left = x - half;
        float top = y - half;
        float right = x + half;
        float bottom = y + half;

        drawSpriteRegion(poseStack, 0f, 0f, 1f, 1f, left, top, right, bottom, r, g, b, a);
    }

    /**
     * Takes width and height instead of a second corner, converting them to x + w and y + h.
     */
    public static void drawUVQuad(PoseStack poseStack, float u0, float v0, float u1, float v1, float x, float y, float w, float h, float r, float g, float b, float a) {
        drawSpriteRegion(poseStack, u0, v0, u1, v1, x, y, x + w, y + h, r, g, b, a);
    }

    public static void drawCenteredSpriteQuad(PoseStack poseStack, Sprite sprite, float x, float y, float size, float r, float g, float b, float a) {
        Matrix4f mat = poseStack.last().pose();
        drawCenteredSpriteQuad(mat, sprite, x, y, size, r, g, b, a);
    }

    /**
     * Centers the square on (x, y) and maps the sprite's own UV bounds onto it.
     */
    public static void drawCenteredSpriteQuad(Matrix4f mat, Sprite sprite, float x, float y, float size, float r, float g, float b, float a) {
        float half = size * 0.5f;

        float left = x - half;
        float top = y - half;
        float right = x + half;
        float bottom = y + half;

        drawSpriteRegion(mat, sprite.getMinU(), sprite.getMinV(), sprite.getMaxU(), sprite.getMaxV(), left, top, right, bottom, r, g, b, a);
    }

    public static void drawSpriteRegion(PoseStack poseStack, float u0, float v0, float u1, float v1, float x0, float y0, float x1, float y1, float r, float g, float b, float a) {
        Matrix4f mat = poseStack.last().pose();
        drawSpriteRegion(mat, u0, v0, u1, v1, x0, y0, x1, y1, r, g, b, a);
    }

    /**
     * Appends 4 vertices, 96 bytes, to byteBuffer, so beginFrame must have been called and at
     * least 96 bytes must remain, or the puts throw BufferOverflowException.
     */
    public static void drawSpriteRegion(Matrix4f mat, float u0, float v0, float u1, float v1, float x0, float y0, float x1, float y1, float r, float g, float b, float a) {
        // Pre-transform the rectangle vertices
        vector0.set(x0, y0, 0f, 1f).mul(mat); // bottom-left
        vector1.set(x1, y0, 0f, 1f).mul(mat); // bottom-right
        vector2.set(x1, y1, 0f, 1f).mul(mat); // top-right
        vector3.set(x0, y1, 0f, 1f).mul(mat); // top-left

        //      Quad layout (counter-clockwise):
        //
        //      3 ---- 2    <- top (y1)
        //      |      |
        //      0 ---- 1    <- bottom (y0)
        putPosTexColorVertex(vector0, u0, v0, r, g, b, a); // bottom-left
        putPosTexColorVertex(vector1, u1, v0, r, g, b, a); // bottom-right
        putPosTexColorVertex(vector2, u1, v1, r, g, b, a); // top-right
        putPosTexColorVertex(vector3, u0, v1, r, g, b, a); // top-left
    }

    /**
     * Uses the full 0..1 UV range with the given tint.
     */
    public static void drawQuad3dColored(PoseStack poseStack, Vector4f vec0, Vector4f vec1, Vector4f vec2, Vector4f vec3, float r, float g, float b, float a) {
        drawQuad3d(poseStack, vec0, vec1, vec2, vec3, 0f, 0f, 1f, 1f, r, g, b, a);
    }

    /**
     * White, fully opaque tint.
     */
    public static void drawQuad3d(PoseStack poseStack, Vector4f vec0, Vector4f vec1, Vector4f vec2, Vector4f vec3, float u0, float v0, float u1, float v1) {
        drawQuad3d(poseStack, vec0, vec1, vec2, vec3, u0, v0, u1, v1, 1f, 1f, 1f, 1f);
    }

    /**
     * The four input vectors are copied, not changed, so the caller's vectors keep their
     * untransformed values.
     */
    public static void drawQuad3d(PoseStack poseStack, Vector4f vec0, Vector4f vec1, Vector4f vec2, Vector4f vec3, float u0, float v0, float u1, float v1, float r, float g, float b, float a) {
        Matrix4f mat = poseStack.last().pose();

        // Pre-transform the rectangle vertices
        vector0.set(vec0).mul(mat); // bottom-left
        vector1.set(vec1).mul(mat); // bottom-right
        vector2.set(vec2).mul(mat); // top-right
        vector3.set(vec3).mul(mat); // top-left

        //      Quad layout (counter-clockwise):
        //
        //      3 ---- 2    <- top (y1)
        //      |      |
        //      0 ---- 1    <- bottom (y0)
        putPosTexColorVertex(vector0, u0, v0, r, g, b, a); // bottom-left
        putPosTexColorVertex(vector1, u1, v0, r, g, b, a); // bottom-right
        putPosTexColorVertex(vector2, u1, v1, r, g, b, a); // top-right
        putPosTexColorVertex(vector3, u0, v1, r, g, b, a); // top-left
    }

    /**
     * Vertex i starts at byte 16i, e.g. vertex 2 at 32: x, y, z floats at 32, 36 and 40, then RGBA
     * at 44..47.
     */
    private static void putSolidVertex(int i, Vector4f v, float r, float g, float b, float a) {
        final int base = i * SOLID_VERTEX_SIZE;

        // Inject 32-bit float values into byte array manually (no ByteBuffer needed)
        putFloat(quadVertsSolid, base + 0, v.x());
        putFloat(quadVertsSolid, base + 4, v.y());
        putFloat(quadVertsSolid, base + 8, v.z());

        // colors: simple cast float to int
        quadVertsSolid[base + 12] = (byte) (r * 255);
        quadVertsSolid[base + 13] = (byte) (g * 255);
        quadVertsSolid[base + 14] = (byte) (b * 255);
        quadVertsSolid[base + 15] = (byte) (a * 255);
    }


    /**
     * Writes one 24-byte vertex, 3 position floats, 2 UV floats and 4 color bytes, at byteBuffer's
     * current position and advances it.
     */
    static void putPosTexColorVertex(Vector4f v, float u, float v1, float r, float g, float b, float a) {
        putFloat(v.x());
        putFloat(v.y());
        putFloat(v.z());

        putFloat(u);
        putFloat(v1);

        byteBuffer.put((byte)(r * 255));
        byteBuffer.put((byte)(g * 255));
        byteBuffer.put((byte)(b * 255));
        byteBuffer.put((byte)(a * 255));
    }

    /**
     * Writes the float bits lowest byte first, the same little-endian layout as the array variant,
     * whatever order byteBuffer is set to.
     */
    private static void putFloat(float f) {
        int bits = Float.floatToIntBits(f);
        byteBuffer.put((byte)  bits);
        byteBuffer.put((byte) (bits >> 8));
        byteBuffer.put((byte) (bits >> 16));
        byteBuffer.put((byte) (bits >> 24));
    }

    /**
     * Same little-endian write as the other putFloat, into a byte array at a fixed offset instead
     * of advancing a buffer position.
     */
    private static void putFloat(byte[] arr, int offset, float f) {
        int bits = Float.floatToIntBits(f);
        arr[offset]     = (byte)  bits;
        arr[offset + 1] = (byte) (bits >> 8);
        arr[offset + 2] = (byte) (bits >> 16);
        arr[offset + 3] = (byte) (bits >> 24);
    }
}
