/*
 * Hooks two client methods: VoxelConstants.clientTick runs after method_1574 returns, and a
 * CursorTypes frame is opened and closed at the start of method_1507.
 */
package com.zalmeren.voxelmap.mixins;

import com.zalmeren.voxelmap.VoxelConstants;
import com.zalmeren.voxelmap.gui.overridden.CursorTypes;

import net.minecraft.class_310;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_310.class)
public class APIMixinMinecraftClient {

    @Inject(method = "method_1574()V", at = @At("RETURN"))
    private void onTick(CallbackInfo ci) {
        VoxelConstants.clientTick();
    }

    @Inject(method = "method_1507(Lnet/minecraft/class_437;)V", at = @At("HEAD"))
    private void onSetScreen(class_437 screen, CallbackInfo ci) {
        // beginFrame and endFrame run back to back before the new screen is set, with nothing
        // drawn between them.
        CursorTypes.beginFrame();
        CursorTypes.endFrame();
    }
}
