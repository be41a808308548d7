package com.zalmeren.voxelmap.persistent;

/** The world map's data, owned by the mod instance. */
public class PersistentMap {
}
