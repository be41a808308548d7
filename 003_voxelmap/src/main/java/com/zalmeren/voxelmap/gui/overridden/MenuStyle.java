/*
 * Paints vanilla-looking menu chrome with GuiGraphics fills and textured blits: full-width header
 * and footer bars, bordered list panels, chamfered label plates and row hover tints. Every method
 * is static and draws immediately, so callers order the calls by layering, drawing backdrops first
 * and text last. Background blits use the target x and y as texture coordinates, so neighbouring
 * pieces line up on one shared texture grid.
 */
package com.zalmeren.voxelmap.gui.overridden;

import com.zalmeren.voxelmap.rendering.VoxelMapGuiGraphics;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/** Vanilla-style menu backdrops, panels, label plates and row highlights. */
public final class MenuStyle {
    private static final int PANEL_SHADE = 0xC0000000;
    private static final int PANEL_BORDER = 0xFF000000;
    private static final int PANEL_HIGHLIGHT = 0x30FFFFFF;
    private static final int ROW_HOVER = 0x30FFFFFF;
    private static final int LABEL_SHADE = 0xB0000000;

    private static final Identifier MENU_LIST_BACKGROUND = Identifier.withDefaultNamespace("textures/gui/menu_list_background.png");

    private MenuStyle() {
    }

    /** Draws the header and footer bars (only outside a world) and the separator lines at their edges. */
    public static void headerAndFooter(final GuiGraphicsExtractor graphics, final int width, final int height, final int headerHeight, final int footerTop) {
        // In a world the bars are skipped so the game stays visible behind the header and footer,
        // and the in-world separator textures are used.
        boolean inWorld = Minecraft.getInstance().level != null;
        if (!inWorld) {
            bar(graphics, 0, 0, width, headerHeight);
            bar(graphics, 0, footerTop, width, height - footerTop);
        }
        // The header separator fills the bottom 2 pixels of the header, from headerHeight - 2,
        // with the 32-wide strip repeated across the full width.
        VoxelMapGuiGraphics.blit(graphics, RenderPipelines.GUI_TEXTURED,
                inWorld ? Screen.INWORLD_HEADER_SEPARATOR : Screen.HEADER_SEPARATOR,
                0, headerHeight - 2, 0.0F, 0.0F, width, 2, 32, 2);
        // The footer separator starts at footerTop, inside the footer's top 2 pixels.
        VoxelMapGuiGraphics.blit(graphics, RenderPipelines.GUI_TEXTURED,
                inWorld ? Screen.INWORLD_FOOTER_SEPARATOR : Screen.FOOTER_SEPARATOR,
                0, footerTop, 0.0F, 0.0F, width, 2, 32, 2);
    }

    public static void bar(final GuiGraphicsExtractor graphics, final int x, final int y, final int width, final int height) {
        if (width <= 0 || height <= 0) return;
        // The opaque black fill goes first so the menu background texture is drawn over a solid
        // base.
        graphics.fill(x, y, x + width, y + height, PANEL_BORDER);
        Screen.renderMenuBackgroundTexture(graphics, Screen.MENU_BACKGROUND, x, y, x, y, width, height);
    }

    /** The list-background panel vanilla uses behind scrollable list bodies, with an outline. */
    public static void panel(final GuiGraphicsExtractor graphics, final int x, final int y, final int width, final int height) {
        if (width <= 0 || height <= 0) return;
        graphics.fill(x, y, x + width, y + height, PANEL_SHADE);
        // Passing x and y as both position and texture offset ties the tile pattern to the screen,
        // so a panel that moves keeps the same pattern beneath it.
        VoxelMapGuiGraphics.blit(graphics, RenderPipelines.GUI_TEXTURED,
                MENU_LIST_BACKGROUND, x, y, x, y, width, height, 32, 32);
        // The black outline sits one pixel outside the panel area, and the faint highlight then
        // runs along its inner edge.
        graphics.renderOutline(x - 1, y - 1, width + 2, height + 2, PANEL_BORDER);
        graphics.renderOutline(x, y, width, height, PANEL_HIGHLIGHT);
    }

    /** A translucent chamfered plate behind a label drawn on the screen's menu backdrop. */
    public static void label(final GuiGraphicsExtractor graphics, final int x, final int y, final int width, final int height) {
        // Corner pixels are never filled; for width 10 and height 8 the top and bottom rows cover
        // x+1 to x+9 and rows y+1 to y+7 span the full width. Sizes of 2 or less would leave
        // nothing between the corners.
        if (width <= 2 || height <= 2) return;
        graphics.fill(x + 1, y, x + width - 1, y + 1, LABEL_SHADE);
        graphics.fill(x, y + 1, x + width, y + height - 1, LABEL_SHADE);
        graphics.fill(x + 1, y + height - 1, x + width - 1, y + height, LABEL_SHADE);
    }

    /** The hover wash vanilla lists paint on the row under the cursor. */
    public static void hoverRow(final GuiGraphicsExtractor graphics, final int x, final int y, final int width, final int height) {
        // There is no size check here; a width or height of zero or less is handed to fill as it
        // is.
        graphics.fill(x, y, x + width, y + height, ROW_HOVER);
    }

    /** The list-background texture behind a selection list's rows, tiled on the screen grid. */
    public static void listBackground(final GuiGraphicsExtractor graphics, final int x, final int y, final int width, final int height) {
        if (width <= 0 || height <= 0) return;
        VoxelMapGuiGraphics.blit(graphics, RenderPipelines.GUI_TEXTURED,
                MENU_LIST_BACKGROUND, x, y, x, y, width, height, 32, 32);
    }

    /** The header separator just above a list's top and the footer separator just below its bottom. */
    public static void separators(final GuiGraphicsExtractor graphics, final int x, final int top, final int width, final int bottom) {
        boolean inWorld = Minecraft.getInstance().level != null;
        VoxelMapGuiGraphics.blit(graphics, RenderPipelines.GUI_TEXTURED,
                inWorld ? Screen.INWORLD_HEADER_SEPARATOR : Screen.HEADER_SEPARATOR,
                x, top - 2, 0.0F, 0.0F, width, 2, 32, 2);
        VoxelMapGuiGraphics.blit(graphics, RenderPipelines.GUI_TEXTURED,
                inWorld ? Screen.INWORLD_FOOTER_SEPARATOR : Screen.FOOTER_SEPARATOR,
                x, bottom, 0.0F, 0.0F, width, 2, 32, 2);
    }
}
