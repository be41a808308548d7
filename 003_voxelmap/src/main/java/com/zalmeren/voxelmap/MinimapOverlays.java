/*
 * Draws the minimap's overlay layers: overlay regions, the world border, overlay markers and live
 * players, each sent to the given SubmitPass. Regions and the border are built in block units
 * relative to the map center and placed by the matrix stack. Markers and players are turned into
 * screen offsets from leftX/topY by scaling with powerScaling and rotating by the map angle, then
 * culled against maxDistance as a square or a circle. Each method sets a render type before
 * submitting and calls nextDraw to close its batch; the class keeps no state beyond ICON_SIZE.
 */
package com.zalmeren.voxelmap;

import com.zalmeren.voxelmap.entityrender.EntityMapImageManager;
import com.zalmeren.voxelmap.overlay.LivePlayers;
import com.zalmeren.voxelmap.overlay.OverlayIcons;
import com.zalmeren.voxelmap.overlay.OverlayManager;
import com.zalmeren.voxelmap.overlay.OverlayMarker;
import com.zalmeren.voxelmap.overlay.OverlayRegion;
import com.zalmeren.voxelmap.rendering.SubmitPass;
import com.zalmeren.voxelmap.rendering.VoxelMapRenderTypes;
import com.zalmeren.voxelmap.textures.Sprite;
import com.zalmeren.voxelmap.textures.TextureAtlas;
import com.zalmeren.voxelmap.util.Contact;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.border.WorldBorder;

import org.joml.Matrix4fStack;

final class MinimapOverlays {
    /**
     * Side length of a marker icon on screen, and the divisor that turns a live player's icon
     * pixel size into its drawn size.
     */
    private static final float ICON_SIZE = 8.0F;

    private MinimapOverlays() {
    }

    /*
    Overlay regions are drawn as flat quads in block space, with vertices relative to the map center.
    Each fill triangle is submitted as a degenerate quad; each stroke edge as a quad of the given width.
     */
    static void drawRegions(SubmitPass pass, Matrix4fStack matrixStack, MapSettingsManager options,
                            double centerX, double centerZ, float halfView, float powerScaling, float z) {
        if (!options.regionsShown() || OverlayManager.regions().isEmpty()) {
            return;
        }
        // The view box in block coordinates, used only to skip regions that cannot appear.
        float minX = (float) centerX - halfView;
        float maxX = (float) centerX + halfView;
        float minZ = (float) centerZ - halfView;
        float maxZ = (float) centerZ + halfView;
        // Half the stroke width, in the same block units as the vertices, so each edge strip is
        // powerScaling wide in total.
        float halfStroke = powerScaling / 2.0F;
        pass.setRenderType(VoxelMapRenderTypes.TEXT_BACKGROUND_GEQUAL_DEPTH);
        // Every visible region is added to one batch, which is closed by the single nextDraw after
        // the loop.
        for (OverlayRegion region : OverlayManager.regions()) {
            if (!OverlayManager.isVisible(region.categoryId()) || !region.intersects(minX, minZ, maxX, maxZ)) {
                continue;
            }
            /*
            Colors are baked per vertex. The fills go in before the strokes.
            */
            int fillColor = region.fillColor();
            int strokeColor = region.strokeColor();
            float[] t = region.triangles();
            float[] xs = region.xs();
            float[] zs = region.zs();
            pass.submitGeometry(matrixStack, (pose, buffer) -> {
                // A zero alpha byte skips that part, so a region can be stroke-only or fill-only.
                if (fillColor >>> 24 != 0) {
                    // Six floats make one triangle (x0,z0,x1,z1,x2,z2); a trailing group of fewer
                    // than six is ignored.
                    for (int i = 0; i + 5 < t.length; i += 6) {
                        float x = (float) (t[i] - centerX);
                        float zz = (float) (t[i + 1] - centerZ);
                        float x1 = (float) (t[i + 2] - centerX);
                        float z1 = (float) (t[i + 3] - centerZ);
                        float x2 = (float) (t[i + 4] - centerX);
                        float z2 = (float) (t[i + 5] - centerZ);
                        // The vertices go in as v0, v2, v1, v1; repeating v1 collapses the quad
                        // into the triangle.
                        buffer.addVertex(pose, x, zz, z).setColor(fillColor);
                        buffer.addVertex(pose, x2, z2, z).setColor(fillColor);
                        buffer.addVertex(pose, x1, z1, z).setColor(fillColor);
                        buffer.addVertex(pose, x1, z1, z).setColor(fillColor);
                    }
                }
                if (strokeColor >>> 24 != 0) {
                    // j trails i by one and starts at the last point, so the edge from the last
                    // point back to the first closes the outline; empty xs draws nothing.
                    for (int i = 0, j = xs.length - 1; i < xs.length; j = i++) {
                        float ax = (float) (xs[j] - centerX);
                        float az = (float) (zs[j] - centerZ);
                        float bx = (float) (xs[i] - centerX);
                        float bz = (float) (zs[i] - centerZ);
                        float length = Mth.sqrt((bx - ax) * (bx - ax) + (bz - az) * (bz - az));
                        // Zero-length edges from repeated points are skipped, which also avoids
                        // dividing by zero below.
                        if (length <= 0.0F) {
                            continue;
                        }
                        // Unit normal of the edge times halfStroke; for an edge from (0,0) to
                        // (4,0), length is 4, nx is 0 and nz is halfStroke, so the strip spans z =
                        // ±halfStroke.
                        float nx = -(bz - az) / length * halfStroke;
                        float nz = (bx - ax) / length * halfStroke;
                        buffer.addVertex(pose, ax + nx, az + nz, z).setColor(strokeColor);
                        buffer.addVertex(pose, bx + nx, bz + nz, z).setColor(strokeColor);
                        buffer.addVertex(pose, bx - nx, bz - nz, z).setColor(strokeColor);
                        buffer.addVertex(pose, ax - nx, az - nz, z).setColor(strokeColor);
                    }
                }
            });
        }
        pass.nextDraw();
    }

