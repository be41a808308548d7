/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.multiplayer;

/** The server the client is connected to: its name in the list and its address. */
public class ServerData {
    public String name;
    public String ip;

    public ServerData(String name, String ip) {
        this.name = name;
        this.ip = ip;
    }
}
