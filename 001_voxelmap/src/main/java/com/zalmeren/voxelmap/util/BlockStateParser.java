package com.zalmeren.voxelmap.util;

import com.google.common.collect.BiMap;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Reads block states written as "id name", where name is a block id with optional properties in
 * brackets: "12 minecraft:oak_log[axis=x]". Properties left out keep the block's default.
 */
public final class BlockStateParser {
    private BlockStateParser() {
    }

    /** Puts the state a line names under its id; a line that names no known block is skipped. */
    public static void parseLine(String line, BiMap<BlockState, Integer> map) {
        String trimmed = line.trim();
        int space = trimmed.indexOf(' ');
        if (space < 0) {
            return;
        }
        int id;
        try {
            id = Integer.parseInt(trimmed.substring(0, space));
        } catch (NumberFormatException e) {
            return;
        }
        BlockState state = parseState(trimmed.substring(space + 1).trim());
        if (state != null && !map.containsKey(state)) {
            map.put(state, id);
        }
    }

    /** The state a name such as "minecraft:oak_log[axis=x]" stands for, or null. */
    public static BlockState parseState(String name) {
        int bracket = name.indexOf('[');
        String blockName = bracket < 0 ? name : name.substring(0, bracket);
        Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(blockName));
        if (block == null) {
            return null;
        }
        BlockState state = block.defaultBlockState();
        if (bracket < 0) {
            return state;
        }
        if (!name.endsWith("]")) {
            return null;
        }
        Map<String, Property<?>> byName = new LinkedHashMap<>();
        for (Property<?> property : block.properties()) {
            byName.put(property.getName(), property);
        }
        for (String pair : name.substring(bracket + 1, name.length() - 1).split(",")) {
            int equals = pair.indexOf('=');
            Property<?> property = equals < 0 ? null : byName.get(pair.substring(0, equals).trim());
            if (property != null) {
                state = withValue(state, property, pair.substring(equals + 1).trim());
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String text) {
        T value = property.parse(text);
        return value == null ? state : state.setValue(property, value);
    }
}
