/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.world.level.block;

/** How a block is drawn: not at all, as a model, or as a liquid. */
public enum RenderShape { INVISIBLE, MODEL, LIQUID }
