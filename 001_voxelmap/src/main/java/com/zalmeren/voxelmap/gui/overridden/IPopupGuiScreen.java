package com.zalmeren.voxelmap.gui.overridden;

/** A screen that can show popups over its buttons. */
public interface IPopupGuiScreen {
    /** Whether the buttons may react to the pointer at this point: false while a popup covers it. */
    boolean overPopup(int mouseX, int mouseY);
}
