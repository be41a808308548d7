/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix4f;

/**
 * Draws the level from the main camera. The shader getters and overlayTexture/lightTexture are the
 * older host's, used by the back-ported rendering classes.
 */
public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final OverlayTexture overlayTexture = new OverlayTexture();
    private final LightTexture lightTexture = new LightTexture();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public static ShaderInstance getPositionColorShader() {
        return null;
    }

    public static ShaderInstance getPositionTexColorShader() {
        return null;
    }

    public static ShaderInstance getRendertypeEntityCutoutShader() {
        return null;
    }

    public Camera getMainCamera() {
        return this.mainCamera;
    }

    public OverlayTexture overlayTexture() {
        return this.overlayTexture;
    }

    public LightTexture lightTexture() {
        return this.lightTexture;
    }

    /** The level, drawn from the main camera set up on the player. */
    public void renderLevel(DeltaTracker deltaTracker) {
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        Window window = this.minecraft.getWindow();
        this.mainCamera.setup(this.minecraft.level, this.minecraft.player, false, false, partialTick);
        Matrix4f modelView = new Matrix4f().rotateX((float) Math.toRadians(this.mainCamera.getXRot()))
                .rotateY((float) Math.toRadians(this.mainCamera.getYRot() + 180.0F));
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(70.0), (float) window.getWidth() / window.getHeight(), 0.05F, 1024.0F);
        this.minecraft.levelRenderer.renderLevel(deltaTracker, false, this.mainCamera, this, this.lightTexture, modelView, projection);
    }
}
