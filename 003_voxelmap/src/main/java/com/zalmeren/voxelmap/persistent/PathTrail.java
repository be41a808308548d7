/*
 * Records the player's horizontal path for the current level and draws it as a dashed line that
 * grows more opaque toward the newest point. record appends a point only after the player has
 * moved MIN_STEP blocks horizontally. Each point stores its cumulative travelled distance, and
 * draw uses that distance to keep the dash phase continuous across gaps. Points and the level they
 * belong to are static shared state, so record, clear and draw all work on one trail. draw appends
 * the live player position to a copy, and dashed strokes each segment and returns the phase for
 * the next one.
 */
package com.zalmeren.voxelmap.persistent;

import com.zalmeren.voxelmap.map3d.ObliqueMapView;
import com.zalmeren.voxelmap.rendering.VoxelMapGuiGraphics;
import com.zalmeren.voxelmap.util.GameVariableAccessShim;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;

import org.joml.Vector2d;

/**
 * A breadcrumb trail of where the player has been. Points live in memory only
 * and are reset when the level changes.
 */
public final class PathTrail {
    /**
     * Oldest points are dropped once this count is exceeded, which bounds memory and draw cost.
     */
    private static final int MAX_POINTS = 4000;
    // minimum horizontal distance between recorded points
    private static final double MIN_STEP = 3.0;
    // steps longer than this are not drawn as a line
    private static final double MAX_JUMP = 96.0;

    /**
     * DASH and GAP are multiples of the line width, so the pattern keeps its proportions at any
     * width.
     */
    private static final float DASH = 3.0f;
    private static final float GAP = 2.0f;

    // x, z, y, distance travelled up to here
    private static final Deque<float[]> points = new ArrayDeque<>();
    /**
     * Level the stored points belong to; a different level in record wipes the trail.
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
        float travelled = 0;
        if (last != null) {
            double dx = x - last[0];
            double dz = z - last[1];
            // Compared as a square to avoid a root for skipped points: from (0,0), a move to (2,2)
            // gives 8 < 9 and is ignored, while (3,0) gives 9 and is kept.
            double step = dx * dx + dz * dz;
            if (step < MIN_STEP * MIN_STEP) {
                return;
            }
            // Running total of horizontal distance, used later as the dash phase.
            travelled = last[3] + (float) Math.sqrt(step);
        }
        points.addLast(new float[]{(float) x, (float) z, (float) y, travelled});
        while (points.size() > MAX_POINTS) {
            points.removeFirst();
        }
    }

    /**
     * Clearing level as well makes the next record adopt its level afresh.
     */
    public static void clear() {
        points.clear();
        level = null;
    }

    /**
     * Draws the trail plus a dashed segment from its newest point to the
     * player's current position.
     *
     * @param width line width in gui units; dash and gap lengths scale with it
     */
    static void draw(GuiGraphics graphics, float width, ObliqueMapView oblique) {
        float[] last = points.peekLast();
        if (last == null) {
            return;
        }

        float px = (float) GameVariableAccessShim.xCoordDouble();
        float pz = (float) GameVariableAccessShim.zCoordDouble();
        // Copy, so the segment to the live position is drawn without being stored in the trail.
        Deque<float[]> drawn = new ArrayDeque<>(points);
        drawn.addLast(new float[]{
            px, pz, (float) GameVariableAccessShim.yCoordDouble(),
            last[3] + (float) Math.hypot(px - last[0], pz - last[1])
        });

        // travelled distance is in blocks; under the oblique view convert it to gui units
        double dashScale = oblique == null ? 1.0 : oblique.guiPerBlock();

        Vector2d previous = null;
        float[] previousPoint = null;
        double carried = 0;
        int index = 0;
        int total = drawn.size();
        for (float[] point : drawn) {
            // Points hold x, z, y, so they are passed to worldToScreen reordered as x, y, z.
            Vector2d screen = oblique == null ? new Vector2d(point[0], point[1])
                    : oblique.worldToScreen(point[0], point[2], point[1]);
            double dx = previousPoint == null ? 0 : point[0] - previousPoint[0];
            double dz = previousPoint == null ? 0 : point[1] - previousPoint[1];
            // Only steps shorter than MAX_JUMP blocks horizontally are stroked, so a teleport
            // leaves a break instead of a long line.
            if (previousPoint != null && dx * dx + dz * dz < MAX_JUMP * MAX_JUMP) {
                // alpha climbs toward the newest point
                int alpha = 64 + (int) (160.0f * ((float) index / total));
                // Alpha depends on the point's index: with 5 points, index 1 gives 64 + 32 = 96
                // and index 4 gives 64 + 128 = 192.
                carried = dashed(graphics, previous, screen, carried, width, alpha << 24 | 0x30c0ff);
            } else {
                // at the start and after a jump, take the dash phase from the
                // distance travelled up to this point
                carried = point[3] * dashScale;
            }
            previous = screen;
            previousPoint = point;
            index++;
        }
    }

    /**
     * Strokes one dashed segment.
     *
     * @param width line width in gui units; dash and gap lengths are multiples of it
     * @return gui units already into the pattern at the segment's end, so the
     *     dash phase continues seamlessly into the next segment
     */
    private static double dashed(GuiGraphics graphics, Vector2d from, Vector2d to, double carried, float width, int color) {
        double length = from.distance(to);
        double dash = width * DASH;
        double period = width * (DASH + GAP);
        // Positions are measured in gui units along the whole pattern; this segment covers carried
        // to end.
        double end = carried + length;

        // walk only the dashes that can touch this segment, however long it is
        for (double position = Math.floor(carried / period) * period; position < end; position += period) {
            // Dash bounds are clipped to the segment and turned into fractions of its length. With
            // width 2 the dash is 6 and the period 10. With carried 13 and length 20 the dashes
            // are 13–16, 20–26 and 30–33, giving fractions 0–0.15, 0.35–0.65 and 0.85–1.
            double from0 = (Math.max(position, carried) - carried) / length;
            double to0 = (Math.min(position + dash, end) - carried) / length;
            if (to0 > from0) {
                VoxelMapGuiGraphics.line(graphics,
                        (float) (from.x + (to.x - from.x) * from0), (float) (from.y + (to.y - from.y) * from0),
                        (float) (from.x + (to.x - from.x) * to0), (float) (from.y + (to.y - from.y) * to0),
                        width, color);
            }
        }
        // Returning the absolute end rather than end modulo period still works, because the next
        // call floors it to a period boundary.
        return end;
    }
}
