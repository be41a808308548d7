package com.zalmeren.voxelmap.util;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Numbers block states for this session, so the map keeps a state as an int. Ids are handed out
 * as states are first met; they are not saved (files name the states).
 */
public final class BlockRepository {
    public static final Block air = Blocks.AIR;

    private static final Map<BlockState, Integer> ids = new IdentityHashMap<>();
    private static final List<BlockState> states = new ArrayList<>();

    static {
        // Air is id 0.
        getStateId(air.defaultBlockState());
    }

    private BlockRepository() {
    }

    public static synchronized int getStateId(BlockState state) {
        Integer id = ids.get(state);
        if (id == null) {
            id = states.size();
            states.add(state);
            ids.put(state, id);
        }
        return id;
    }

    /** The state with this id; air for an id never handed out. */
    public static synchronized BlockState getStateById(int id) {
        return id >= 0 && id < states.size() ? states.get(id) : air.defaultBlockState();
    }
}
