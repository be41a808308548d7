/*
 * Draws the map's overlay layers through a SubmitPass, with every position taken relative to the
 * map center. Region fills and outlines and the world border are drawn as flat coloured quads in
 * map-block space. Markers and live players are rotated and scaled into screen space, and anything
 * outside the square or circular limit is culled. Each draw method sets a render type before it
 * submits geometry. It then calls nextDraw so that the following layer starts a fresh batch.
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

import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.level.border.WorldBorder;

import org.joml.Matrix4fStack;

/**
 * Submits the map's overlays - markers, region fills and outlines, the world border and
 * live player positions - via the supplied {@link SubmitPass}.
 */
final class MinimapOverlays {
   /**
    * Marker icon edge length in screen units; icons are centred on their point by offsetting half
    * of this.
    */
   private static final float ICON_SIZE = 8.0F;

   private MinimapOverlays() {
   }

   /**
    * Fills and outlines the visible overlay regions that intersect the area around the map center.
    */
   static void drawRegions(SubmitPass pass, Matrix4fStack matrixStack, MapSettingsManager options, double centerX, double centerZ, float radius, float strokeWidth, float depth) {
      // With regions hidden or none loaded, nothing is submitted, not even nextDraw.
      if (!options.regionsShown() || OverlayManager.regions().isEmpty()) {
         return;
      }

      // The square of side 2*radius around the center is the cull box tested by region.intersects.
      float minX = (float)centerX - radius;
      float maxX = (float)centerX + radius;
      float minZ = (float)centerZ - radius;
      float maxZ = (float)centerZ + radius;
      float half = strokeWidth / 2.0F;

      pass.setRenderType(VoxelMapRenderTypes.TEXT_BACKGROUND_GEQUAL_DEPTH);
      for (OverlayRegion region : OverlayManager.regions()) {
         if (OverlayManager.isVisible(region.categoryId()) && region.intersects(minX, minZ, maxX, maxZ)) {
            int fill = region.fillColor();
            int stroke = region.strokeColor();
            float[] t = region.triangles();
            float[] xs = region.xs();
            float[] zs = region.zs();
            pass.submitGeometry(matrixStack, (pose, buffer) -> {
               // The top byte is the alpha, so a fill or stroke colour with alpha 0 is skipped
               // entirely.
               if (fill >>> 24 != 0) {
                  // triangles() holds six floats per triangle (ax, az, bx, bz, cx, cz); the i + 5
                  // bound drops any trailing partial triangle.
                  for (int i = 0; i + 5 < t.length; i += 6) {
                     float ax = (float)(t[i] - centerX);
                     float az = (float)(t[i + 1] - centerZ);
                     float bx = (float)(t[i + 2] - centerX);
                     float bz = (float)(t[i + 3] - centerZ);
                     float cx = (float)(t[i + 4] - centerX);
                     float cz = (float)(t[i + 5] - centerZ);
                     // Each triangle goes out as four vertices a, c, b, b, matching the four
                     // vertices per primitive the stroke quads emit.
                     buffer.addVertex(pose, ax, az, depth).setColor(fill);
                     buffer.addVertex(pose, cx, cz, depth).setColor(fill);
                     buffer.addVertex(pose, bx, bz, depth).setColor(fill);
                     buffer.addVertex(pose, bx, bz, depth).setColor(fill);
                  }
               }

               if (stroke >>> 24 != 0) {
                  int i = 0;

                  // j trails i by one and starts at the last vertex, so the edge from the last
                  // point back to the first closes the outline.
                  for (int j = xs.length - 1; i < xs.length; j = i++) {
                     float ax = (float)(xs[j] - centerX);
                     float az = (float)(zs[j] - centerZ);
                     float bx = (float)(xs[i] - centerX);
                     float bz = (float)(zs[i] - centerZ);
                     float length = Mth.sqrt((bx - ax) * (bx - ax) + (bz - az) * (bz - az));
                     // Zero-length edges (duplicate consecutive points) are skipped, which also
                     // avoids dividing by zero below.
                     if (!(length <= 0.0F)) {
                        // Unit normal of the edge scaled by half the stroke width. For an edge
                        // from (0,0) to (4,0) with half = 1 this gives (0,1), and the quad corners
                        // are (0,1), (4,1), (4,-1), (0,-1).
                        float nx = -(bz - az) / length * half;
                        float nz = (bx - ax) / length * half;
                        buffer.addVertex(pose, ax + nx, az + nz, depth).setColor(stroke);
                        buffer.addVertex(pose, bx + nx, bz + nz, depth).setColor(stroke);
                        buffer.addVertex(pose, bx - nx, bz - nz, depth).setColor(stroke);
                        buffer.addVertex(pose, ax - nx, az - nz, depth).setColor(stroke);
                     }
                  }
               }
            });
         }
      }

      pass.nextDraw();
   }

