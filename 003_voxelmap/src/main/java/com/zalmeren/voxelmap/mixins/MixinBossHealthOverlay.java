/*
 * After each render of the boss health overlay, calls VoxelConstants.renderOverlay with the same
 * GuiGraphicsExtractor, so that overlay is drawn after the boss bars every time they render.
 */
package com.zalmeren.voxelmap.mixins;

import com.zalmeren.voxelmap.VoxelConstants;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.BossHealthOverlay;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BossHealthOverlay.class)
public class MixinBossHealthOverlay {
    @Inject(method = "render", at = @At("RETURN"))
    private void renderBossOverlay(GuiGraphicsExtractor graphics, CallbackInfo ci) {
        VoxelConstants.renderOverlay(graphics);
    }
}
