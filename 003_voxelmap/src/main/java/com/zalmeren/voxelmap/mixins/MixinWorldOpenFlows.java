/*
 * At the start of loadLevel, the level id and previous screen go to
 * WorldLoadMigrationHook.interceptWorldLoad. When it returns true, the call is cancelled and the
 * original method body does not run.
 */
package com.zalmeren.voxelmap.mixins;

import com.zalmeren.voxelmap.gui.WorldLoadMigrationHook;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(WorldOpenFlows.class)
public class MixinWorldOpenFlows {

    @Inject(method = "loadLevel(Lnet/minecraft/client/gui/screens/Screen;Ljava/lang/String;)V", at = @At("HEAD"), cancellable = true)
    private void voxelmap$onOpenWorld(Screen lastScreen, String levelId, CallbackInfo ci) {
        if (WorldLoadMigrationHook.interceptWorldLoad((WorldOpenFlows) (Object) this, levelId, lastScreen)) {
            ci.cancel();
        }
    }
}