   /** Strokes the world border edges that fall within the area around the map center. */
   static void drawWorldBorder(SubmitPass pass, Matrix4fStack matrixStack, MapSettingsManager options, WorldBorder border, double centerX, double centerZ, float radius, float strokeWidth, float depth) {
      if (!options.worldBorder || border == null) {
         return;
      }

      double minX = centerX - radius;
      double maxX = centerX + radius;
      double minZ = centerZ - radius;
      double maxZ = centerZ + radius;
      double x1 = border.getMinX();
      double z1 = border.getMinZ();
      double x2 = border.getMaxX();
      double z2 = border.getMaxZ();
      // Nothing is drawn when the border box misses the view box, or when it fully encloses the
      // view so that no edge lies inside it.
      if (x1 > maxX || x2 < minX || z1 > maxZ || z2 < minZ || x1 < minX && x2 > maxX && z1 < minZ && z2 > maxZ) {
         return;
      }

      float half = strokeWidth / 2.0F;
      // The span of the horizontal edges is clamped to the view and widened by half a stroke so
      // the corners join. For example, center 0, radius 100, border x from -50 to 500, stroke 2:
      // left = -51, right = 101.
      float left = (float)(Math.max(x1, minX) - centerX) - half;
      float right = (float)(Math.min(x2, maxX) - centerX) + half;
      float top = (float)(Math.max(z1, minZ) - centerZ) - half;
      float bottom = (float)(Math.min(z2, maxZ) - centerZ) + half;
      // Holds up to four edge quads of four floats each (x1, z1, x2, z2); n is the number of
      // floats used.
      float[] q = new float[16];
      int n = 0;
      // An edge is drawn only when its coordinate lies within the view range on that axis.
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

      // Copied into an effectively final local so the lambda can capture it.
      int count = n;
      pass.setRenderType(VoxelMapRenderTypes.TEXT_BACKGROUND_GEQUAL_DEPTH);
      pass.submitGeometry(matrixStack, (pose, buffer) -> {
         for (int i = 0; i < count; i += 4) {
            buffer.addVertex(pose, q[i], q[i + 3], depth).setColor(-65536);
            buffer.addVertex(pose, q[i + 2], q[i + 3], depth).setColor(-65536);
            buffer.addVertex(pose, q[i + 2], q[i + 1], depth).setColor(-65536);
            buffer.addVertex(pose, q[i], q[i + 1], depth).setColor(-65536);
         }
      });
      pass.nextDraw();
   }

   /**
    * Writes one quad's corners at offset n and returns the offset for the next quad.
    */
   private static int borderQuad(float[] q, int n, float x1, float z1, float x2, float z2) {
      q[n] = x1;
      q[n + 1] = z1;
      q[n + 2] = x2;
      q[n + 3] = z2;
      return n + 4;
   }

