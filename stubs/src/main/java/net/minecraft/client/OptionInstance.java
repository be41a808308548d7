/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client;

/** One game option's value. */
public class OptionInstance<T> {
    private T value;

    public OptionInstance(T value) {
        this.value = value;
    }

    public T get() {
        return this.value;
    }

    public void set(T value) {
        this.value = value;
    }
}
