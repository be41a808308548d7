/*
 * After LevelRenderer.renderLevel returns, draws VoxelMap's waypoints in the world using the pose
 * the level was rendered with. The shared matrix stack from RenderUtils is pushed, overwritten
 * with the top pose of the given PoseStack, and handed to VoxelConstants.onRenderWaypoints along
 * with values read from the Minecraft instance. It is then popped.
 */
package com.zalmeren.voxelmap.mixins;

import com.zalmeren.voxelmap.VoxelConstants;
import com.zalmeren.voxelmap.rendering.RenderUtils;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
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
    private void onRenderLevel(PoseStack pMatrices, float pPartialTick, long pFinishNanoTime, boolean pRenderBlockOutline, Camera pCamera, GameRenderer pGameRenderer, LightTexture pLightmapTextureManager, Matrix4f pProjectionMatrix, CallbackInfo ci) {
        Matrix4fStack matrixStack = RenderUtils.getMatrixStack();
        // Pushing before set and popping after the call restores what the shared stack held before
        // this hook; without the pop, this frame's pose would stay on top for later users.
        matrixStack.pushMatrix();
        matrixStack.set(pMatrices.m_85850_().m_252922_()); // Render waypoints with the level's current pose
        VoxelConstants.onRenderWaypoints(matrixStack, Minecraft.m_91087_().f_91063_.m_109153_(), Minecraft.m_91087_().m_91296_());
        matrixStack.popMatrix();
    }
}
