/*
 * Hooks the end of Camera.setup so that, while a GuiSubworldsSelect screen is the current screen,
 * the camera circles a fixed point instead of following the focused entity. Otherwise it only
 * copies the entity's getViewYRot value into a yaw field added to Camera. An orbit therefore begins
 * from the last copied value and keeps adding to it on every later setup call.
 */
package com.zalmeren.voxelmap.mixins;

import com.zalmeren.voxelmap.VoxelConstants;
import com.zalmeren.voxelmap.gui.GuiSubworldsSelect;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Camera.class)
public abstract class MixinCamera {
    @Shadow
    protected abstract void setRotation(float yaw, float pitch);

    @Shadow
    protected abstract void move(double x, double y, double z);

    @Shadow
    public abstract Entity getEntity();

    @Unique
    private final Minecraft minecraft = VoxelConstants.getMinecraft();

    @Unique
    private float yaw;

    /**
     * Injecting at TAIL runs these calls after Camera's own setup work, so the rotation and offset
     * set here are the last ones applied in that call.
     */
    @Inject(method = "setup", at = @At("TAIL"))
    private void afterCameraSetup(BlockGetter blockGetter, Entity focusedEntity, boolean thirdPerson, boolean inverseView, float tickDelta, CallbackInfo callbackInfo) {
        if (!(minecraft.gui.screen() instanceof GuiSubworldsSelect)) {
            this.yaw = getEntity().getViewYRot(tickDelta);
        } else {
            // Slowly orbit the camera while the subworld selection screen is open
            float delta = minecraft.getTimer().getGameTimeDeltaTicks();
            float diff = 5.0f * delta;
            // With delta 1.0 the base step is 5; it is scaled by 1 + 0.7 × cos of (yaw + 45)
            // / 45 · π, so the step size changes as the yaw advances.
            this.yaw += diff * (1.0f + 0.7f * Mth.cos((float) ((this.yaw + 45.0) / 45.0 * Math.PI)));
            setRotation(this.yaw, 0.0f);
            float distance = 0.475f;
            // Passes a fixed 0.475 as the x argument and zero for y and z.
            move(distance, 0.0, 0.0);
        }
    }
}
