/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.world.item;

/** Where an item is shown (hand, GUI, ground, ...). */
public enum ItemDisplayContext {
    GUI
}
