/* Stand-in for the host (an old Minecraft, no place in today's host): a plain class with only the members the mod calls. */
package net.minecraft.world.chunk;

public class ChunkSection {
}
