/*
 * Maps blocks to tint functions in a shared concurrent registry. register fills the registry and
 * get looks up a state's block, pairing its function with a tint index. color then invokes that
 * function with null level and position, while colorInWorld passes real ones.
 */
package com.zalmeren.voxelmap.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.color.block.BlockColor;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public record BlockTintSource(BlockColor blockColor, int tintIndex) {
   /**
    * Shared across threads; a later register call for the same block replaces its earlier entry.
    */
   private static final Map<Block, BlockColor> BLOCK_COLORS = new ConcurrentHashMap<>();
   /**
    * Always returns -1, whatever its arguments.
    */
   private static final BlockColor TERRAIN_PARTICLES_ONLY = (state, level, pos, tintIndex) -> -1;

   public BlockTintSource(BlockColor blockColor, int tintIndex) {
      this.blockColor = blockColor;
      this.tintIndex = tintIndex;
   }

   public static void register(BlockColor blockColor, Block... blocks) {
      for(Block block : blocks) {
         // The two listed blocks always get TERRAIN_PARTICLES_ONLY instead of the supplied
         // function.
         BLOCK_COLORS.put(block, block != Blocks.f_49990_ && block != Blocks.f_50628_ ? blockColor : TERRAIN_PARTICLES_ONLY);
      }

   }

   public static BlockTintSource get(BlockState state, int tintIndex) {
      BlockColor blockColor = BLOCK_COLORS.get(state.m_60734_());
      // Null when the state's block was never registered, so callers must check before calling
      // color.
      return blockColor == null ? null : new BlockTintSource(blockColor, tintIndex);
   }

   public int color(BlockState state) {
      return this.blockColor.m_92566_(state, null, null, this.tintIndex);
   }

   public int colorInWorld(BlockState state, BlockAndTintGetter level, BlockPos pos) {
      return this.blockColor.m_92566_(state, level, pos, this.tintIndex);
   }
}
