/*
 * At the end of method_25426, a 120×20 button labelled with the translation key
 * voxelmap.alias.editButton is added near the bottom-right corner. Pressing it opens
 * GuiServerAliases with this screen and field_3761 of the shadowed field_2469.
 */
package com.zalmeren.voxelmap.mixins;

import com.zalmeren.voxelmap.gui.GuiServerAliases;

import net.minecraft.class_2561;
import net.minecraft.class_4185;
import net.minecraft.class_422;
import net.minecraft.class_437;
import net.minecraft.class_642;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_422.class)
public abstract class MixinManageServerScreen extends class_437 {

    @Shadow
    @Final
    private class_642 field_2469;

    /**
     * Exists only so the class can extend class_437; Mixin merges the injected members into
     * class_422.
     */
    private MixinManageServerScreen(class_2561 title) {
        super(title);
    }

    @Inject(method = "method_25426()V", at = @At("TAIL"))
    private void voxelmap$addAliasButton(CallbackInfo ci) {
        int buttonWidth = 120;
        // 8 pixels from the right edge and 28 from the bottom. On a 400×300 screen, the button
        // sits at (272, 272).
        int x = this.field_22789 - buttonWidth - 8;
        int y = this.field_22790 - 28;
        this.method_37063(new class_4185.class_7840(class_2561.method_43471("voxelmap.alias.editButton"), button ->
                this.field_22787.method_1507(new GuiServerAliases(this, this.field_2469.field_3761))
        ).method_46434(x, y, buttonWidth, 20).method_46431());
    }
}
