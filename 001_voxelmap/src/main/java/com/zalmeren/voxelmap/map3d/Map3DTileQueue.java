package com.zalmeren.voxelmap.map3d;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Keyed priority queue for tile build jobs. A job added with the key of a queued job of the same tier replaces
 * it. take() returns cancelled jobs first, then coarse jobs before fine ones, each nearest to the focus point
 * first; the focus is read when taking, so moving it re-orders the backlog.
 */
final class Map3DTileQueue {
    /**
     * One map per tier, so the same key can be queued as both a coarse and a fine job.
     */
    private final Map<Long, Map3DTileQueue.Job> fine = new HashMap<>();
    private final Map<Long, Map3DTileQueue.Job> coarse = new HashMap<>();
    private final int tileSize;
    /**
     * Volatile because focus() is not synchronized and may run on another thread than take().
     */
    private volatile double focusX;
    private volatile double focusZ;

    Map3DTileQueue(int tileSize) {
        this.tileSize = tileSize;
    }

    /** @param cancelled true once the job is no longer needed */
    record Job(long key, boolean coarse, BooleanSupplier cancelled, Runnable work) {}

    void focus(double x, double z) {
        this.focusX = x;
        this.focusZ = z;
    }

    synchronized boolean add(Map3DTileQueue.Job job) {
        // Returns true only for a new key. Replacing a queued job of the same tier returns false.
        return (job.coarse ? this.coarse : this.fine).put(job.key, job) == null;
    }

    synchronized int size() {
        return this.fine.size() + this.coarse.size();
    }

    synchronized void clear() {
        this.fine.clear();
        this.coarse.clear();
    }

    /** Drops cancelled jobs and returns them so the caller can release their tracking. */
    synchronized List<Map3DTileQueue.Job> dropCancelled() {
        List<Map3DTileQueue.Job> dropped = new ArrayList<>();

        for (Map<Long, Map3DTileQueue.Job> jobs : List.of(this.coarse, this.fine)) {
            Iterator<Map3DTileQueue.Job> iterator = jobs.values().iterator();

            while (iterator.hasNext()) {
                Map3DTileQueue.Job job = iterator.next();
                if (job.cancelled.getAsBoolean()) {
                    iterator.remove();
                    dropped.add(job);
                }
            }
        }

        return dropped;
    }

    synchronized Map3DTileQueue.Job take() {
        Map3DTileQueue.Job best = null;
        double bestScore = Double.POSITIVE_INFINITY;

        // Scores are compared strictly, so on a tie the first job seen wins; cancelled jobs in the
        // coarse map come out before cancelled fine ones.
        for (Map<Long, Map3DTileQueue.Job> jobs : List.of(this.coarse, this.fine)) {
            for (Map3DTileQueue.Job job : jobs.values()) {
                double score = this.score(job);
                if (score < bestScore) {
                    best = job;
                    bestScore = score;
                }
            }
        }

        if (best != null) {
            (best.coarse ? this.coarse : this.fine).remove(best.key);
        }

        return best;
    }

    private double score(Map3DTileQueue.Job job) {
        // -1 is below every live score, since those are never negative.
        if (job.cancelled.getAsBoolean()) {
            // Cancelled jobs come out first so they leave the queue quickly
            return -1.0;
        } else {
            // The key holds the tile x index in its upper 32 bits and z in its lower 32; the int
            // casts restore the sign. With tileSize 16 and x index 2, the tile center is 2 * 16 +
            // 8 = 40.
            double dx = (double)(int)(job.key >> 32) * this.tileSize + this.tileSize / 2.0 - this.focusX;
            double dz = (double)(int)job.key * this.tileSize + this.tileSize / 2.0 - this.focusZ;
            // Tiers: all coarse before any fine; within a tier, squared distance to the focus point
            double tier = job.coarse ? 0.0 : 1.0E15;
            return tier + dx * dx + dz * dz;
        }
    }
}
