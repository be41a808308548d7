/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.world.scores;

public enum DisplaySlot { LIST, SIDEBAR, BELOW_NAME }
