package com.zalmeren.voxelmap.util;

/** Easing curves for the map's animated zoom. */
public final class EasingUtils {
    private EasingUtils() {
    }

    /** From start toward goal, fast at first and settling: at elapsed = duration it has gone 1 - 2^-10 of the way. */
    public static float easeOutExpo(float start, float goal, float elapsed, float duration) {
        float t = Math.clamp(elapsed / duration, 0.0F, 1.0F);
        return start + (goal - start) * (1.0F - (float) Math.pow(2.0, -10.0 * t));
    }
}