    /*
    Draws the visible edges of the world border as red strips.
     */
    static void drawWorldBorder(SubmitPass pass, Matrix4fStack matrixStack, MapSettingsManager options,
                                WorldBorder border, double centerX, double centerZ, float halfView,
                                float powerScaling, float z) {
        if (!options.worldBorder || border == null) {
            return;
        }
        double minX = centerX - halfView;
        double maxX = centerX + halfView;
        double minZ = centerZ - halfView;
        double maxZ = centerZ + halfView;
        double bMinX = border.getMinX();
        double bMinZ = border.getMinZ();
        double bMaxX = border.getMaxX();
        double bMaxZ = border.getMaxZ();
        // Return early when the border lies wholly outside the view box.
        if (bMinX > maxX || bMaxX < minX || bMinZ > maxZ || bMaxZ < minZ) {
            return;
        }
        // Return early when the view lies strictly inside the border on all four sides, since no
        // edge is visible.
        if (bMinX < minX && bMaxX > maxX && bMinZ < minZ && bMaxZ > maxZ) {
            return;
        }
        float half = powerScaling / 2.0F;
        // The span of each strip is clipped to the view and widened by half the stroke, so strips
        // that meet overlap at the corners instead of leaving a notch.
        float x1 = (float) (Math.max(bMinX, minX) - centerX) - half;
        float x2 = (float) (Math.min(bMaxX, maxX) - centerX) + half;
        float z1 = (float) (Math.max(bMinZ, minZ) - centerZ) - half;
        float z2 = (float) (Math.min(bMaxZ, maxZ) - centerZ) + half;
        // Room for at most four quads of four floats each (minX, minZ, maxX, maxZ); count is an
        // offset in floats.
        float[] q = new float[16];
        int count = 0;
        // An edge is added only if it lies inside the view or on its edge. For example, with
        // centerX 100 and halfView 64 the view spans 36..164, so a border minX of 50 gives a
        // vertical strip at x = -50 ± half.
        if (bMinX >= minX) count = borderQuad(q, count, (float) (bMinX - centerX) - half, z1, (float) (bMinX - centerX) + half, z2);
        if (bMaxX <= maxX) count = borderQuad(q, count, (float) (bMaxX - centerX) - half, z1, (float) (bMaxX - centerX) + half, z2);
        if (bMinZ >= minZ) count = borderQuad(q, count, x1, (float) (bMinZ - centerZ) - half, x2, (float) (bMinZ - centerZ) + half);
        if (bMaxZ <= maxZ) count = borderQuad(q, count, x1, (float) (bMaxZ - centerZ) - half, x2, (float) (bMaxZ - centerZ) + half);
        final int quadCount = count;
        pass.setRenderType(VoxelMapRenderTypes.TEXT_BACKGROUND_GEQUAL_DEPTH);
        pass.submitGeometry(matrixStack, (pose, buffer) -> {
            // Steps four floats per quad; the corners go in the order (minX,maxZ), (maxX,maxZ),
            // (maxX,minZ), (minX,minZ), all in opaque red.
            for (int i = 0; i < quadCount; i += 4) {
                buffer.addVertex(pose, q[i], q[i + 3], z).setColor(0xFFFF0000);
                buffer.addVertex(pose, q[i + 2], q[i + 3], z).setColor(0xFFFF0000);
                buffer.addVertex(pose, q[i + 2], q[i + 1], z).setColor(0xFFFF0000);
                buffer.addVertex(pose, q[i], q[i + 1], z).setColor(0xFFFF0000);
            }
        });
        pass.nextDraw();
    }

