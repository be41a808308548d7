/*
 * Checks the plain rules of the world map export: image size for a block range at a scale, which
 * region files bound the explored area, and how a freehand outline is simplified, boxed and used
 * to mask image rows.
 */
package com.zalmeren.voxelmap.persistent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class WorldMapExportRulesTest {
    @Test
    void sizeAndBlocksFollowTheScale() {
        // Zooming in multiplies; zooming out rounds up so the last block keeps a pixel.
        assertEquals(20, WorldMapExport.pixels(0, 9, 2));
        // Ten blocks at scale -4 give two and a half pixels, rounded up to 3, against 10 × 2 = 20
        // at scale 2.
        assertEquals(3, WorldMapExport.pixels(0, 9, -4));
        assertEquals(6, WorldMapExport.blockAt(0, 1, -4));
        assertEquals(-1, WorldMapExport.blockAt(0, -1, 4));
        assertTrue(WorldMapExport.fits(16_384, 1));
        assertFalse(WorldMapExport.fits(16_385, 1));
        assertFalse(WorldMapExport.fits(0, 5));
    }

    @Test
    void exploredAreaSpansTheRegionFiles() {
        // Only names of two integers ending in .zip count: regions x -1..1 and z 0..2 span blocks
        // -256..511 and 0..767.
        assertArrayEquals(new int[] {-256, 0, 511, 767},
                WorldMapExport.exploredBounds(new String[] {"-1,2.zip", "1,0.zip", "lod", "a,b.zip", "3.zip", "9,9.png"}));
        assertNull(WorldMapExport.exploredBounds(new String[] {"lod", "x.zip"}));
    }

    @Test
    void freehandShapesAreCleanedAndMasked() {
        // A double tap and a sliver are no shape.
        assertNull(WorldMapExport.simplify(new float[] {0, 0, 0.5F, 0.5F}, 2));
        assertNull(WorldMapExport.simplify(new float[] {0, 0, 10, 0, 20, 0.1F}, 2));
        // Six points, two of them within a unit of the corner 0,0, come back as four points, eight
        // floats.
        float[] square = WorldMapExport.simplify(new float[] {0, 0, 0.2F, 0, 10, 0, 10, 10, 0, 10, 0.5F, 0.5F}, 2);
        assertNotNull(square);
        assertEquals(8, square.length);
        // x 2.3..7 touches pixels 2 through 6, and y 0..10 pixels 0 through 9.
        assertArrayEquals(new int[] {2, 0, 6, 9}, WorldMapExport.shapeBounds(new float[] {2.3F, 0, 7, 0, 7, 10, 2.3F, 10}));
        // Pixels outside the loop are cleared, inside kept.
        int[] argb = {1, 1, 1, 1};
        // Row 5.5 crosses the 10-wide square; pixels at x -3 and 12 lie outside it, 0 and 9
        // inside.
        WorldMapExport.maskRow(square, 5.5, new int[] {-3, 0, 9, 12}, new double[4], argb, 0);
        assertArrayEquals(new int[] {0, 1, 1, 0}, argb);
    }
}
