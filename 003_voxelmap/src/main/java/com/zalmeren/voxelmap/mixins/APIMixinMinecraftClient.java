/*
 * Hooks two client methods: VoxelConstants.clientTick runs after tick returns, and a
 * CursorTypes frame is opened and closed at the start of setScreen.
 */
package com.zalmeren.voxelmap.mixins;

import com.zalmeren.voxelmap.VoxelConstants;
import com.zalmeren.voxelmap.gui.overridden.CursorTypes;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public class APIMixinMinecraftClient {

    @Inject(method = "tick()V", at = @At("RETURN"))
    private void onTick(CallbackInfo ci) {
        VoxelConstants.clientTick();
    }

    @Inject(method = "setScreen(Lnet/minecraft/client/gui/screens/Screen;)V", at = @At("HEAD"))
    private void onSetScreen(Screen screen, CallbackInfo ci) {
        // beginFrame and endFrame run back to back before the new screen is set, with nothing
        // drawn between them.
        CursorTypes.beginFrame();
        CursorTypes.endFrame();
    }
}
