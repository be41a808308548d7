/*
 * At the start of each renderWithTooltip, resets per-frame cursor state with
 * CursorTypes.beginFrame and, for GuiScreenMinimap screens, draws their background before anything
 * else. At return, endFrame closes the frame, so each screen render is bracketed by one begin/end
 * pair.
 */
package com.zalmeren.voxelmap.mixins;

import com.zalmeren.voxelmap.gui.overridden.CursorTypes;
import com.zalmeren.voxelmap.gui.overridden.GuiScreenMinimap;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Screen.class)
public class MixinScreen {
    @Inject(method = "renderWithTooltip", at = @At("HEAD"))
    private void voxelmap$beginCursorFrame(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        CursorTypes.beginFrame();
        // The cast through Object is needed because the compiler does not see the mixin class as a
        // Screen subtype.
        if ((Object) this instanceof GuiScreenMinimap screen) {
            screen.renderScreenBackground(graphics, mouseX, mouseY, partialTick);
        }
    }

    @Inject(method = "renderWithTooltip", at = @At("RETURN"))
    private void voxelmap$applyCursor(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        CursorTypes.endFrame();
    }
}
