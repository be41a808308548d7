/*
 * Intercepts each call matching the target addCuboid signature inside class_586's (IF)
 * constructor, adjusting y for some cuboids before making the call itself.
 */
package com.zalmeren.voxelmap.fabricmod.mixins;

import net.minecraft.class_586;
import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(class_586.class)
public class MixinPandaModel {
    @Redirect(method = "<init>(IF)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/model/ModelPart;addCuboid(FFFFFF)Lnet/minecraft/client/model/ModelPart;"))
    private class_630 onAddCuboid(class_630 modelPart, float x, float y, float z, float width, float height, float depth) {
        // This is an exact float comparison, so an x of -3.4 or -3.6 leaves y unchanged.
        if (x == -3.5F) {
            y = -0.0F; // cuboids starting at x = -3.5 are moved to y = 0
        }

        // Returning this call's result hands the constructor the value the redirected call would
        // have returned.
        return modelPart.method_2844(x, y, z, width, height, depth);
    }
}
