/*
 * At the start of method_41894, the level id and previous screen go to
 * WorldLoadMigrationHook.interceptWorldLoad. When it returns true, the call is cancelled and the
 * original method body does not run.
 */
package com.zalmeren.voxelmap.mixins;

import com.zalmeren.voxelmap.gui.WorldLoadMigrationHook;

import net.minecraft.class_437;
import net.minecraft.class_7196;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_7196.class)
public class MixinWorldOpenFlows {

    @Inject(method = "method_41894(Lnet/minecraft/class_437;Ljava/lang/String;)V", at = @At("HEAD"), cancellable = true)
    private void voxelmap$onOpenWorld(class_437 lastScreen, String levelId, CallbackInfo ci) {
        if (WorldLoadMigrationHook.interceptWorldLoad((class_7196) (Object) this, levelId, lastScreen)) {
            ci.cancel();
        }
    }
}
