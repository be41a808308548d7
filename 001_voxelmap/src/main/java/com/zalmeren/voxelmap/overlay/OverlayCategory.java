package com.zalmeren.voxelmap.overlay;

/** A server-defined set of overlay markers sharing a color, toggled as a group in the UI. */
public record OverlayCategory(String id, String name, int color, boolean defaultVisible, int sortOrder) {
}
