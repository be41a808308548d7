/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;

/** The level the client shows. */
public class ClientLevel extends Level {
}
