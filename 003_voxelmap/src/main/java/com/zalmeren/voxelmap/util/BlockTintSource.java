/*
 * Keeps a thread-safe map from blocks to their registered colour providers, and pairs a provider
 * with a tint index on request. Callers register providers first, then call get() for a block
 * state and ask for a colour either without world context or at a position in a level.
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
    private static final Map<Block, BlockColor> BLOCK_COLORS = new ConcurrentHashMap<>();
    /**
     * Returns -1 for every input, so water and bubble columns registered here get no tint from
     * this lookup.
     */
    private static final BlockColor TERRAIN_PARTICLES_ONLY = (state, level, pos, tintIndex) -> -1;

    public static void register(BlockColor blockColor, Block... blocks) {
        // Water and bubble column have tints for particles only
        for (Block block : blocks) BLOCK_COLORS.put(block, block != Blocks.WATER && block != Blocks.BUBBLE_COLUMN ? blockColor : TERRAIN_PARTICLES_ONLY);
    }

    public static BlockTintSource get(BlockState state, int tintIndex) {
        BlockColor blockColor = BLOCK_COLORS.get(state.getBlock());
        // Blocks that were never registered yield null, so callers must check before calling
        // color.
        return (blockColor == null) ? null : new BlockTintSource(blockColor, tintIndex);
    }

    public int color(BlockState state) {
        return blockColor.getColor(state, null, null, this.tintIndex);
    }

    public int colorInWorld(BlockState state, BlockAndTintGetter level, BlockPos pos) {
        return blockColor.getColor(state, level, pos, this.tintIndex);
    }

}
