package com.zalmeren.voxelmap;

import com.zalmeren.voxelmap.util.TextUtils;

import java.io.File;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;

/** Where the mod keeps what it learns of each world: voxelmap/cache/SERVER/ under the game folder. */
public class DataStore {
    /** The folder {@code path} (subworld and dimension) of the current server's cache. */
    public File getWorldCacheDir(String path) {
        Minecraft minecraft = Minecraft.getInstance();
        ServerData server = minecraft.getCurrentServer();
        String world = server == null ? "local" : TextUtils.scrubNameFile(server.ip);
        return new File(minecraft.gameDirectory, "voxelmap/cache/" + world + "/" + path);
    }
}