   /**
    * Draws each visible marker at its rotated screen position around (x, y). The marker uses its
    * own icon when one resolves, and otherwise the atlas "selectable/point" sprite tinted with the
    * marker colour.
    */
   static void drawMarkers(SubmitPass pass, Matrix4fStack matrixStack, MapSettingsManager options, TextureAtlas textureAtlas, double centerX, double centerZ, float x, float y, float blockScale, float rotation, boolean square, float limit, float depth) {
      if (!options.markersShown() || OverlayManager.markers().isEmpty()) {
         return;
      }

      float cos = Mth.cos(rotation * (float) (Math.PI / 180.0));
      float sin = Mth.sin(rotation * (float) (Math.PI / 180.0));
      Sprite fallback = textureAtlas.getAtlasSprite("selectable/point");
      for (OverlayMarker marker : OverlayManager.markers()) {
         if (!OverlayManager.isVisible(marker.categoryId())) {
            continue;
         }

         // Adds 0.5 to aim at the block centre, then converts the block offset to screen units
         // before rotating by rotation degrees.
         float dx = (float)(marker.x() + 0.5 - centerX) * blockScale;
         float dz = (float)(marker.z() + 0.5 - centerZ) * blockScale;
         float px = dx * cos - dz * sin;
         float py = dx * sin + dz * cos;
         // Culls against the map edge: a square map uses a per-axis limit and a round map uses
         // radius limit, compared squared.
         if (!(square ? Math.abs(px) > limit || Math.abs(py) > limit : px * px + py * py >= limit * limit)) {
            Identifier icon = marker.iconHash().isEmpty() ? null : OverlayIcons.get(marker.iconHash());
            if (icon != null) {
               pass.setRenderType(VoxelMapRenderTypes.GUI_TEXTURED_GEQUAL_DEPTH.apply(icon));
               pass.submitQuad(matrixStack, x + px - ICON_SIZE / 2.0F, y + py - ICON_SIZE / 2.0F, depth, ICON_SIZE, ICON_SIZE, -1);
            } else {
               pass.setRenderType(VoxelMapRenderTypes.GUI_TEXTURED_GEQUAL_DEPTH.apply(textureAtlas.getIdentifier()));
               // The marker colour is forced fully opaque by OR-ing in the top alpha byte.
               pass.submitQuad(matrixStack, fallback, x + px - ICON_SIZE / 2.0F, y + py - ICON_SIZE / 2.0F, depth, ICON_SIZE, ICON_SIZE, marker.color() | 0xFF000000);
            }
         }
      }

      pass.nextDraw();
   }

   static void drawLivePlayers(SubmitPass pass, Matrix4fStack matrixStack, MapSettingsManager options, double centerX, double centerZ, float x, float y, float blockScale, float rotation, boolean square, float limit, float depth, boolean radarDrawn) {
      RadarSettingsManager radarOptions = VoxelConstants.getVoxelMapInstance().getRadarOptions();
      Radar radar = VoxelConstants.getVoxelMapInstance().getFullRadar();
      // When the radar has been drawn and is allowed to show players, this method draws nothing,
      // so players are not drawn twice.
      if (!options.showLivePlayers || radar == null || radarDrawn && VoxelConstants.getVoxelMapInstance().getRadar() != null && radarOptions.radarAllowed && radarOptions.radarPlayersAllowed) {
         return;
      }

      // One timestamp is shared by the list lookup and each position query, so all players are
      // sampled at the same moment.
      long now = System.currentTimeMillis();
      float cos = Mth.cos(rotation * (float) (Math.PI / 180.0));
      float sin = Mth.sin(rotation * (float) (Math.PI / 180.0));
      for (LivePlayers.Entry player : LivePlayers.current(now)) {
         float dx = (float)(player.x(now) + 0.5 - centerX) * blockScale;
         float dz = (float)(player.z(now) + 0.5 - centerZ) * blockScale;
         float px = dx * cos - dz * sin;
         float py = dx * sin + dz * cos;
         if (square ? Math.abs(px) > limit || Math.abs(py) > limit : px * px + py * py >= limit * limit) {
            continue;
         }

         Contact contact = radar.liveContact(LivePlayers.entity(player, now));
         if (contact.icon != null) {
            // The on-map size is the icon's pixel size divided by 8, so a 64-pixel icon becomes 8
            // units.
            float width = contact.icon.getIconWidth() / 8.0F;
            float height = contact.icon.getIconHeight() / 8.0F;
            pass.setRenderType(VoxelMapRenderTypes.GUI_TEXTURED_GEQUAL_DEPTH.apply(EntityMapImageManager.resourceTextureAtlasMarker));
            pass.submitQuad(matrixStack, contact.icon, x + px - width / 2.0F, y + py - height / 2.0F, depth, width, height, -1);
            pass.nextDraw();
         }

         if (contact.name != null && radarOptions.showPlayerNames) {
            // The text is drawn in a matrix scaled by fontScale/4, so its position is divided by
            // that factor to land at (x + px, y + py + 3) in unscaled space. The pop restores the
            // stack for the next player.
            float scaleFactor = radarOptions.fontScale / 4.0F;
            matrixStack.pushMatrix();
            matrixStack.scale(scaleFactor, scaleFactor, 1.0F);
            pass.submitCenteredText(matrixStack, contact.name, (x + px) / scaleFactor, (y + py + 3.0F) / scaleFactor, depth, -1, radarOptions.outlines);
            matrixStack.popMatrix();
            pass.nextDraw();
         }
      }
   }
}
