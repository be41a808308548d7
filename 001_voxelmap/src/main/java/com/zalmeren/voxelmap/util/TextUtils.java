package com.zalmeren.voxelmap.util;

/** Text helpers. */
public final class TextUtils {
    private TextUtils() {
    }

    /** The name with every character a file name can't hold on common systems replaced by '_'. */
    public static String scrubNameFile(String name) {
        return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
    }
}
