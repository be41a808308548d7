/*
 * Runs the launcher through three one-frame draws and checks the drawing lines it prints. It
 * writes a config with rotation off and two binary overlay payloads. The small one holds a region,
 * an entry named Home and a player named Alex; the large one holds 8200 identical regions. The run
 * draws, moves the player 3 blocks and draws, then swaps in the large payload, moves back and
 * draws. The output is cut into per-frame slices at each "drew 1 frames" marker and searched by
 * substring.
 */
package com.zalmeren.voxelmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.Unpooled;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HudMinimapTest {
    /**
     * A fresh game directory for each run, so its config and payload files start from nothing.
     */
    @TempDir
    File gameDir;

    private List<String> launch(String... steps) throws Exception {
        return LauncherOutput.launch(this.gameDir, steps);
    }

    static void assertDrawn(List<String> frame, String what) {
        // Passes when any line contains the text; on failure the message prints the whole frame.
        assertTrue(frame.stream().anyMatch(line -> line.contains(what)), what + " in " + String.join("\n", frame));
    }

    @Test
    void framesDrawTheMinimapWithOverlaysAndMoveTheScoreboardUnderIt() throws Exception {
        // North up, one block a map unit: the map's middle (64,64) is the player at 0.5,0.5.
        Files.createDirectories(this.gameDir.toPath().resolve("config"));
        Files.writeString(this.gameDir.toPath().resolve("config/voxelmap.properties"), "rotates=false\n");
        FriendlyByteBuf overlay = new FriendlyByteBuf(Unpooled.buffer()).writeByte(1).writeVarInt(3);
        overlay.writeVarInt(3).writeUtf("r").writeUtf("").writeUtf("").writeUtf("").writeInt(0x80FF0000).writeInt(0).writeByte(0)
                .writeInt(4).writeInt(4).writeInt(11).writeInt(7).writeBoolean(false);
        overlay.writeVarInt(5).writeUtf("m").writeUtf("").writeUtf("Home").writeUtf("").writeInt(-10).writeInt(70).writeInt(0)
                .writeUtf("").writeInt(0x00FF00);
        overlay.writeVarInt(9).writeUtf("6f1c2d3e-0000-4000-8000-00000000abcd").writeUtf("Alex").writeInt(0).writeInt(70).writeInt(-20)
                .writeVarInt(600000);
        // The buffer's readable bytes are copied out and written as the file the launcher reads
        // through --payload.
        File payload = new File(this.gameDir, "overlay.bin");
        byte[] body = new byte[overlay.readableBytes()];
        overlay.readBytes(body);
        Files.write(payload.toPath(), body);
        // Then 8200 regions: with the minimap's own quads, the frame holds more than 16384 quads.
        FriendlyByteBuf regions = new FriendlyByteBuf(Unpooled.buffer()).writeByte(1).writeVarInt(8201).writeVarInt(0);
        // Every region repeats the first region's fields, so all their fills should share one
        // rectangle.
        for (int i = 0; i < 8200; i++) {
            regions.writeVarInt(3).writeUtf("r" + i).writeUtf("").writeUtf("").writeUtf("").writeInt(0x80FF0000).writeInt(0).writeByte(0)
                    .writeInt(4).writeInt(4).writeInt(11).writeInt(7).writeBoolean(false);
        }
        File many = new File(this.gameDir, "many.bin");
        byte[] manyBody = new byte[regions.readableBytes()];
        regions.readBytes(manyBody);
        Files.write(many.toPath(), manyBody);

        // Steps in order: load the small payload, set sidebar and border, draw; move to 3 0 and
        // draw; load the large payload, move back to 0 0 and draw.
        List<String> out = launch("--payload", "voxelmap:overlay=" + payload, "--sidebar", "6", "--border", "40",
                "--frames", "1", "--draw", "--move", "3", "0", "--frames", "1", "--draw",
                "--payload", "voxelmap:overlay=" + many, "--move", "0", "0", "--frames", "1", "--draw");
        // Each frame's lines follow its marker, so frames are cut from one marker to the next:
        // third is the last marker and second is the one before it.
        int third = out.lastIndexOf("drew 1 frames");
        int second = out.subList(0, third).lastIndexOf("drew 1 frames");
        List<String> first = out.subList(out.indexOf("drew 1 frames"), second);
        assertDrawn(first, "dst_alpha Sampler0=voxelmap:minimap 1 quads 31.5,31.5..95.5,95.5");
        assertDrawn(first, "Sampler0=voxelmap:images/squaremap.png 1 quads 32.0,32.0..96.0,96.0");
        assertDrawn(first, "Sampler0=voxelmap:images/mmarrow.png 1 quads 60.0,60.0..68.0,68.0");
        // N over the map (with its shadow), then E, S, W, and the coordinates under it.
        assertDrawn(first, "Sampler0=voxelmap:atlas/mapfont 18 quads 63.5,29.0..67.5,33.0");
        // The region's fill (two triangles), then the border's west edge 20.5 blocks west.
        assertDrawn(first, "Sampler0=voxelmap:images/white.png 2 quads 67.5,67.5..75.5,71.5");
        // With --border 40 the edge lies 20 blocks from the origin, which is 20.5 from the player
        // at 0.5. That puts it at map x 64 - 20.5 = 43.5, a line one unit wide from 43 to 44.
        assertDrawn(first, "Sampler0=voxelmap:images/white.png 4 quads 43.0,43.0..44.0,84.0");
        assertDrawn(first, "Sampler0=voxelmap:atlas/waypoints 1 quads 50.0,60.0..58.0,68.0");
        // The live player, 20 blocks north, drawn by the radar.
        assertDrawn(first, "Sampler0=voxelmap:atlas/mobs 1 quads 60.0,40.0..68.0,48.0");
        // The 768x768 offscreen target is blitted as a 128-unit square.
        assertDrawn(first, "blit voxelmap_fbo_768x768 327.0,-28.0 455.0,100.0");
        // The sidebar's title box starts under the map and its coordinates, not at 74.
        assertDrawn(first, "fill 362.0,81.0 426.0,90.0");

        List<String> moved = out.subList(second, third);
        assertDrawn(moved, "upload voxelmap:minimap 64x64");
        // Moving 3 blocks along +x shifts the region fill and the waypoint 3 units left: 67.5
        // becomes 64.5 and 50 becomes 47.
        assertDrawn(moved, "Sampler0=voxelmap:images/white.png 2 quads 64.5,67.5..72.5,71.5");
        assertDrawn(moved, "Sampler0=voxelmap:atlas/waypoints 1 quads 47.0,60.0..55.0,68.0");
        // The moved frame blits the offscreen target exactly once.
        assertEquals(1, moved.stream().filter(line -> line.startsWith("blit ")).count());

        // Each region's two triangles are drawn from its own vertices, past the 65536th too.
        String fills = out.subList(third, out.size()).stream().filter(line -> line.contains("overlays") && line.contains("white.png"))
                .findFirst().orElseThrow();
        // The rectangles sit between " quads " and " colours", separated by spaces.
        List<String> bounds = List.of(fills.substring(fills.indexOf(" quads ") + 7, fills.indexOf(" colours")).split(" "));
        // 8200 regions of two triangles each give 16400 rectangles.
        assertEquals(16400, bounds.size());
        // Every rectangle equals the small payload's region, so no triangle reads another region's
        // vertices.
        assertEquals(List.of("67.5,67.5..75.5,71.5"), bounds.stream().distinct().toList());
    }
}
