package com.zalmeren.voxelmap.rendering;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** GUI drawing the host has no call for. */
public final class VoxelMapGuiGraphics {
    private VoxelMapGuiGraphics() {
    }

    /** A line {@code width} thick from (x1, y1) to (x2, y2): a fill turned along it. */
    public static void line(GuiGraphicsExtractor graphics, float x1, float y1, float x2, float y2, float width, int color) {
        float length = (float) Math.hypot(x2 - x1, y2 - y1);
        int half = Math.max(1, Math.round(width / 2));
        graphics.pose().pushMatrix();
        graphics.pose().translate(x1, y1);
        graphics.pose().rotate((float) Math.atan2(y2 - y1, x2 - x1));
        graphics.fill(0, -half, Math.max(1, Math.round(length)), half, color);
        graphics.pose().popMatrix();
    }
}
