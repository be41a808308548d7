package com.zalmeren.voxelmap.riftmod;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/** State the old Rift build shares between its mixins and the map. */
public final class Share {
    /** Held while the host updates its clouds (MixinRenderGlobal), so code taking it waits for the update to end. */
    public static final Lock updateCloudsLock = new ReentrantLock();

    private Share() {
    }
}
