/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.textures.GpuTextureView;

/**
 * The overlay (hurt/white flash) texture; NO_OVERLAY leaves a model as it is. setup/teardownOverlayColor
 * are the older host's, used by the back-ported rendering.RenderPipeline.
 */
public class OverlayTexture {
    public static final int NO_OVERLAY = 10 << 16;
    private final GpuTextureView textureView = new GpuTextureView("Entity Color Overlay", 16, 16);

    public GpuTextureView getTextureView() {
        return this.textureView;
    }

    public void setupOverlayColor() {
    }

    public void teardownOverlayColor() {
    }
}
