package com.zalmeren.voxelmap;

/**
 * Told by the old Fabric chunk mixin (005 fabricmod.mixins.MixinChunkRenderer) which chunk the host
 * rebuilt. Today's mod reads chunks on the client tick and nothing watches rebuilds, so there is
 * nobody to tell; that mixin is not in today's mixin config (README).
 */
public class WorldUpdateListener {
    public void notifyObservers(int chunkX, int chunkZ) {
    }
}
