/*
 * Keeps the player's travel path as shared static state: record appends a point per level,
 * skipping moves shorter than 3 blocks horizontally and storing the cumulative distance travelled,
 * while clear and level changes reset it. draw reads that deque together with the live player
 * position, projects each point either directly or through the oblique view, and hands consecutive
 * pairs to dashed, which carries the dash phase from one segment to the next.
 */
package com.zalmeren.voxelmap.persistent;

import com.zalmeren.voxelmap.map3d.ObliqueMapView;
import com.zalmeren.voxelmap.rendering.VoxelMapGuiGraphics;
import com.zalmeren.voxelmap.util.GameVariableAccessShim;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;

import org.joml.Vector2d;

/**
 * The player's recent travel path as a dashed line, newest at the player.
 */
public final class PathTrail {

    /**
     * Once the deque grows past this, the oldest points are removed first.
     */
    private static final int MAX_POINTS = 4000;
    /**
     * Compared squared: a move of dx=2, dz=2 gives 8, which is below 9, so no point is recorded.
     */
    private static final double MIN_STEP = 3;
    /** A gap this long is not drawn as travel. */
    private static final double MAX_JUMP = 96;
    private static final float DASH = 3;
    private static final float GAP = 2;

    /** x, z, y, cumulative path distance (for dash phase). */
    private static final Deque<float[]> points = new ArrayDeque<>();
    /**
     * Compared by identity in record, so any different level instance discards the stored trail.
     */
    private static ClientLevel level;

    private PathTrail() {
    }

    public static void record(ClientLevel currentLevel, double x, double y, double z) {
        if (currentLevel != level) {
            level = currentLevel;
            points.clear();
        }
        float[] last = points.peekLast();
        float along = 0;
        if (last != null) {
            double dx = x - last[0];
            double dz = z - last[1];
            double step = dx * dx + dz * dz;
            if (step < MIN_STEP * MIN_STEP) {
                return;
            }
            // Adds the straight-line step to the previous cumulative distance: a last value of 10
            // plus a move of (3, 4) gives 15.
            along = last[3] + (float) Math.sqrt(step);
        }
        points.addLast(new float[]{
                (float) x, (float) z, (float) y,
                along
        });
        while (points.size() > MAX_POINTS) {
            points.removeFirst();
        }
    }

    public static void clear() {
        points.clear();
        level = null;
    }

    /**
     * Draws the trail ending at the player's current position. Segments
     * spanning a gap of at least {@link #MAX_JUMP} are skipped.
     */
    static void draw(GuiGraphicsExtractor graphics, float width, ObliqueMapView oblique) {
        float[] tail = points.peekLast();
        if (tail == null) {
            return;
        }
        float playerX = (float) GameVariableAccessShim.xCoordDouble();
        float playerZ = (float) GameVariableAccessShim.zCoordDouble();
        // Works on a copy, so the appended player point never enters the stored trail.
        Deque<float[]> path = new ArrayDeque<>(points);
        path.addLast(new float[]{
                playerX, playerZ, (float) GameVariableAccessShim.yCoordDouble(),
                tail[3] + (float) Math.hypot(playerX - tail[0], playerZ - tail[1])
        });

        // In oblique mode, block distances are scaled to GUI units so the dash phase matches
        // on-screen length.
        double scale = oblique == null ? 1 : oblique.guiPerBlock();
        Vector2d previous = null;
        float[] last = null;
        double along = 0;
        int index = 0;
        int count = path.size();
        for (float[] point : path) {
            Vector2d current = oblique == null
                    ? new Vector2d(point[0], point[1])
                    : oblique.worldToScreen(point[0], point[2], point[1]);
            double dx = last == null ? 0 : point[0] - last[0];
            double dz = last == null ? 0 : point[1] - last[1];
            // The first point, or one after a jump, restarts the phase from its own cumulative
            // distance and draws nothing.
            if (last == null || dx * dx + dz * dz >= MAX_JUMP * MAX_JUMP) {
                along = point[3] * scale;
                previous = current;
                last = point;
                index++;
                continue;
            }
            // Fade from faint at the tail to more opaque at the player.
            int alpha = 64 + (int) (160 * (index / (float) count));
            along = dashed(graphics, previous, current, along, width, alpha << 24 | 0x30C0FF);
            previous = current;
            last = point;
            index++;
        }
    }

    /** Draws one segment continuing the dash phase; returns the phase at its end. */
    private static double dashed(GuiGraphicsExtractor graphics, Vector2d from, Vector2d to, double along, float width, int color) {
        double length = from.distance(to);
        double dash = width * DASH;
        double period = width * (DASH + GAP);
        double end = along + length;
        // Starts at the period multiple at or below along, so the pattern stays continuous. With
        // width 1 the period is 5; for along 7 the loop starts at 5, and the 5–8 dash is clipped
        // to 7–8.
        for (double start = Math.floor(along / period) * period; start < end; start += period) {
            double t0 = (Math.max(start, along) - along) / length;
            double t1 = (Math.min(start + dash, end) - along) / length;
            // Skips a dash when along falls inside a gap.
            if (t1 > t0) {
                VoxelMapGuiGraphics.line(graphics,
                        (float) (from.x + (to.x - from.x) * t0), (float) (from.y + (to.y - from.y) * t0),
                        (float) (from.x + (to.x - from.x) * t1), (float) (from.y + (to.y - from.y) * t1),
                        width, color);
            }
        }
        // The phase at this segment's end becomes the next segment's along.
        return end;
    }
}
