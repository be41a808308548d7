/*
 * Static drawing helpers that give menu screens a shared look. headerAndFooter frames the top and
 * bottom bands, panel draws a tiled, bordered content box, label draws a shaded box with clipped
 * corners, and hoverRow tints one row. Every helper draws straight into the given class_332 with
 * fixed colour constants and keeps no state between calls.
 */
package com.zalmeren.voxelmap.gui.overridden;

import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class MenuStyle {
    private static final int PANEL_SHADE = -1073741824;
    private static final int PANEL_BORDER = -16777216;
    private static final int PANEL_HIGHLIGHT = 822083583;
    private static final int ROW_HOVER = 822083583;
    private static final int LABEL_SHADE = -1342177280;
    private static final class_2960 MENU_LIST_BACKGROUND = class_2960.method_60656("textures/gui/menu_list_background.png");

    private MenuStyle() {
    }

    public static void headerAndFooter(class_332 graphics, int width, int height, int headerBottom, int footerTop) {
        // Whether field_1687 is set decides both whether opaque bars are drawn and which pair of
        // separator textures is used.
        boolean inWorld = class_310.method_1551().field_1687 != null;

        if (!inWorld) {
            bar(graphics, 0, 0, width, headerBottom);
            bar(graphics, 0, footerTop, width, height - footerTop);
        }

        // This 2-pixel strip ends exactly at headerBottom and is tiled across the full width from
        // a 32x2 texture.
        graphics.method_25290(
            class_10799.field_56883,
            inWorld ? class_437.field_49897 : class_437.field_49895,
            0,
            headerBottom - 2,
            0.0F,
            0.0F,
            width,
            2,
            32,
            2
        );
        // The footer strip starts at footerTop and extends 2 pixels down into the footer area.
        graphics.method_25290(
            class_10799.field_56883,
            inWorld ? class_437.field_49898 : class_437.field_49896,
            0,
            footerTop,
            0.0F,
            0.0F,
            width,
            2,
            32,
            2
        );
    }

    public static void bar(class_332 graphics, int left, int top, int width, int height) {
        // Zero or negative sizes draw nothing.
        if (width <= 0 || height <= 0) {
            return;
        }

        graphics.method_25294(left, top, left + width, top + height, PANEL_BORDER);
        // The texture offsets equal left and top, so the tiling lines up with screen coordinates
        // across separately drawn bars.
        class_437.method_57737(graphics, class_437.field_49511, left, top, left, top, width, height);
    }

    public static void panel(class_332 graphics, int left, int top, int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }

        graphics.method_25294(left, top, left + width, top + height, PANEL_SHADE);
        // The u and v values are the screen position, so the 32x32 tile stays aligned between
        // neighbouring panels.
        graphics.method_25290(
            class_10799.field_56883,
            MENU_LIST_BACKGROUND,
            left,
            top,
            left,
            top,
            width,
            height,
            32,
            32
        );
        // This is called once on a rectangle one pixel larger on every side, e.g. left 10 and
        // width 50 become 9 and 52, then again on the box itself with PANEL_HIGHLIGHT.
        graphics.method_73198(left - 1, top - 1, width + 2, height + 2, PANEL_BORDER);
        graphics.method_73198(left, top, width, height, PANEL_HIGHLIGHT);
    }

    public static void label(class_332 graphics, int left, int top, int width, int height) {
        // Each side must be more than 2 pixels, because the top and bottom rows are inset one
        // pixel at each end.
        if (width <= 2 || height <= 2) {
            return;
        }

        // The three fills leave the four corner pixels undrawn. For height 6, the middle fill
        // covers rows top+1 to top+4.
        graphics.method_25294(left + 1, top, left + width - 1, top + 1, LABEL_SHADE);
        graphics.method_25294(left, top + 1, left + width, top + height - 1, LABEL_SHADE);
        graphics.method_25294(left + 1, top + height - 1, left + width - 1, top + height, LABEL_SHADE);
    }

    public static void hoverRow(class_332 graphics, int left, int top, int width, int height) {
        // There is no size check here. ROW_HOVER has the same value as PANEL_HIGHLIGHT.
        graphics.method_25294(left, top, left + width, top + height, ROW_HOVER);
    }
}
