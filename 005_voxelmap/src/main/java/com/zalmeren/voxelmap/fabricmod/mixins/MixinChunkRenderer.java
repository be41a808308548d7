/*
 * After the target's rebuild method returns, scales the position read through method_3670 down by
 * 16 on x and z and passes the pair to the world update listener's observers.
 */
package com.zalmeren.voxelmap.fabricmod.mixins;

import com.zalmeren.voxelmap.VoxelMap;

import net.minecraft.class_2338;
import net.minecraft.class_846;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_846.class_851.class)
public abstract class MixinChunkRenderer {
    @Shadow
    public abstract class_2338 method_3670();

    @Inject(
            method = "rebuild",
            at = @At("RETURN")
    )
    public void postRebuild(CallbackInfo ci) {
        class_2338 pos = method_3670();
        // Float division then floor rounds toward negative infinity: x = -1 gives -0.0625, floored
        // to -1, where integer division would give 0, and x = 31 gives 1.
        int x = (int)Math.floor(pos.method_10263() / 16.0F);
        int z = (int)Math.floor(pos.method_10260() / 16.0F);

        VoxelMap.instance.getWorldUpdateListener().notifyObservers(x, z);
    }
}
