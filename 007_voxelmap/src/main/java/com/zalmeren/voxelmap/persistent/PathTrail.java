/*
 * Keeps a rolling history of player positions in static state and draws it as a dashed line.
 * record adds a point only after MIN_STEP blocks of horizontal movement and tags it with the
 * running horizontal distance. It empties the history whenever it is given a different level. draw
 * copies the history, appends the live player position, and projects each point as raw x and z or
 * through the ObliqueMapView. It hands each short enough segment to dashed, which carries the dash
 * phase on to the next segment.
 */
package com.zalmeren.voxelmap.persistent;

import com.zalmeren.voxelmap.map3d.ObliqueMapView;
import com.zalmeren.voxelmap.rendering.VoxelMapGuiGraphics;
import com.zalmeren.voxelmap.util.GameVariableAccessShim;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.class_332;
import net.minecraft.class_638;

import org.joml.Vector2d;

/**
 * The last positions of the player in the current level, drawn as a dashed line.
 *
 * <p>Points are cleared when the level changes; gaps over {@value #MAX_JUMP} blocks are drawn as
 * gaps.
 */
public final class PathTrail {
    private static final int MAX_POINTS = 4_000;
    private static final double MIN_STEP = 3.0;
    private static final double MAX_JUMP = 96.0;

    private static final float DASH = 3.0F;
    private static final float GAP = 2.0F;

    // Each point: x, z, y, distance along the trail from its start.
    private static final Deque<float[]> points = new ArrayDeque<>();
    /**
     * Compared by reference, so only a different class_638 instance clears the trail.
     */
    private static class_638 level;

    private PathTrail() {
    }

    public static void record(class_638 currentLevel, double x, double y, double z) {
        if (currentLevel != level) {
            level = currentLevel;
            points.clear();
        }
        float[] last = points.peekLast();
        float along = 0.0F;
        if (last != null) {
            double dx = x - last[0];
            double dz = z - last[1];
            // Standing still adds nothing; height is stored but never counted in the distance.
            if (dx * dx + dz * dz < MIN_STEP * MIN_STEP) {
                return;
            }
            // Last point at along 10, then 3 east and 4 south, gives along 15.
            along = last[3] + (float) Math.sqrt(dx * dx + dz * dz);
        }
        points.addLast(new float[]{(float) x, (float) z, (float) y, along});
        while (points.size() > MAX_POINTS) {
            points.removeFirst();
        }
    }

    /**
     * Also forgets the level, so the next record starts a fresh trail.
     */
    public static void clear() {
        points.clear();
        level = null;
    }

    /**
     * Draws the recorded trail up to the player's current position.
     */
    static void draw(class_332 graphics, float width, ObliqueMapView oblique) {
        float[] tail = points.peekLast();
        if (tail == null) {
            return;
        }
        float playerX = (float) GameVariableAccessShim.xCoordDouble();
        float playerZ = (float) GameVariableAccessShim.zCoordDouble();
        // The copy lets the live position be appended without touching the recorded history.
        Deque<float[]> path = new ArrayDeque<>(points);
        path.addLast(new float[]{
            playerX,
            playerZ,
            (float) GameVariableAccessShim.yCoordDouble(),
            tail[3] + (float) Math.hypot(playerX - tail[0], playerZ - tail[1])
        });

        // Recorded distances are in blocks; multiplying by guiPerBlock puts them in the same units
        // as projected segment lengths.
        double scale = oblique == null ? 1.0 : oblique.guiPerBlock();
        Vector2d previous = null;
        float[] last = null;
        double along = 0.0;
        int index = 0;
        int count = path.size();
        for (float[] point : path) {
            Vector2d current = oblique == null
                ? new Vector2d(point[0], point[1])
                : oblique.worldToScreen(point[0], point[2], point[1]);
            double dx = last == null ? 0.0 : point[0] - last[0];
            double dz = last == null ? 0.0 : point[1] - last[1];
            // The jump test uses world x and z, so a teleport leaves a gap in either view.
            if (last != null && dx * dx + dz * dz < MAX_JUMP * MAX_JUMP) {
                int alpha = 64 + (int) (160.0F * ((float) index / count)); // More opaque towards the player.
                // With count 100, point 50 gets alpha 64 + 80 = 144 and the live point, last, 64 +
                // 158 = 222.
                along = dashed(graphics, previous, current, along, width, (alpha << 24) | 0x30_C0_FF);
            } else {
                along = point[3] * scale; // First point or a jump: no segment drawn.
            }
            previous = current;
            last = point;
            index++;
        }
    }

    /**
     * Draws one segment as dashes, continuing the pattern from {@code along}; returns the position
     * in the pattern at the segment's end.
     */
    private static double dashed(class_332 graphics, Vector2d from, Vector2d to, double along, float width, int color) {
        double length = from.distance(to);
        double dash = width * DASH;
        double period = width * (DASH + GAP);
        double end = along + length;
        // With width 2, dash is 6 and period 10; along 7 and length 20 give end 27, so starts 0,
        // 10 and 20 are tried, 0 is skipped because its dash ended at 6, and 10 to 16 and 20 to 26
        // are drawn.
        for (double start = Math.floor(along / period) * period; start < end; start += period) {
            double t0 = (Math.max(start, along) - along) / length;
            double t1 = (Math.min(start + dash, end) - along) / length;
            // A zero-length segment makes t0 NaN, so nothing is drawn.
            if (t1 > t0) {
                VoxelMapGuiGraphics.line(
                    graphics,
                    (float) (from.x + (to.x - from.x) * t0),
                    (float) (from.y + (to.y - from.y) * t0),
                    (float) (from.x + (to.x - from.x) * t1),
                    (float) (from.y + (to.y - from.y) * t1),
                    width,
                    color
                );
            }
        }
        // The returned end becomes along for the next segment, so the dash pattern runs on across
        // points.
        return end;
    }
}
