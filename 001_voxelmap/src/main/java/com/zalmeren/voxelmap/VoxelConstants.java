package com.zalmeren.voxelmap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** The mod's shared handles: its logger, the client, and the mod instance the entry creates. */
public final class VoxelConstants {
    private static final Logger LOGGER = LogManager.getLogger("VoxelMap");
    private static VoxelMap voxelmapInstance;

    private VoxelConstants() {
    }

    public static Logger getLogger() {
        return LOGGER;
    }

    public static Minecraft getMinecraft() {
        return Minecraft.getInstance();
    }

    public static VoxelMap getVoxelMapInstance() {
        return voxelmapInstance;
    }

    static void setVoxelMapInstance(VoxelMap instance) {
        voxelmapInstance = instance;
    }

    /** Draws the HUD minimap; called each frame after the boss bars. */
    public static void renderOverlay(GuiGraphicsExtractor graphics) {
        voxelmapInstance.getMinimap().render(graphics);
    }

    /** The scoreboard sidebar's bottom, moved out of the minimap's way; height is its entries' height. */
    public static int moveScoreboard(int bottom, int height) {
        return voxelmapInstance.getMinimap().moveScoreboard(bottom, height);
    }
}
