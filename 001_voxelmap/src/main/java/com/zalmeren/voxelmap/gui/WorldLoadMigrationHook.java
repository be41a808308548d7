package com.zalmeren.voxelmap.gui;

import com.zalmeren.voxelmap.VoxelConstants;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;

/** Runs before a singleplayer world opens (MixinWorldOpenFlows). */
public final class WorldLoadMigrationHook {
    private WorldLoadMigrationHook() {
    }

    /**
     * Whether the map takes over this world's opening. None of the map's data has to be moved
     * before a world loads, so it never does: the world opens as the game meant.
     */
    public static boolean interceptWorldLoad(WorldOpenFlows flows, String levelId, Screen lastScreen) {
        VoxelConstants.getLogger().info("Opening world {}", levelId);
        return false;
    }
}
