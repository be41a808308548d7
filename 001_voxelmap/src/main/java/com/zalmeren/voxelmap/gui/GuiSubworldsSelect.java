package com.zalmeren.voxelmap.gui;

import com.zalmeren.voxelmap.gui.overridden.GuiScreenMinimap;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The screen where the player tells which of a server's worlds they are in. While it is open the
 * camera slowly circles the player (MixinCamera); Esc goes back to the screen it came from.
 */
public class GuiSubworldsSelect extends GuiScreenMinimap {
    public GuiSubworldsSelect(Screen lastScreen) {
        super(Component.translatable("voxelmap.subworlds.title"));
        this.lastScreen = lastScreen;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(this.font, this.title, this.width / 2, 20, 0xFFFFFFFF);
    }
}
