/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.world.level.block.state.properties;

import java.util.List;

/** A named block-state property and its possible values, written by their names. */
public class Property<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;

    public Property(String name, List<T> values) {
        this.name = name;
        this.values = List.copyOf(values);
    }

    public static Property<String> of(String name, String... values) {
        return new Property<>(name, List.of(values));
    }

    public String getName() {
        return this.name;
    }

    public List<T> getPossibleValues() {
        return this.values;
    }

    public String getName(T value) {
        return String.valueOf(value);
    }

    public T parse(String text) {
        for (T value : this.values) {
            if (this.getName(value).equals(text)) {
                return value;
            }
        }
        return null;
    }

    public Value<T> value(T value) {
        return new Value<>(this, value);
    }

    @Override
    public String toString() {
        return this.name;
    }

    /** A property with one of its values; written "name=value". */
    public record Value<T extends Comparable<T>>(Property<T> property, T value) {
        @Override
        public String toString() {
            return this.property.getName() + "=" + this.property.getName(this.value);
        }
    }
}