    /**
     * Writes one rectangle at offset count and returns the next free offset; the caller makes at
     * most four calls, which keeps it within the 16-float array.
     */
    private static int borderQuad(float[] q, int count, float minX, float minZ, float maxX, float maxZ) {
        q[count] = minX;
        q[count + 1] = minZ;
        q[count + 2] = maxX;
        q[count + 3] = maxZ;
        return count + 4;
    }

    /*
    The OverlayManager marker icons, in screen space and rotated by hand (ICON_SIZE pixels centered on
    the marker position).
     */
    static void drawMarkers(SubmitPass pass, Matrix4fStack matrixStack, MapSettingsManager options,
                            TextureAtlas textureAtlas, double centerX, double centerZ, float leftX, float topY,
                            float powerScaling, float angle, boolean filtering, float maxDistance, float z) {
        if (!options.markersShown() || OverlayManager.markers().isEmpty()) {
            return;
        }
        // The angle is in degrees and is converted to radians for the rotation.
        float cos = Mth.cos(angle * 0.017453292F);
        float sin = Mth.sin(angle * 0.017453292F);
        Sprite markerPoint = textureAtlas.getAtlasSprite("selectable/point");
        for (OverlayMarker marker : OverlayManager.markers()) {
            if (!OverlayManager.isVisible(marker.categoryId())) {
                continue;
            }
            // +0.5 aims at the block center. Multiplying by powerScaling turns the block offset
            // into screen pixels before rotation. For example, marker x 10, centerX 0.5 and
            // powerScaling 2 give dx = 20; at angle 90 (cos 0, sin 1) that becomes dz = 20, so the
            // icon moves straight down.
            float skewedDx = (float) (marker.x() + 0.5 - centerX) * powerScaling;
            float skewedDz = (float) (marker.z() + 0.5 - centerZ) * powerScaling;
            float skewCompensatedDx = skewedDx * cos - skewedDz * sin;
            float skewCompensatedDz = skewedDx * sin + skewedDz * cos;
            if (filtering) {
                /*
                Square map: box culling
                 */
                if (Math.abs(skewCompensatedDx) > maxDistance || Math.abs(skewCompensatedDz) > maxDistance) {
                    continue;
                }
            } else {
                /*
                Round map: circular culling
                 */
                if (skewCompensatedDx * skewCompensatedDx + skewCompensatedDz * skewCompensatedDz >= maxDistance * maxDistance) {
                    continue;
                }
            }
            // An empty hash, or a hash with no registered icon, falls back to the atlas point
            // sprite.
            ResourceLocation icon = marker.iconHash().isEmpty() ? null : OverlayIcons.get(marker.iconHash());
            if (icon != null) {
                // The render type is set for each marker because it differs between a custom icon
                // texture and the atlas. All markers still end in the one nextDraw after the loop.
                pass.setRenderType(VoxelMapRenderTypes.GUI_TEXTURED_GEQUAL_DEPTH.apply(icon));
                pass.submitQuad(matrixStack, leftX + skewCompensatedDx - ICON_SIZE / 2.0F,
                        topY + skewCompensatedDz - ICON_SIZE / 2.0F, z, ICON_SIZE, ICON_SIZE, 0xFFFFFFFF);
            } else {
                pass.setRenderType(VoxelMapRenderTypes.GUI_TEXTURED_GEQUAL_DEPTH.apply(textureAtlas.getIdentifier()));
                pass.submitQuad(matrixStack, markerPoint, leftX + skewCompensatedDx - ICON_SIZE / 2.0F,
                        topY + skewCompensatedDz - ICON_SIZE / 2.0F, z, ICON_SIZE, ICON_SIZE,
                        marker.color() | 0xFF000000);
            }
        }
        pass.nextDraw();
    }

