/*
 * Draws the minimap's overlay layers: filled and outlined regions, the world border, marker icons,
 * and live players the radar is not already showing. Each method returns early when its option is
 * off or there is nothing to draw. It then sets a render type on the shared SubmitPass, submits
 * geometry through the given matrix stack, and calls nextDraw so the next layer starts a new
 * batch. Regions and the border use unscaled offsets from the map center. Markers and players are
 * scaled by blockScale, rotated, culled against the map shape, then offset by the screen position
 * x, y.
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
    private static final float ICON_SIZE = 8.0F;

    /**
     * Holds only static helpers and is never instantiated.
     */
    private MinimapOverlays() {
    }

    /**
     * Draws each visible region that meets the square view of half-width radius around the center.
     * Fill triangles and outline quads are submitted in one batch.
     */
    static void drawRegions(
        SubmitPass pass,
        Matrix4fStack matrixStack,
        MapSettingsManager options,
        double centerX,
        double centerZ,
        float radius,
        float strokeWidth,
        float depth
    ) {
        if (!options.regionsShown() || OverlayManager.regions().isEmpty()) {
            return;
        }
        // The view box bounds the region test, e.g. a center of 100 with radius 64 gives x from 36
        // to 164.
        float minX = (float)centerX - radius;
        float maxX = (float)centerX + radius;
        float minZ = (float)centerZ - radius;
        float maxZ = (float)centerZ + radius;
        float half = strokeWidth / 2.0F;
        pass.setRenderType(VoxelMapRenderTypes.TEXT_BACKGROUND_GEQUAL_DEPTH);
        for (OverlayRegion region : OverlayManager.regions()) {
            if (!OverlayManager.isVisible(region.categoryId()) || !region.intersects(minX, minZ, maxX, maxZ)) {
                continue;
            }
            // Copied into locals so the geometry lambda captures fixed values for this region.
            int fill = region.fillColor();
            int stroke = region.strokeColor();
            float[] t = region.triangles();
            float[] xs = region.xs();
            float[] zs = region.zs();
            pass.submitGeometry(matrixStack, (pose, buffer) -> {
                // The unsigned shift isolates the alpha byte, e.g. 0x80FF0000 gives 0x80 and is
                // drawn, while 0x00FF0000 gives 0 and the fill is skipped.
                if (fill >>> 24 != 0) {
                    // Each triangle is emitted as a quad with its last vertex repeated
                    for (int i = 0; i + 5 < t.length; i += 6) {
                        // t holds six floats per triangle as x,z pairs, and the i + 5 bound drops
                        // any trailing partial triangle.
                        float ax = (float)(t[i] - centerX);
                        float az = (float)(t[i + 1] - centerZ);
                        float bx = (float)(t[i + 2] - centerX);
                        float bz = (float)(t[i + 3] - centerZ);
                        float cx = (float)(t[i + 4] - centerX);
                        float cz = (float)(t[i + 5] - centerZ);
                        buffer.m_252986_(pose.m_252922_(), ax, az, depth).m_193479_(fill).m_5752_();
                        buffer.m_252986_(pose.m_252922_(), cx, cz, depth).m_193479_(fill).m_5752_();
                        buffer.m_252986_(pose.m_252922_(), bx, bz, depth).m_193479_(fill).m_5752_();
                        buffer.m_252986_(pose.m_252922_(), bx, bz, depth).m_193479_(fill).m_5752_();
                    }
                }
                if (stroke >>> 24 != 0) {
                    // j trails i and starts at the last vertex, so the closing edge from last to
                    // first is included. An empty xs draws nothing.
                    for (int i = 0, j = xs.length - 1; i < xs.length; j = i++) {
                        float ax = (float)(xs[j] - centerX);
                        float az = (float)(zs[j] - centerZ);
                        float bx = (float)(xs[i] - centerX);
                        float bz = (float)(zs[i] - centerZ);
                        // Edges between repeated points have zero length and are skipped to avoid
                        // dividing by zero.
                        float length = Mth.m_14116_((bx - ax) * (bx - ax) + (bz - az) * (bz - az));
                        if (length <= 0.0F) {
                            continue;
                        }
                        // The edge direction is turned 90 degrees and scaled to half the stroke.
                        // For example, an edge from (0,0) to (10,0) with stroke 2 gives the normal
                        // (0,1), so the quad spans z -1 to 1.
                        float nx = -(bz - az) / length * half;
                        float nz = (bx - ax) / length * half;
                        buffer.m_252986_(pose.m_252922_(), ax + nx, az + nz, depth).m_193479_(stroke).m_5752_();
                        buffer.m_252986_(pose.m_252922_(), bx + nx, bz + nz, depth).m_193479_(stroke).m_5752_();
                        buffer.m_252986_(pose.m_252922_(), bx - nx, bz - nz, depth).m_193479_(stroke).m_5752_();
                        buffer.m_252986_(pose.m_252922_(), ax - nx, az - nz, depth).m_193479_(stroke).m_5752_();
                    }
                }
            });
        }
        // Called once after the loop, so all regions share one draw.
        pass.nextDraw();
    }

    /**
     * Draws the world border sides that fall inside the view as bars strokeWidth wide, in a fixed
     * color.
     */
    static void drawWorldBorder(
        SubmitPass pass,
        Matrix4fStack matrixStack,
        MapSettingsManager options,
        WorldBorder border,
        double centerX,
        double centerZ,
        float radius,
        float strokeWidth,
        float depth
    ) {
        if (!options.worldBorder || border == null) {
            return;
        }
        double minX = centerX - radius;
        double maxX = centerX + radius;
        double minZ = centerZ - radius;
        double maxZ = centerZ + radius;
        // The checks below treat x1, z1 as the lower bounds and x2, z2 as the upper bounds.
        double x1 = border.m_61955_();
        double z1 = border.m_61956_();
        double x2 = border.m_61957_();
        double z2 = border.m_61958_();
        // Skip when the border lies entirely outside the view or entirely encloses it
        if (x1 > maxX || x2 < minX || z1 > maxZ || z2 < minZ || x1 < minX && x2 > maxX && z1 < minZ && z2 > maxZ) {
            return;
        }
        // Bar extents are clamped to the view and widened by half a stroke so corners join fully.
        // For example, x1 = -50 in a view from -64 to 64 around 0 with stroke 2 gives left = -51.
        float half = strokeWidth / 2.0F;
        float left = (float)(Math.max(x1, minX) - centerX) - half;
        float right = (float)(Math.min(x2, maxX) - centerX) + half;
        float top = (float)(Math.max(z1, minZ) - centerZ) - half;
        float bottom = (float)(Math.min(z2, maxZ) - centerZ) + half;
        // Room for up to four rectangles of minX, minZ, maxX, maxZ, one per side. n counts the
        // floats used.
        float[] q = new float[16];
        int n = 0;
        // A side is added only when its line lies inside the view. Vertical sides run top to
        // bottom and horizontal ones run left to right.
        if (x1 >= minX) {
            n = borderQuad(q, n, (float)(x1 - centerX) - half, top, (float)(x1 - centerX) + half, bottom);
        }
        if (x2 <= maxX) {
            n = borderQuad(q, n, (float)(x2 - centerX) - half, top, (float)(x2 - centerX) + half, bottom);
        }
        if (z1 >= minZ) {
            n = borderQuad(q, n, left, (float)(z1 - centerZ) - half, right, (float)(z1 - centerZ) + half);
        }
        if (z2 <= maxZ) {
            n = borderQuad(q, n, left, (float)(z2 - centerZ) - half, right, (float)(z2 - centerZ) + half);
        }
        // n is reassigned above, so its final value is copied for the lambda to capture.
        int count = n;
        pass.setRenderType(VoxelMapRenderTypes.TEXT_BACKGROUND_GEQUAL_DEPTH);
        pass.submitGeometry(matrixStack, (pose, buffer) -> {
            for (int i = 0; i < count; i += 4) {
                // Each stored rectangle becomes its four corners, starting at (minX, maxZ) and
                // going round to (minX, minZ).
                buffer.m_252986_(pose.m_252922_(), q[i], q[i + 3], depth).m_193479_(-65536).m_5752_();
                buffer.m_252986_(pose.m_252922_(), q[i + 2], q[i + 3], depth).m_193479_(-65536).m_5752_();
                buffer.m_252986_(pose.m_252922_(), q[i + 2], q[i + 1], depth).m_193479_(-65536).m_5752_();
                buffer.m_252986_(pose.m_252922_(), q[i], q[i + 1], depth).m_193479_(-65536).m_5752_();
            }
        });
        pass.nextDraw();
    }

    /**
     * Writes one rectangle at index n and returns the next free index. The callers add at most
     * four, which fills q exactly.
     */
    private static int borderQuad(float[] q, int n, float x1, float z1, float x2, float z2) {
        q[n] = x1;
        q[n + 1] = z1;
        q[n + 2] = x2;
        q[n + 3] = z2;
        return n + 4;
    }

    /**
     * Draws an 8 by 8 icon centered on each visible marker inside the map shape.
     */
    static void drawMarkers(
        SubmitPass pass,
        Matrix4fStack matrixStack,
        MapSettingsManager options,
        TextureAtlas textureAtlas,
        double centerX,
        double centerZ,
        float x,
        float y,
        float blockScale,
        float rotation,
        boolean square,
        float limit,
        float depth
    ) {
        if (!options.markersShown() || OverlayManager.markers().isEmpty()) {
            return;
        }
        // Degrees become radians by multiplying by pi over 180.
        float cos = Mth.m_14089_(rotation * 0.017453292F);
        float sin = Mth.m_14031_(rotation * 0.017453292F);
        Sprite fallback = textureAtlas.getAtlasSprite("selectable/point");
        for (OverlayMarker marker : OverlayManager.markers()) {
            if (!OverlayManager.isVisible(marker.categoryId())) {
                continue;
            }
            // Adding 0.5 places the marker at the center of its block before scaling to screen
            // units.
            float dx = (float)(marker.x() + 0.5 - centerX) * blockScale;
            float dz = (float)(marker.z() + 0.5 - centerZ) * blockScale;
            // Standard 2D rotation, e.g. at 90 degrees the offset (10, 0) becomes (0, 10).
            float px = dx * cos - dz * sin;
            float py = dx * sin + dz * cos;
            // Square maps cull per axis and round maps by squared distance. With limit 32, a
            // marker at (20, 30) stays on a square map but is dropped on a round one, since 1300
            // >= 1024.
            if (square ? Math.abs(px) > limit || Math.abs(py) > limit : px * px + py * py >= limit * limit) {
                continue;
            }
            // An empty hash skips the lookup, and a null icon from either path falls back to the
            // tinted atlas sprite.
            ResourceLocation icon = marker.iconHash().isEmpty() ? null : OverlayIcons.get(marker.iconHash());
            if (icon != null) {
                // The render type is set per marker because each custom icon is its own texture.
                pass.setRenderType(VoxelMapRenderTypes.GUI_TEXTURED_GEQUAL_DEPTH.apply(icon));
                pass.submitQuad(matrixStack, x + px - 4.0F, y + py - 4.0F, depth, 8.0F, 8.0F, -1);
            } else {
                pass.setRenderType(VoxelMapRenderTypes.GUI_TEXTURED_GEQUAL_DEPTH.apply(textureAtlas.getIdentifier()));
                // OR-ing in 0xFF000000 forces full alpha so the marker color is always visible.
                pass.submitQuad(matrixStack, fallback, x + px - 4.0F, y + py - 4.0F, depth, 8.0F, 8.0F, marker.color() | 0xFF000000);
            }
        }
        pass.nextDraw();
    }

    /**
     * Draws live players at their positions for the current time, with optional names, unless the
     * radar already draws players.
     */
    static void drawLivePlayers(
        SubmitPass pass,
        Matrix4fStack matrixStack,
        MapSettingsManager options,
        double centerX,
        double centerZ,
        float x,
        float y,
        float blockScale,
        float rotation,
        boolean square,
        float limit,
        float depth,
        boolean radarDrawn
    ) {
        RadarSettingsManager radarOptions = VoxelConstants.getVoxelMapInstance().getRadarOptions();
        Radar radar = VoxelConstants.getVoxelMapInstance().getFullRadar();
        if (!options.showLivePlayers || radar == null) {
            return;
        }
        // Players are already shown by the radar itself
        if (radarDrawn && VoxelConstants.getVoxelMapInstance().getRadar() != null && radarOptions.radarAllowed && radarOptions.radarPlayersAllowed) {
            return;
        }
        // One timestamp serves the player list, the positions, and the entity lookup so they agree
        // within the frame.
        long now = System.currentTimeMillis();
        float cos = Mth.m_14089_(rotation * 0.017453292F);
        float sin = Mth.m_14031_(rotation * 0.017453292F);
        for (LivePlayers.Entry player : LivePlayers.current(now)) {
            float dx = (float)(player.x(now) + 0.5 - centerX) * blockScale;
            float dz = (float)(player.z(now) + 0.5 - centerZ) * blockScale;
            float px = dx * cos - dz * sin;
            float py = dx * sin + dz * cos;
            if (square ? Math.abs(px) > limit || Math.abs(py) > limit : px * px + py * py >= limit * limit) {
                continue;
            }
            // The contact's icon and name may each be null and are drawn independently.
            Contact contact = radar.liveContact(LivePlayers.entity(player, now));
            if (contact.icon != null) {
                // Icons are shown at one eighth of their pixel size and centered, e.g. a 64 by 64
                // icon becomes 8 by 8.
                float width = contact.icon.getIconWidth() / 8.0F;
                float height = contact.icon.getIconHeight() / 8.0F;
                pass.setRenderType(VoxelMapRenderTypes.GUI_TEXTURED_GEQUAL_DEPTH.apply(EntityMapImageManager.resourceTextureAtlasMarker));
                pass.submitQuad(matrixStack, contact.icon, x + px - width / 2.0F, y + py - height / 2.0F, depth, width, height, -1);
                // Icons and names alternate per player, so each submit ends its own draw.
                pass.nextDraw();
            }
            if (contact.name != null && radarOptions.showPlayerNames) {
                // Text is drawn in a scaled frame, so positions are divided by the scale.
                // fontScale 2 gives 0.5, and a point at (100, 50) is passed as (200, 106)
                // including the 3-unit drop.
                float scaleFactor = radarOptions.fontScale / 4.0F;
                matrixStack.pushMatrix();
                matrixStack.scale(scaleFactor, scaleFactor, 1.0F);
                pass.submitCenteredText(matrixStack, contact.name, (x + px) / scaleFactor, (y + py + 3.0F) / scaleFactor, depth, -1, radarOptions.outlines);
                // Popping restores the matrix so later players and layers are not scaled.
                matrixStack.popMatrix();
                pass.nextDraw();
            }
        }
    }
}
