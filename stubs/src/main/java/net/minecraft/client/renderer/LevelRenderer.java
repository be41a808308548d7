/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.renderer;

import launcher.DrawRecord;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;

import org.joml.Matrix4f;

/** Draws the level; here only recorded, with the camera it was drawn from. */
public class LevelRenderer {
    public void renderLevel(DeltaTracker deltaTracker, boolean renderOutline, Camera camera, GameRenderer gameRenderer,
                            LightTexture lightTexture, Matrix4f modelViewMatrix, Matrix4f projectionMatrix) {
        DrawRecord.add(String.format("level from %.2f,%.2f,%.2f yaw %.1f pitch %.1f", camera.getPosition().x, camera.getPosition().y,
                camera.getPosition().z, camera.getYRot(), camera.getXRot()));
    }
}
