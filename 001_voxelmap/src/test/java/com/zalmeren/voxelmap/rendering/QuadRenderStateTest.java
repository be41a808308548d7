package com.zalmeren.voxelmap.rendering;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.client.gui.navigation.ScreenRectangle;

import org.joml.Matrix3x2f;
import org.junit.jupiter.api.Test;

class QuadRenderStateTest {
    /** A quad from x 0.5 to 2.2 touches pixels 0, 1 and 2: the bounds run from floor(min) to ceil(max). */
    @Test
    void boundsReachTheLastPixelTouched() {
        float[] points = {0.5F, 0.5F, 2.2F, 0.5F, 2.2F, 1.7F, 0.5F, 1.7F};
        assertEquals(new ScreenRectangle(0, 0, 3, 2), new QuadRenderState(new Matrix3x2f(), points, 8, -1, null).bounds());
    }
}
