package com.zalmeren.voxelmap.persistent;

import com.zalmeren.voxelmap.VoxelConstants;

import java.util.concurrent.ExecutionException;

/** The world map's data, owned by the mod instance. */
public class PersistentMap {
    private final ColumnStore columnStore = new ColumnStore();

    public ColumnStore getColumnStore() {
        return this.columnStore;
    }

    /** When the chunk's stored columns last changed, 0 if never. */
    public long getChunkChangedAt(int chunkX, int chunkZ) {
        return this.columnStore.changedAt(chunkX, chunkZ);
    }

    /** Whether the subworld is still undecided. The server names it (world id payload) or there is none. */
    public boolean subworldPending() {
        return false;
    }

    /** Writes everything out once the captures and saves queued before are done; for when the client stops. */
    public void saveAll() {
        try {
            ThreadManager.saveExecutorService.submit(this.columnStore::saveAll).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            VoxelConstants.getLogger().warn("Could not save the map", e.getCause());
        }
    }
}
