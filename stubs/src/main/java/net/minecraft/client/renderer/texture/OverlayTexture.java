/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.renderer.texture;

/**
 * The overlay (hurt/white flash) texture; NO_OVERLAY leaves a model as it is. setup/teardownOverlayColor
 * are the older host's, used by the back-ported rendering.RenderPipeline.
 */
public class OverlayTexture {
    public static final int NO_OVERLAY = 10 << 16;

    public void setupOverlayColor() {
    }

    public void teardownOverlayColor() {
    }
}
