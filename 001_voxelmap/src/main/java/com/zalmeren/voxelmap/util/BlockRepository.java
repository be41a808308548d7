package com.zalmeren.voxelmap.util;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** The block states the mod has met, each with a number that stays fixed for the session; air is 0. */
public final class BlockRepository {
    public static final Block air = Blocks.AIR;
    private static final Map<BlockState, Integer> stateIds = new IdentityHashMap<>();

    static {
        stateIds.put(air.defaultBlockState(), 0);
    }

    private BlockRepository() {
    }

    public static synchronized int getStateId(BlockState state) {
        return stateIds.computeIfAbsent(state, s -> stateIds.size());
    }
}
