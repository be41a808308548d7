/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** A block type with its properties, all its states, a map colour and whether it is a full solid cube. */
public class Block {
    private final Identifier id;
    private final List<Property<?>> properties;
    private final List<BlockState> states = new ArrayList<>();
    private final boolean solid;
    private final boolean air;
    private final int mapColor;
    private int lightEmission;

    public Block(Identifier id, boolean solid, boolean air, int mapColor, Property<?>... properties) {
        this.id = id;
        this.solid = solid;
        this.air = air;
        this.mapColor = mapColor;
        this.properties = List.of(properties);
        this.collect(0, new LinkedHashMap<>());
    }

    private void collect(int index, Map<Property<?>, Comparable<?>> values) {
        if (index == this.properties.size()) {
            this.states.add(new BlockState(this, values));
            return;
        }
        Property<?> property = this.properties.get(index);
        for (Comparable<?> value : property.getPossibleValues()) {
            values.put(property, value);
            this.collect(index + 1, values);
        }
        values.remove(property);
    }

    public Identifier id() {
        return this.id;
    }

    public List<Property<?>> properties() {
        return this.properties;
    }

    public List<BlockState> getPossibleStates() {
        return this.states;
    }

    public BlockState defaultBlockState() {
        return this.states.get(0);
    }

    /** The shared state with exactly these values. */
    public BlockState stateFor(Map<Property<?>, Comparable<?>> values) {
        for (BlockState state : this.states) {
            if (state.getValueMap().equals(values)) {
                return state;
            }
        }
        throw new IllegalArgumentException("no state of " + this.id + " with " + values);
    }

    public boolean isSolid() {
        return this.solid;
    }

    public boolean isAir() {
        return this.air;
    }

    public int mapColor() {
        return this.mapColor;
    }

    /** Makes the block give off this much light. */
    public Block lightLevel(int lightEmission) {
        this.lightEmission = lightEmission;
        return this;
    }

    public int lightEmission() {
        return this.lightEmission;
    }

    @Override
    public String toString() {
        return "Block{" + this.id + "}";
    }
}
