/*
 * After the level finishes rendering, loads the level's model-view matrix into the shared
 * RenderUtils matrix stack and passes it, with the main camera and partial tick, to
 * onRenderWaypoints.
 */
package com.zalmeren.voxelmap.mixins;

import com.zalmeren.voxelmap.VoxelConstants;
import com.zalmeren.voxelmap.rendering.RenderUtils;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
public abstract class MixinWorldRenderer {
    @Inject(method = "renderLevel", at = @At("RETURN"))
    private void onRenderLevel(DeltaTracker deltaTracker, boolean renderOutline, Camera camera, GameRenderer gameRenderer, LightTexture lightTexture, Matrix4f modelViewMatrix, Matrix4f projectionMatrix, CallbackInfo ci) {
        Matrix4fStack matrixStack = RenderUtils.getMatrixStack();
        // Pushing before set keeps the previous top of the shared stack, and the pop after the
        // call restores it, so the stack is left as it was found.
        matrixStack.pushMatrix();
        matrixStack.set(modelViewMatrix);
        VoxelConstants.onRenderWaypoints(matrixStack, Minecraft.getInstance().gameRenderer.getMainCamera(), Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false));
        matrixStack.popMatrix();
    }
}
