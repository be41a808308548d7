/*
 * Base screen for the minimap's menus. Whenever method_25432 runs, it saves every setting through
 * MapSettingsManager. It draws single-text tooltips and skips empty text. On method_25419 it
 * passes whatever lastScreen holds to method_1507.
 */
package com.zalmeren.voxelmap.gui.overridden;

import com.zalmeren.voxelmap.MapSettingsManager;
import com.zalmeren.voxelmap.VoxelConstants;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_437;
import net.minecraft.class_7919;

public class GuiScreenMinimap extends class_437 {
    /**
     * This screen is handed to method_1507 by method_25419. It stays null unless a subclass or
     * caller assigns it.
     */
    protected class_437 lastScreen;

    protected GuiScreenMinimap() {
        this(class_2561.method_43470(""));
    }

    protected GuiScreenMinimap(class_2561 title) {
        super(title);
    }

    @Override
    public void method_25432() {
        MapSettingsManager.instance.saveAll();
    }

    public void renderTooltip(class_332 graphics, class_2561 text, int x, int y) {
        // Null or empty text returns before any class_7919 is built, so callers may pass an absent
        // label.
        if (text == null || text.getString() == null || text.getString().isEmpty()) {
            return;
        }

        class_7919 tooltip = class_7919.method_47407(text);
        // The tooltip is positioned by the x and y given here, not by any widget.
        graphics.method_51447(this.method_64506(), tooltip.method_47405(VoxelConstants.getMinecraft()), x, y);
    }

    @Override
    public class_327 method_64506() {
        return super.method_64506();
    }

    @Override
    public List<? extends class_364> method_25396() {
        return super.method_25396();
    }

    public int getWidth() {
        return this.field_22789;
    }

    public int getHeight() {
        return this.field_22790;
    }

    @Override
    public void method_25419() {
        // Nothing here checks lastScreen, so a null value is passed on as is.
        this.field_22787.method_1507(this.lastScreen);
    }
}
