package com.zalmeren.voxelmap.persistent;

import java.util.Arrays;

import net.minecraft.client.multiplayer.ClientLevel;

/**
 * One region's surface: for each of its 256 x 256 columns the height of the top block, that
 * block's state id (BlockRepository) and the light above it (sky << 4 | block). A column never
 * seen has height {@link #NO_DATA}. On disk it is kept compressed in the region's zip.
 */
public class CompressibleMapData {
    public static final int SIZE = 256;
    public static final int NO_DATA = -32768;

    /** The level whose columns these are. */
    final ClientLevel world;
    private final short[] heights = new short[SIZE * SIZE];
    private final int[] states = new int[SIZE * SIZE];
    private final byte[] lights = new byte[SIZE * SIZE];

    public CompressibleMapData(ClientLevel world) {
        this.world = world;
        Arrays.fill(this.heights, (short) NO_DATA);
    }

    public int getHeight(int x, int z) {
        return this.heights[z * SIZE + x];
    }

    public int getBlockstateId(int x, int z) {
        return this.states[z * SIZE + x];
    }

    public int getLight(int x, int z) {
        return this.lights[z * SIZE + x] & 0xFF;
    }

    public synchronized void setData(int x, int z, int height, int stateId, int light) {
        int i = z * SIZE + x;
        this.heights[i] = (short) height;
        this.states[i] = stateId;
        this.lights[i] = (byte) light;
    }
}
