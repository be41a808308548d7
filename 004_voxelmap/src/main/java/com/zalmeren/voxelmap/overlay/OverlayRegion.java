/*
 * Builds an XZ outline for a server region and precomputes what rendering and hit tests need: the
 * bounding box, a fill triangle list and a label anchor. The rectangle and circle factories turn
 * block coordinates into an outline and pass it to the constructor. The constructor derives the
 * box first, then triangles, then the label point, since labelPoint relies on contains, which
 * reads the box. The optional Y band is the only state set after construction, through yRange.
 */
package com.zalmeren.voxelmap.overlay;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;

/**
 * A filled map/minimap shape streamed by the server.
 *
 * <p>Each shape is reduced to an outline ({@link #xs()}/{@link #zs()}) for the stroke and a triangle list ({@link #triangles()}) for the fill. Circles are sampled to
 * an outline so both are the same polygon. Rectangle outline vertices are block corners.
 *
 * <p>A shape can also carry an optional vertical band. When absent the region is an unbounded vertical column.
 */
public final class OverlayRegion {

    /**
     * Largest polygon vertex count that OverlayManager's decoder accepts.
     */
    public static final int MAX_POINTS = 4096;

    /** Larger shapes are outlined only, keeping background work bounded. */
    private static final int MAX_TRIANGULATED_POINTS = 512;

    private final String id;
    private final String categoryId;
    private final String label;
    private final String tooltip;
    private final int fillColor;
    private final int strokeColor;
    /**
     * Outline vertices in order, paired with zs by index; the arrays are kept as passed and
     * returned by xs() and zs() without copying.
     */
    private final float[] xs;
    private final float[] zs;

    /** Six floats per triangle {@code x1,z1,x2,z2,x3,z3}, in the stored corner space. */
    private final float[] triangles;

    /**
     * Bounding box of the outline, used by intersects and as the early exit in contains.
     */
    private final float minX, minZ, maxX, maxZ;
    private final float labelX, labelZ;

    /** Optional vertical band; absent => an unbounded 2D column. */
    private boolean hasY;
    private int minY;
    private int maxY;

    public OverlayRegion(String id, String categoryId, String label, String tooltip, int fillColor, int strokeColor, float[] xs, float[] zs) {
        this.id = id;
        this.categoryId = categoryId;
        this.label = label;
        this.tooltip = tooltip;
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
        this.xs = xs;
        this.zs = zs;

        // Starting from opposite extremes lets the first vertex set every bound.
        float minX = Float.MAX_VALUE;
        float minZ = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float maxZ = -Float.MAX_VALUE;
        for (int i = 0; i < xs.length; i++) {
            minX = Math.min(minX, xs[i]);
            minZ = Math.min(minZ, zs[i]);
            maxX = Math.max(maxX, xs[i]);
            maxZ = Math.max(maxZ, zs[i]);
        }
        this.minX = minX;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxZ = maxZ;

        // Outlines above MAX_TRIANGULATED_POINTS get an empty triangle list, so they have a stroke
        // but no fill.
        this.triangles = xs.length <= MAX_TRIANGULATED_POINTS ? triangulate(xs, zs) : new float[0];

        // This must run after the bounds are set, because labelPoint calls contains, which tests
        // minX through maxZ first.
        float[] center = labelPoint();
        this.labelX = center[0];
        this.labelZ = center[1];
    }

    /** An axis-aligned rectangle region spanning the two opposite corners. */
    public static OverlayRegion rectangle(String id, String categoryId, String label, String tooltip, int fillColor, int strokeColor, int x1, int z1, int x2, int z2) {
        // The max corner gets +1 so the outline covers whole blocks. Example: corners (2,5) and
        // (0,3) give x 0..3 and z 3..6, outline (0,3),(3,3),(3,6),(0,6).
        float minX = Math.min(x1, x2);
        float minZ = Math.min(z1, z2);
        float maxX = Math.max(x1, x2) + 1;
        float maxZ = Math.max(z1, z2) + 1;
        return new OverlayRegion(id, categoryId, label, tooltip, fillColor, strokeColor, new float[] { minX, maxX, maxX, minX }, new float[] { minZ, minZ, maxZ, maxZ });
    }

