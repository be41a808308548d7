/*
 * Runs the launcher's command-line entry for two ticks and passes only if an overworld 3D region
 * file then exists in the temporary game folder.
 */
package com.zalmeren.voxelmap.mixins;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import launcher.boot.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientTickMixinTest {
    @TempDir
    File gameDir;

    @Test
    void theLaunchersTicksReachTheModThroughTheMixin() throws Exception {
        // Restored in finally, so whatever loader the launch sets on this thread does not carry
        // into later tests.
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        try {
            Main.main(new String[] {"--game-dir", this.gameDir.getPath(), "--ticks", "2"});
        } finally {
            Thread.currentThread().setContextClassLoader(context);
        }
        // Only VoxelConstants.clientTick starts captures; the stop event writes them out.
        assertTrue(new File(this.gameDir, "voxelmap/cache/world/overworld/3d/0,0.v3d").isFile());
    }
}
