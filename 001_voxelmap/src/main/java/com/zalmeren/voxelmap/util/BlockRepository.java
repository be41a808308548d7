package com.zalmeren.voxelmap.util;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** The block states the mod has met, each with a number that stays fixed for the session; air is 0. */
public final class BlockRepository {
    public static final Block air = Blocks.AIR;
    private static final Map<BlockState, Integer> stateIds = new IdentityHashMap<>();
    /** The states by id. */
    private static final List<BlockState> states = new ArrayList<>();

    static {
        stateIds.put(air.defaultBlockState(), 0);
        states.add(air.defaultBlockState());
    }

    private BlockRepository() {
    }

    public static synchronized int getStateId(BlockState state) {
        return stateIds.computeIfAbsent(state, s -> {
            states.add(s);
            return stateIds.size();
        });
    }

    /** The state with this id; air for an id never handed out. */
    public static synchronized BlockState getStateById(int id) {
        return id >= 0 && id < states.size() ? states.get(id) : air.defaultBlockState();
    }
}
