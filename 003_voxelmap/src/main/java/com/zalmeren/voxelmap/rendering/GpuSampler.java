/*
 * Holds the min/mag filter and wrap settings for a GL 2D texture and applies them through
 * GlStateManager. save reads the four parameters into an array and restore writes that array back,
 * so a caller can change a texture for one render and then undo it. Every method binds the given
 * texture and leaves it bound.
 */
package com.zalmeren.voxelmap.rendering;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

/**
 * Filter and wrap settings for a GL texture. {@link #save} / {@link #restore} bracket a render to leave the texture
 * exactly as found. Must be called on the render thread.
 */
public record GpuSampler(boolean repeat, boolean linearMin, boolean linearMag, boolean mipmaps) {
    /**
     * The order fixes the meaning of each slot in the saved arrays, so save and restore must index
     * the same table.
     */
    private static final int[] PARAMETERS = {
            GL11.GL_TEXTURE_MIN_FILTER,
            GL11.GL_TEXTURE_MAG_FILTER,
            GL11.GL_TEXTURE_WRAP_S,
            GL11.GL_TEXTURE_WRAP_T
    };

    /** Capture the texture's four filter / wrap parameters, [min, mag, wrapS, wrapT]. */
    public static int[] save(int texture) {
        RenderSystem.assertOnRenderThread();
        GlStateManager._bindTexture(texture);
        int[] saved = new int[PARAMETERS.length];
        for (int i = 0; i < PARAMETERS.length; i++) {
            // Reads from the GL_TEXTURE_2D target, which only reflects the requested texture
            // because of the bind just above.
            saved[i] = GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, PARAMETERS[i]);
        }
        return saved;
    }

    /** Restore a texture's four filter / wrap parameters from a {@link #save} snapshot. */
    public static void restore(int texture, int[] saved) {
        RenderSystem.assertOnRenderThread();
        GlStateManager._bindTexture(texture);
        for (int i = 0; i < PARAMETERS.length; i++) {
            // saved needs at least four entries in PARAMETERS order, as produced by save; a
            // shorter array throws.
            GlStateManager._texParameter(GL11.GL_TEXTURE_2D, PARAMETERS[i], saved[i]);
        }
    }

    /** Apply the filter and wrap settings to a GL texture; negative ids are ignored. */
    public void apply(int texture) {
        if (texture < 0) {
            return;
        }
        // Unlike save and restore, this call may also run during render-system init.
        RenderSystem.assertOnRenderThreadOrInit();
        GlStateManager._bindTexture(texture);
        // With mipmaps, levels are always blended linearly; linearMin only picks filtering within
        // a level. The mag filter has no mipmap variant, so only linearMag affects it.
        int minFilter = mipmaps
                ? (linearMin ? GL11.GL_LINEAR_MIPMAP_LINEAR : GL11.GL_NEAREST_MIPMAP_LINEAR)
                : (linearMin ? GL11.GL_LINEAR : GL11.GL_NEAREST);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, minFilter);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, linearMag ? GL11.GL_LINEAR : GL11.GL_NEAREST);
        // Both axes always share one wrap mode: GL_REPEAT when repeat is set, otherwise
        // GL_CLAMP_TO_EDGE.
        int wrap = repeat ? GL11.GL_REPEAT : GL12.GL_CLAMP_TO_EDGE;
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, wrap);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, wrap);
    }
}
