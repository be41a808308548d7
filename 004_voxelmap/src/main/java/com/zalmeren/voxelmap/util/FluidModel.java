/*
 * Chooses a still texture and an optional tint source for a fluid state. get maps two pairs of
 * fluid types to the WATER and LAVA models and everything else to MISSING. stillSprite then
 * resolves the chosen material to an atlas sprite.
 */
package com.zalmeren.voxelmap.util;

import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.Material;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public record FluidModel(Material stillMaterial, BlockTintSource tintSource) {
   /**
    * Its tint is -1 when level or position is null, as with BlockTintSource.color; otherwise it is
    * the biome color at that position.
    */
   private static final FluidModel WATER = new FluidModel(new Material(TextureAtlas.f_118259_, new ResourceLocation("block/water_still")), new BlockTintSource((state, level, pos, tintIndex) -> level != null && pos != null ? BiomeColors.m_108811_(level, pos) : -1, 0));
   /**
    * Has a null tintSource, so callers must check it before tinting.
    */
   private static final FluidModel LAVA = new FluidModel(new Material(TextureAtlas.f_118259_, new ResourceLocation("block/lava_still")), null);
   private static final FluidModel MISSING = new FluidModel(new Material(TextureAtlas.f_118259_, MissingTextureAtlasSprite.m_118071_()), null);

   public FluidModel(Material stillMaterial, BlockTintSource tintSource) {
      this.stillMaterial = stillMaterial;
      this.tintSource = tintSource;
   }

   public static FluidModel get(FluidState state) {
      if (state.m_76152_() != Fluids.f_76193_ && state.m_76152_() != Fluids.f_76192_) {
         return state.m_76152_() != Fluids.f_76195_ && state.m_76152_() != Fluids.f_76194_ ? MISSING : LAVA;
      } else {
         return WATER;
      }
   }

   public TextureAtlasSprite stillSprite() {
      return this.stillMaterial.m_119204_();
   }
}
