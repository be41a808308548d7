/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

/** Another player as the client sees it. */
public class RemotePlayer extends Player {
    public RemotePlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }
}
