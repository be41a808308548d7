package com.zalmeren.voxelmap.persistent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class WorldMapLodRulesTest {
    @Test
    void levelIsTheCoarsestWhoseTexelsFitAScreenPixel() {
        assertEquals(0, WorldMapLod.levelFor(1F));
        assertEquals(0, WorldMapLod.levelFor(1 / 8F));
        assertEquals(1, WorldMapLod.levelFor(1 / 16F));
        assertEquals(2, WorldMapLod.levelFor(1 / 32F));
        assertEquals(2, WorldMapLod.levelFor(1 / 40F));
        assertEquals(4, WorldMapLod.levelFor(1 / 1000F));
        // A level-2 tile spans 256 texels of 32 blocks; a view off the tile grid straddles one more.
        assertEquals(8192, WorldMapLod.tileBlocks(2));
        assertEquals(2 * 2, WorldMapLod.maxTiles(8192, 100, 2));
        assertEquals(3 * 2, WorldMapLod.maxTiles(8193, 100, 2));
    }

    @Test
    void downsamplingWeighsColoursByAlpha() {
        int red = 0xFFFF0000;
        int[] source = {red, 0, 0, 0, 0xFF0000FF, 0xFF0000FF, 0xFF0000FF, 0xFF0000FF};
        // Two 2x2 blocks side by side: one red texel in three clear ones keeps its colour at a quarter alpha.
        int[] wide = {source[0], source[1], source[4], source[5], source[2], source[3], source[6], source[7]};
        assertArrayEquals(new int[] {0x3FFF0000, 0xFF0000FF}, WorldMapLod.downsample(wide, 4, 2));
        int[] out = new int[4 * 4];
        WorldMapLod.downsampleInto(wide, 4, 2, out, 4, 1, 3);
        assertEquals(0x3FFF0000, out[3 * 4 + 1]);
        assertEquals(0xFF0000FF, out[3 * 4 + 2]);
        assertEquals(0, out[0]);
    }
}
