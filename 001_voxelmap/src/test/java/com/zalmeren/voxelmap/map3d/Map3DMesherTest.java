/*
 * Builds 3D map tiles with Map3DMesher and decodes the returned vertex buffer to check their
 * geometry. One test meshes the started world's stored columns, first as a heightfield and then
 * with block models. It checks the top face over one column and how solid and fluid quads are
 * counted. The other test feeds a made-up column store of stone pillars. It checks that a
 * cancelled build throws, that a full build stops exactly at MAX_QUADS and that no face rises
 * above the height cut.
 */
package com.zalmeren.voxelmap.map3d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmeren.voxelmap.VoxelConstants;
import com.zalmeren.voxelmap.persistent.ColumnStore;
import com.zalmeren.voxelmap.persistent.ThreadManager;
import com.zalmeren.voxelmap.persistent.columns.ColumnDimension;
import com.zalmeren.voxelmap.persistent.columns.ColumnEncoder;
import com.zalmeren.voxelmap.persistent.columns.ColumnRegion;
import com.zalmeren.voxelmap.persistent.columns.ColumnSource;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

import launcher.Game;
import launcher.LauncherWorld;
import net.minecraft.client.multiplayer.ClientLevel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Map3DMesherTest {
    /** ENTITY vertices: position floats first, the normal's bytes at 32. */
    private static final int VERTEX = 36;

    @TempDir
    File gameDir;

    /** The upward quads of a mesh as {minX, maxX, minZ, maxZ, y}. */
    private static List<float[]> tops(MeshData mesh) {
        // Each quad is four consecutive 36-byte vertices, with x, y and z as floats at offsets 0,
        // 4 and 8.
        ByteBuffer bytes = mesh.vertexBuffer();
        List<float[]> tops = new ArrayList<>();
        for (int quad = 0; quad < mesh.drawState().vertexCount() / 4; quad++) {
            int at = quad * 4 * VERTEX;
            // Byte 33 is the normal's y component; 127, the largest signed byte, marks a face
            // pointing straight up, and any other value is skipped.
            if (bytes.get(at + 33) != 127) {
                continue;
            }
            // All four vertices of an upward face share one height, so the first vertex's y stands
            // for the quad.
            float[] box = {Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, bytes.getFloat(at + 4)};
            for (int v = at; v < at + 4 * VERTEX; v += VERTEX) {
                box[0] = Math.min(box[0], bytes.getFloat(v));
                box[1] = Math.max(box[1], bytes.getFloat(v));
                box[2] = Math.min(box[2], bytes.getFloat(v + 8));
                box[3] = Math.max(box[3], bytes.getFloat(v + 8));
            }
            tops.add(box);
        }
        return tops;
    }

    private static boolean topOver(List<float[]> tops, int x, int z, int y) {
        // Ranges are half-open, so a unit face from 5 to 6 covers column 5 and not 6, and the
        // height must match exactly.
        return tops.stream().anyMatch(t -> t[0] <= x && x < t[1] && t[2] <= z && z < t[3] && t[4] == y);
    }

    /** Heightfield cells from the surface regions, block models from the stored columns, fluids after the solid quads. */
    @Test
    void heightfieldAndBlockTilesFollowTheStoredColumns() throws Exception {
        Game game = Game.start(this.gameDir);
        VoxelConstants.clientTick();
        ThreadManager.saveExecutorService.submit(() -> { }).get();
        ColumnStore store = VoxelConstants.getVoxelMapInstance().getPersistentMap().getColumnStore();
        ClientLevel level = game.minecraft.level;
        // A block's top face lies one above the block's own y, so the face over the surface block
        // at x 5, z 9 is expected at surfaceY + 1.
        int top = LauncherWorld.surfaceY(level, 5, 9) + 1;

        Map3DMesher heightfield = new Map3DMesher(store, level, 0, 0, false, Integer.MAX_VALUE, 39, () -> false);
        try (ByteBufferBuilder bytes = new ByteBufferBuilder(1 << 16); MeshData mesh = heightfield.buildTile(bytes, 0, 0, 4, false, 1, -1)) {
            assertTrue(topOver(tops(mesh), 5, 9, top));
        }

        Map3DMesher blocks = new Map3DMesher(store, level, 0, 0, true, Integer.MAX_VALUE, 39, () -> false);
        blocks.setBlockArea(0, 0, 3, 3);
        try (ByteBufferBuilder bytes = new ByteBufferBuilder(1 << 16); MeshData mesh = blocks.buildTile(bytes, 0, 0, 4, true, 1, -1)) {
            List<float[]> tops = tops(mesh);
            // With block models, the top face must be exactly the one-block square from 5,9 to
            // 6,10.
            assertTrue(tops.stream().anyMatch(t -> t[0] == 5 && t[1] == 6 && t[2] == 9 && t[3] == 10 && t[4] == top));
            // Solid quads are counted apart from the total, and here the total must be larger, so
            // the tile holds fluid quads after the solid ones.
            assertTrue(blocks.solidQuads() > 0 && blocks.quads() > blocks.solidQuads(), blocks.solidQuads() + " of " + blocks.quads());
            assertEquals(blocks.quads() * 4, mesh.drawState().vertexCount());
        }
    }

    /** Stone pillars on a checkerboard, cut at y 200: a cancelled build throws; a full one stops at the quad cap, nothing above the cut. */
    @Test
    void cancelledBuildsStopAndFullOnesStayUnderTheCapAndTheCut() throws Exception {
        Game game = Game.start(this.gameDir);
        ColumnStore store = new ColumnStore();
        ColumnRegion region = store.region(0, 0, true);
        int stone = region.palette().idFor("minecraft:stone");
        ColumnSource pillars = new ColumnSource() {
            public int minY() {
                return 0;
            }

            public int maxY() {
                return 255;
            }

            public int stateId(int x, int y, int z) {
                // Because + binds tighter than &, this is (x + z) & 1. Stone goes where x + z is
                // even and id 0 where it is odd, a checkerboard of one-block pillars from y 0 to
                // 255.
                return (x + z & 1) == 0 ? stone : 0;
            }

            public boolean isOpaqueFull(int id) {
                return id == stone;
            }

            public int light(int x, int y, int z) {
                return 0;
            }
        };
        for (int chunkX = 0; chunkX < 4; chunkX++) {
            for (int chunkZ = 0; chunkZ < 4; chunkZ++) {
                // Every chunk from 0 to 3 on both axes of region 0,0 gets the same encoded
                // pillars.
                region.putChunk(chunkX, chunkZ, ColumnEncoder.encode(pillars, region.palette(), ColumnDimension.OVERWORLD));
            }
        }

        // Its cancel check always answers true, so the build is expected to stop with
        // CancellationException.
        Map3DMesher cancelled = new Map3DMesher(store, game.minecraft.level, 0, 0, false, 200, 0, () -> true);
        cancelled.setBlockArea(0, 0, 3, 3);
        try (ByteBufferBuilder bytes = new ByteBufferBuilder(1 << 16)) {
            assertThrows(CancellationException.class, () -> cancelled.buildTile(bytes, 0, 0, 4, true, 1, -1));
        }

        Map3DMesher mesher = new Map3DMesher(store, game.minecraft.level, 0, 0, false, 200, 0, () -> false);
        mesher.setBlockArea(0, 0, 3, 3);
        // Each pillar shows four sides along its whole height, more faces than the cap allows, so
        // the count lands exactly on MAX_QUADS.
        try (ByteBufferBuilder bytes = new ByteBufferBuilder(1 << 16); MeshData mesh = mesher.buildTile(bytes, 0, 0, 4, true, 1, -1)) {
            assertEquals(Map3DMesher.MAX_QUADS, mesher.quads());
            assertEquals(Map3DMesher.MAX_QUADS * 4, mesh.drawState().vertexCount());
            ByteBuffer vertices = mesh.vertexBuffer();
            float highest = -Float.MAX_VALUE;
            for (int v = 0; v < vertices.limit(); v += VERTEX) {
                highest = Math.max(highest, vertices.getFloat(v + 4));
            }
            // The highest face is the top of the block at y 200, the cut passed to the
            // constructor, and that face sits at 201.
            assertEquals(201.0F, highest);
        }
    }
}
