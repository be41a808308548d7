/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.world.level;

/** A chunk's coordinates: its blocks span x * 16 .. x * 16 + 15 and likewise on z. */
public record ChunkPos(int x, int z) {
    public int getMinBlockX() {
        return this.x << 4;
    }

    public int getMinBlockZ() {
        return this.z << 4;
    }
}