    /** A circular region around the centre of the given block, sampled to a 2D outline. */
    public static OverlayRegion circle(String id, String categoryId, String label, String tooltip, int fillColor, int strokeColor, int centerX, int centerZ, int radius) {
        // The segment count is derived from the radius before the radius is raised to at least 1,
        // so a zero radius is still drawn with radius 1.
        int segments = Mth.m_14045_(radius / 2, 16, 128);
        radius = Math.max(radius, 1);
        float[] xs = new float[segments];
        float[] zs = new float[segments];
        for (int i = 0; i < segments; i++) {
            double angle = 2.0 * Math.PI * i / segments;
            // The +0.5 centres the circle on the block. Example: centre (0,0) with radius 10 puts
            // the first vertex at (10.5, 0.5).
            xs[i] = (float) (centerX + 0.5 + Math.cos(angle) * radius);
            zs[i] = (float) (centerZ + 0.5 + Math.sin(angle) * radius);
        }
        return new OverlayRegion(id, categoryId, label, tooltip, fillColor, strokeColor, xs, zs);
    }

    public String id() {
        return id;
    }

    public String categoryId() {
        return categoryId;
    }

    public String label() {
        return label;
    }

    public String tooltip() {
        return tooltip;
    }

    public int fillColor() {
        return fillColor;
    }

    public int strokeColor() {
        return strokeColor;
    }

    /** Attach a vertical band. */
    OverlayRegion yRange(int minY, int maxY) {
        this.hasY = true;
        // Bounds are stored in order, so yRange(64, 10) gives minY 10 and maxY 64.
        this.minY = Math.min(minY, maxY);
        this.maxY = Math.max(minY, maxY);
        return this;
    }

    /** True when this shape has a finite vertical band. */
    public boolean hasY() {
        return hasY;
    }

    /** Lower Y bound; only meaningful when {@link #hasY()}. */
    public int minY() {
        return minY;
    }

    /** Upper Y bound; only meaningful when {@link #hasY()}. */
    public int maxY() {
        return maxY;
    }

    /** Outline x/z, in the stored space. */
    public float[] xs() {
        return xs;
    }

    public float[] zs() {
        return zs;
    }

    /** Triangle list (6 floats per triangle), in the stored space. */
    public float[] triangles() {
        return triangles;
    }

    public float minX() {
        return minX;
    }

    public float minZ() {
        return minZ;
    }

    public float maxX() {
        return maxX;
    }

    public float maxZ() {
        return maxZ;
    }

    /** Label anchor: the centroid, or the bounding-box centre when the centroid falls outside the shape. */
    public float labelX() {
        return labelX;
    }

    public float labelZ() {
        return labelZ;
    }

    /** Whether this region's XZ bounding box overlaps the given world-space rectangle. */
    public boolean intersects(float minX, float minZ, float maxX, float maxZ) {
        // The comparisons are inclusive, so boxes that only touch at an edge count as overlapping.
        return this.maxX >= minX && this.minX <= maxX && this.maxZ >= minZ && this.minZ <= maxZ;
    }

    /**
     * Point-in-polygon over the outline. Only the XZ footprint is tested; the vertical band is ignored.
     */
    public boolean contains(double x, double z) {
        // Points outside the bounding box are rejected before the per-edge loop.
        if (x < minX || x > maxX || z < minZ || z > maxZ) return false;
        boolean inside = false;
        for (int i = 0, j = xs.length - 1; i < xs.length; j = i++) {
            // Even-odd ray cast: inside flips for every edge crossed by a ray toward +x from the
            // point, and the first test skips horizontal edges, so the division never has a zero
            // divisor.
            if (zs[i] > z != zs[j] > z && x < (xs[j] - xs[i]) * (z - zs[i]) / (zs[j] - zs[i]) + xs[i]) inside = !inside;
        }
        return inside;
    }

    /**
     * The shoelace sum is twice the signed area, and the centroid is each weighted sum divided by
     * three times it. Example: outline (0,3),(3,3),(3,6),(0,6) gives a sum of 18 and centroid
     * (1.5, 4.5).
     */
    private float[] labelPoint() {
        double area = 0;
        double cx = 0;
        double cz = 0;
        for (int i = 0, j = xs.length - 1; i < xs.length; j = i++) {
            double cross = xs[j] * (double) zs[i] - xs[i] * (double) zs[j];
            area += cross;
            cx += (xs[j] + xs[i]) * cross;
            cz += (zs[j] + zs[i]) * cross;
        }
        // A near-zero area means a degenerate outline with no usable centroid.
        if (Math.abs(area) < 1.0E-6) return new float[] { (minX + maxX) / 2F, (minZ + maxZ) / 2F };
        float x = (float) (cx / (3.0 * area));
        float z = (float) (cz / (3.0 * area));
        // A concave shape's centroid can lie outside it, for example in the notch of an L shape,
        // so the box centre is used instead.
        if (!contains(x, z)) return new float[] { (minX + maxX) / 2F, (minZ + maxZ) / 2F };
        return new float[] { x, z };
    }

