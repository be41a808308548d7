/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.renderer.texture;

/** The overlay (hurt/white flash) texture. setup/teardownOverlayColor are the older host's, used by the back-ported rendering.RenderPipeline. */
public class OverlayTexture {
    public void setupOverlayColor() {
    }

    public void teardownOverlayColor() {
    }
}
