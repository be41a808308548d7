/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

/** One state of a block: the block and a value for each of its properties. States are shared instances. */
public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public Block getBlock() {
        return this.block;
    }

    public boolean is(Block block) {
        return this.block == block;
    }

    public boolean isAir() {
        return this.block.isAir();
    }

    public boolean isSolidRender() {
        return this.block.isSolid();
    }

    public int getLightEmission() {
        return this.block.lightEmission();
    }

    public Map<Property<?>, Comparable<?>> getValueMap() {
        return this.values;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public Stream<Property.Value<?>> getValues() {
        return this.values.entrySet().stream().map(e -> new Property.Value((Property) e.getKey(), (Comparable) e.getValue()));
    }

    public boolean hasProperty(Property<?> property) {
        return this.values.containsKey(property);
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        if (!this.values.containsKey(property)) {
            throw new IllegalArgumentException(this.block + " has no property " + property);
        }
        return (T) this.values.get(property);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        Map<Property<?>, Comparable<?>> wanted = new LinkedHashMap<>(this.values);
        if (!wanted.containsKey(property)) {
            throw new IllegalArgumentException(this.block + " has no property " + property);
        }
        wanted.put(property, value);
        return this.block.stateFor(wanted);
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("Block{").append(this.block.id()).append('}');
        if (!this.values.isEmpty()) {
            out.append('[');
            this.getValues().map(Object::toString).reduce((a, b) -> a + "," + b).ifPresent(out::append);
            out.append(']');
        }
        return out.toString();
    }
}