    /** Ear-clip triangulation. Returns {@code x1,z1,x2,z2,x3,z3} triples; falls back to a fan when no ear is found. */
    static float[] triangulate(float[] xs, float[] zs) {
        int n = xs.length;
        List<Integer> indices = new ArrayList<>(n);
        double signedArea = 0;
        for (int i = 0, j = n - 1; i < n; j = i++) signedArea += xs[j] * (double) zs[i] - xs[i] * (double) zs[j];
        // A negative signed area reverses the index order, so convex corners always give a
        // positive cross below.
        for (int i = 0; i < n; i++) indices.add(signedArea > 0 ? i : n - 1 - i);

        // A simple polygon of n vertices yields n - 2 triangles of six floats each, so a rectangle
        // needs 12.
        float[] out = new float[Math.max(0, (n - 2) * 6)];
        int count = 0;
        // The guard caps the outer loop at n*n passes.
        int guard = n * n;
        while (indices.size() > 3 && guard-- > 0) {
            boolean clipped = false;
            int size = indices.size();
            for (int i = 0; i < size; i++) {
                int a = indices.get((i + size - 1) % size);
                int b = indices.get(i);
                int c = indices.get((i + 1) % size);
                // Reflex or collinear corners can't be ears.
                if (cross(xs, zs, a, b, c) <= 0) continue;
                boolean ear = true;
                for (int k = 0; k < size; k++) {
                    int p = indices.get(k);
                    if (p == a || p == b || p == c) continue;
                    // A candidate is ruled out if any other remaining vertex lies inside or on its
                    // triangle.
                    if (inTriangle(xs[p], zs[p], xs[a], zs[a], xs[b], zs[b], xs[c], zs[c])) {
                        ear = false;
                        break;
                    }
                }
                if (!ear) continue;
                count = put(out, count, xs, zs, a, b, c);
                indices.remove(i);
                clipped = true;
                break;
            }
            // When a full pass clips nothing, the remaining vertices are fanned from the first one
            // below.
            if (!clipped) break;
        }
        if (indices.size() == 3) {
            count = put(out, count, xs, zs, indices.get(0), indices.get(1), indices.get(2));
        } else if (indices.size() > 3) {
            for (int i = 1; i < indices.size() - 1; i++) count = put(out, count, xs, zs, indices.get(0), indices.get(i), indices.get(i + 1));
        }
        // Trims the array to the floats actually written; count never exceeds out.length because
        // put refuses to overflow.
        float[] result = new float[count];
        System.arraycopy(out, 0, result, 0, Math.min(count, out.length));
        return result;
    }

    private static int put(float[] out, int count, float[] xs, float[] zs, int a, int b, int c) {
        // A triangle that wouldn't fit is dropped, keeping every write inside out.
        if (count + 6 > out.length) return count;
        out[count++] = xs[a];
        out[count++] = zs[a];
        out[count++] = xs[b];
        out[count++] = zs[b];
        out[count++] = xs[c];
        out[count++] = zs[c];
        return count;
    }

    private static double cross(float[] xs, float[] zs, int a, int b, int c) {
        return (xs[b] - xs[a]) * (double) (zs[c] - zs[a]) - (zs[b] - zs[a]) * (double) (xs[c] - xs[a]);
    }

    private static boolean inTriangle(float px, float pz, float ax, float az, float bx, float bz, float cx, float cz) {
        // Each d tells which side of one edge the point lies on; the point is inside or on the
        // triangle when no two signs disagree.
        double d1 = (px - bx) * (az - bz) - (ax - bx) * (pz - bz);
        double d2 = (px - cx) * (bz - cz) - (bx - cx) * (pz - cz);
        double d3 = (px - ax) * (cz - az) - (cx - ax) * (pz - az);
        boolean hasNeg = d1 < 0 || d2 < 0 || d3 < 0;
        boolean hasPos = d1 > 0 || d2 > 0 || d3 > 0;
        return !(hasNeg && hasPos);
    }
}
