package com.zalmeren.voxelmap.gui.overridden;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * Renders as a standard Button except when the parent screen's overPopup returns false for the
 * pointer position, in which case superclass rendering is given 0,0 in place of the real mouse
 * coordinates, so any pointer-dependent drawing there sees the corner position rather than the
 * actual pointer.
 */
public class PopupGuiButton extends Button {
    final IPopupGuiScreen parentScreen;

    public PopupGuiButton(final int x, final int y, final int widthIn, final int heightIn, final Component displayString, final OnPress handler, final IPopupGuiScreen parentGuiBase) {
        super(x, y, widthIn, heightIn, displayString, handler, DEFAULT_NARRATION);
        this.parentScreen = parentGuiBase;
    }

    @Override
    public void renderWidget(final GuiGraphicsExtractor graphics, int mouseX, int mouseY, final float partialTicks) {
        boolean canHover = this.parentScreen.overPopup(mouseX, mouseY);
        if (!canHover) {
            mouseX = 0;
            mouseY = 0;
        }

        super.renderWidget(graphics, mouseX, mouseY, partialTicks);
    }
}