    /*
    LivePlayers drawn as contacts with the radar contact icons and names.
     */
    static void drawLivePlayers(SubmitPass pass, Matrix4fStack matrixStack, MapSettingsManager options,
                                double centerX, double centerZ, float leftX, float topY, float powerScaling,
                                float angle, boolean filtering, float maxDistance, float z, boolean radarDrawn) {
        RadarSettingsManager radarOptions = VoxelConstants.getVoxelMapInstance().getRadarOptions();
        Radar radar = VoxelConstants.getVoxelMapInstance().getFullRadar();
        if (!options.showLivePlayers || radar == null) {
            return;
        }
        /*
        Skip when the radar has already drawn players.
        */
        if (radarDrawn && VoxelConstants.getVoxelMapInstance().getRadar() != null
                && radarOptions.radarAllowed && radarOptions.radarPlayersAllowed) {
            return;
        }
        // One timestamp is shared by the player list, the interpolated positions and the entity
        // lookup, so all of them describe the same instant.
        long now = System.currentTimeMillis();
        float cos = Mth.cos(angle * 0.017453292F);
        float sin = Mth.sin(angle * 0.017453292F);
        for (LivePlayers.Entry player : LivePlayers.current(now)) {
            float skewedDx = (float) (player.x(now) + 0.5 - centerX) * powerScaling;
            float skewedDz = (float) (player.z(now) + 0.5 - centerZ) * powerScaling;
            float skewCompensatedDx = skewedDx * cos - skewedDz * sin;
            float skewCompensatedDz = skewedDx * sin + skewedDz * cos;
            // Same projection and culling as drawMarkers: the square test when filtering is true
            // and the circle test otherwise.
            if (filtering) {
                if (Math.abs(skewCompensatedDx) > maxDistance || Math.abs(skewCompensatedDz) > maxDistance) {
                    continue;
                }
            } else if (skewCompensatedDx * skewCompensatedDx + skewCompensatedDz * skewCompensatedDz >= maxDistance * maxDistance) {
                continue;
            }
            Contact contact = radar.liveContact(LivePlayers.entity(player, now));
            /*
            The icon and the name are separate draw batches; the name is drawn in a scaled matrix.
            */
            if (contact.icon != null) {
                // The icon's pixel size is divided by ICON_SIZE, so a 64-pixel-wide icon is drawn
                // 8 wide.
                float width = contact.icon.getIconWidth() / ICON_SIZE;
                float height = contact.icon.getIconHeight() / ICON_SIZE;
                // Contact icons come from the entity image atlas, not the overlay texture atlas.
                pass.setRenderType(VoxelMapRenderTypes.GUI_TEXTURED_GEQUAL_DEPTH.apply(EntityMapImageManager.resourceTextureAtlasMarker));
                pass.submitQuad(matrixStack, contact.icon, leftX + skewCompensatedDx - width / 2.0F,
                        topY + skewCompensatedDz - height / 2.0F, z, width, height, 0xFFFFFFFF);
                pass.nextDraw();
            }
            if (contact.name != null && radarOptions.showPlayerNames) {
                // The position is divided by scaleFactor so that it lands back on the screen point
                // after the scale is applied. For example, fontScale 2 gives 0.5, and x 100 is
                // passed as 200.
                float scaleFactor = radarOptions.fontScale / 4.0F;
                matrixStack.pushMatrix();
                matrixStack.scale(scaleFactor, scaleFactor, 1.0F);
                // The +3 places the name a little below the icon center.
                pass.submitCenteredText(matrixStack, contact.name, (leftX + skewCompensatedDx) / scaleFactor,
                        (topY + skewCompensatedDz + 3.0F) / scaleFactor, z, 0xFFFFFFFF, radarOptions.outlines);
                // The pop undoes the scale, so later players and callers see the matrix unchanged.
                matrixStack.popMatrix();
                // Each name and icon closes its own batch; this method has no final nextDraw after
                // the loop.
                pass.nextDraw();
            }
        }
    }
}
