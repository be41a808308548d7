package com.zalmeren.voxelmap.util;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Lines the mod writes to the player's chat. */
public final class MessageUtils {
    private MessageUtils() {
    }

    public static void chatInfo(String message) {
        Minecraft.getInstance().gui.getChat().addMessage(Component.literal(message));
    }
}
