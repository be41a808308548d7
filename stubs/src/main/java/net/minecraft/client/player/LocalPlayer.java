/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.player.Player;

/** The player the client controls. */
public class LocalPlayer extends Player {
    /** The connection the player's commands go out on. */
    public final ClientPacketListener connection = Minecraft.getInstance().getConnection();

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }
}
