/*
 * After the camera setup method runs, the camera entity's yaw is tracked each frame unless a
 * GuiSubworldsSelect screen is open. While that screen is open, the yaw keeps advancing from its
 * last value instead. The camera is then re-aimed with pitch 0 and given an offset of 0.475 along
 * x.
 */
package com.zalmeren.voxelmap.mixins;

import com.zalmeren.voxelmap.VoxelConstants;
import com.zalmeren.voxelmap.gui.GuiSubworldsSelect;

import net.minecraft.class_1297;
import net.minecraft.class_1922;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_4184.class)
public abstract class MixinCamera {
    @Unique private final class_310 minecraft = VoxelConstants.getMinecraft();
    /**
     * Kept between frames, so the rotation continues from the last yaw recorded before the screen
     * opened.
     */
    @Unique private float yaw;

    @Shadow protected abstract void method_19325(float yaw, float pitch);
    @Shadow protected abstract void method_19324(double x, double y, double z);
    @Shadow public abstract class_1297 method_19331();

    @Inject(method = "method_19321(Lnet/minecraft/class_1922;Lnet/minecraft/class_1297;ZZF)V", at = @At("TAIL"))
    private void afterCameraSetup(class_1922 level, class_1297 entity, boolean detached, boolean mirrored, float partialTick, CallbackInfo ci) {
        if (!(this.minecraft.field_1755 instanceof GuiSubworldsSelect)) {
            this.yaw = this.method_19331().method_5705(partialTick);
        } else {
            float frameDelta = this.minecraft.method_1534();
            float speed = 5.0F * frameDelta;
            // The step is 5 × frameDelta, scaled by 1 + 0.7 × method_15362 of ((yaw + 45) / 45) ×
            // π, so the rate varies with the current yaw. With frameDelta 1 and a factor of 1, yaw
            // grows by 5.
            this.yaw += speed * (1.0F + 0.7F * class_3532.method_15362((float)((this.yaw + 45.0) / 45.0 * 3.141592653589793)));
            this.method_19325(this.yaw, 0.0F);
            float radius = 0.475F;
            // This runs after method_19325, so the offset is applied after the new yaw and pitch 0
            // have been set.
            this.method_19324(radius, 0.0, 0.0);
        }
    }
}
