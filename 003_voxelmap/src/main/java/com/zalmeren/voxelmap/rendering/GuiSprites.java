/*
 * Translates sprite locations into a sheet texture plus a pixel rectangle, and turns fractions of
 * that rectangle into normalised texture coordinates. region returns null for any location not in
 * the fixed table. spriteTexture instead builds the standalone texture path for a sprite id.
 */
package com.zalmeren.voxelmap.rendering;

import java.util.Map;

import net.minecraft.class_2960;

import org.jetbrains.annotations.Nullable;

/**
 * Maps GUI sprite locations to rectangles on the legacy {@code textures/gui} sheets.
 */
public final class GuiSprites {
   private static final class_2960 BEACON = new class_2960("textures/gui/container/beacon.png");
   private static final class_2960 ICONS = new class_2960("textures/gui/icons.png");
   private static final class_2960 WIDGETS = new class_2960("textures/gui/widgets.png");

   /** @param hoverOffset added to {@code v} when the cell is hovered (0 = no hover state) */
   public record Region(class_2960 texture, int u, int v, int width, int height, int textureWidth, int textureHeight, int hoverOffset) {
      /**
       * Example: u 90, width 18, sheet width 256 and fraction 0.5 give (90 + 9) / 256, about
       * 0.387.
       */
      public float u(float fraction) {
         return (this.u + fraction * this.width) / this.textureWidth;
      }

      public float v(float fraction, boolean hovered) {
         // For the language cell, hovered with fraction 0 gives (106 + 20) / 256, the row just
         // below the normal one; cells with hoverOffset 0 look the same either way.
         return (this.v + (hovered ? this.hoverOffset : 0) + fraction * this.height) / this.textureHeight;
      }
   }

   /**
    * Map.of makes the table immutable and rejects duplicate keys when the class loads.
    */
   private static final Map<class_2960, Region> REGIONS = Map.of(
      new class_2960("textures/gui/sprites/container/beacon/confirm.png"), new Region(BEACON, 90, 220, 18, 18, 256, 256, 0),
      new class_2960("textures/gui/sprites/container/beacon/cancel.png"), new Region(BEACON, 112, 220, 18, 18, 256, 256, 0),
      new class_2960("textures/gui/sprites/hud/crosshair.png"), new Region(ICONS, 0, 0, 15, 15, 256, 256, 0),
      new class_2960("icon/language"), new Region(WIDGETS, 0, 106, 20, 20, 256, 256, 20)
   );

   private GuiSprites() {}

   @Nullable
   public static Region region(class_2960 location) {
      return REGIONS.get(location);
   }

   public static class_2960 spriteTexture(class_2960 sprite) {
      // Keeps the namespace and wraps the path, so a sprite with path icon/language becomes
      // textures/gui/sprites/icon/language.png in the same namespace.
      return new class_2960(sprite.method_12836(), "textures/gui/sprites/" + sprite.method_12832() + ".png");
   }
}
