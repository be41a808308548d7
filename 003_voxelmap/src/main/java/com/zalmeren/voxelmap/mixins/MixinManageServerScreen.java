/*
 * At the end of init, a 120×20 button labelled with the translation key
 * voxelmap.alias.editButton is added near the bottom-right corner. Pressing it opens
 * GuiServerAliases with this screen and ip of the shadowed serverData.
 */
package com.zalmeren.voxelmap.mixins;

import com.zalmeren.voxelmap.gui.GuiServerAliases;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.EditServerScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EditServerScreen.class)
public abstract class MixinManageServerScreen extends Screen {

    @Shadow
    @Final
    private ServerData serverData;

    /**
     * Exists only so the class can extend Screen; Mixin merges the injected members into
     * EditServerScreen.
     */
    private MixinManageServerScreen(Component title) {
        super(title);
    }

    @Inject(method = "init()V", at = @At("TAIL"))
    private void voxelmap$addAliasButton(CallbackInfo ci) {
        int buttonWidth = 120;
        // 8 pixels from the right edge and 28 from the bottom. On a 400×300 screen, the button
        // sits at (272, 272).
        int x = this.width - buttonWidth - 8;
        int y = this.height - 28;
        this.addRenderableWidget(new Button.Builder(Component.translatable("voxelmap.alias.editButton"), button ->
                this.minecraft.gui.setScreen(new GuiServerAliases(this, this.serverData.ip))
        ).bounds(x, y, buttonWidth, 20).build());
    }
}
