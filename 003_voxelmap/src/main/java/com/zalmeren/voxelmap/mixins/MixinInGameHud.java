/*
 * Two injections work together to shift the scoreboard sidebar vertically. At the head of
 * displayScoreboardSidebar, the number of visible entries, capped at 15, gives a height of 9 per
 * entry. The offset from the default bottom returned by moveScoreboard is then stored with the
 * graphics object. The ModifyArg wraps the drawManaged runnable in a translated pose when an
 * offset exists, and clears the stored graphics on use so a stale value is not reused.
 */
package com.zalmeren.voxelmap.mixins;

import com.zalmeren.voxelmap.VoxelConstants;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.scores.Objective;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Gui.class)
public class MixinInGameHud {
    @Unique
    private GuiGraphicsExtractor voxelmap$scoreboardGraphics;
    @Unique
    private int voxelmap$scoreboardOffset;

    @Inject(method = "displayScoreboardSidebar(Lnet/minecraft/client/gui/GuiGraphicsExtractor;Lnet/minecraft/world/scores/Objective;)V", at = @At("HEAD"))
    private void voxelmap$prepareScoreboard(GuiGraphicsExtractor graphics, Objective objective, CallbackInfo ci) {
        int entries = (int) Math.min(15L, objective.getScoreboard().listPlayerScores(objective).stream().filter(entry -> !entry.isHidden()).count());
        // For example, 6 visible entries give entriesHeight 54, and with guiHeight 240 bottomX is
        // 120 + 18 = 138.
        int entriesHeight = entries * 9;
        int bottomX = graphics.guiHeight() / 2 + entriesHeight / 3;
        this.voxelmap$scoreboardGraphics = graphics;
        this.voxelmap$scoreboardOffset = VoxelConstants.moveScoreboard(bottomX, entriesHeight) - bottomX;
    }

    @ModifyArg(
        method = "displayScoreboardSidebar(Lnet/minecraft/client/gui/GuiGraphicsExtractor;Lnet/minecraft/world/scores/Objective;)V",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;drawManaged(Ljava/lang/Runnable;)V")
    )
    private Runnable injected(Runnable draw) {
        GuiGraphicsExtractor graphics = this.voxelmap$scoreboardGraphics;
        int offset = this.voxelmap$scoreboardOffset;
        this.voxelmap$scoreboardGraphics = null;
        // The draw runs unchanged when the head injection stored nothing or the offset is zero.
        if (graphics == null || offset == 0) {
            return draw;
        }
        // The pose is pushed and popped around the original draw so the translation affects only
        // the sidebar.
        return () -> {
            graphics.pose().pushMatrix();
            graphics.pose().translate(0, offset);
            draw.run();
            graphics.pose().popMatrix();
        };
    }
}
