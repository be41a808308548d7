package com.zalmeren.voxelmap.overlay;

/** A server-authored POI marker pin. Coordinates are world-block coordinates. */
public record OverlayMarker(
        String id,
        String categoryId,
        String label,
        String tooltip,
        int x,
        int y,
        int z,
        String iconHash,
        int color) {
}
