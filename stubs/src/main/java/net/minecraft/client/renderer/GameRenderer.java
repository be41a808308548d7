/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.texture.OverlayTexture;

/** Draws the world. The shader getters and overlayTexture/lightTexture are the older host's, used by the back-ported rendering classes. */
public class GameRenderer {
    private final OverlayTexture overlayTexture = new OverlayTexture();
    private final LightTexture lightTexture = new LightTexture();

    public static ShaderInstance getPositionColorShader() {
        return null;
    }

    public static ShaderInstance getPositionTexColorShader() {
        return null;
    }

    public static ShaderInstance getRendertypeEntityCutoutShader() {
        return null;
    }

    public OverlayTexture overlayTexture() {
        return this.overlayTexture;
    }

    public LightTexture lightTexture() {
        return this.lightTexture;
    }
}
