/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.model;

/** A model drawn from a render state of type S. */
public class Model<S> {
}
