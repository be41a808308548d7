/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix4f;

/**
 * Draws a frame: the level from the main camera, then the GUI with the open screen. The shader
 * getters and overlayTexture/lightTexture are the older host's, used by the back-ported rendering
 * classes.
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

    public void render(DeltaTracker deltaTracker, int mouseX, int mouseY) {
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        Window window = this.minecraft.getWindow();
        if (this.minecraft.level != null && this.minecraft.player != null) {
            this.mainCamera.setup(this.minecraft.level, this.minecraft.player, false, false, partialTick);
            Matrix4f modelView = new Matrix4f().rotateX((float) Math.toRadians(this.mainCamera.getXRot()))
                    .rotateY((float) Math.toRadians(this.mainCamera.getYRot() + 180.0F));
            Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(70.0), (float) window.getWidth() / window.getHeight(), 0.05F, 1024.0F);
            this.minecraft.levelRenderer.renderLevel(deltaTracker, false, this.mainCamera, this, this.lightTexture, modelView, projection);
        }
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        Screen screen = this.minecraft.gui.screen();
        if (screen != null) {
            screen.renderWithTooltip(graphics, mouseX, mouseY, partialTick);
        }
    }
}
