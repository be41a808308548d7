/*
 * Drives two parts of the map's GUI in a started game. Closing a map screen with Esc must hand
 * back its parent screen and write the changed settings to the properties file. A text button
 * edits only between a click on it and Enter or a click outside it.
 */
package com.zalmeren.voxelmap.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmeren.voxelmap.MapSettingsManager;
import com.zalmeren.voxelmap.gui.overridden.GuiButtonText;

import java.io.File;
import java.nio.file.Files;

import launcher.Game;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.EditServerScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MapScreensTest {
    @TempDir
    File gameDir;

    @Test
    void aMapScreenSavesTheSettingsWhenClosedAndEscGoesBack() throws Exception {
        Minecraft minecraft = Game.start(this.gameDir).minecraft;
        // A parent is set first and passed in, so closing the subworld screen has a screen to
        // return to.
        Screen parent = new EditServerScreen(null, new ServerData("Server", "mc.example.net"));
        minecraft.gui.setScreen(parent);
        minecraft.gui.setScreen(new GuiSubworldsSelect(parent));
        // Changed while the screen is open, so the saved file can be checked for it after closing.
        MapSettingsManager.instance.netherScale = 4.0;

        // Key code 256 is the GLFW Escape key, and the screen reports the key as handled.
        assertTrue(minecraft.gui.screen().keyPressed(new KeyEvent(256, 0, 0)));

        assertSame(parent, minecraft.gui.screen());
        assertTrue(Files.readString(this.gameDir.toPath().resolve("config/voxelmap.properties")).contains("netherScale=4.0"));
    }

    @Test
    void aTextButtonEditsFromAClickUntilEnterOrAClickElsewhere() throws Exception {
        Game.start(this.gameDir);
        GuiButtonText button = new GuiButtonText(Minecraft.getInstance().font, 10, 40, 100, 20, Component.literal("Name"), b -> { });

        // The point 15,45 lies inside the button's box from 10,40 to 110,60, so the click starts
        // editing and is consumed.
        assertTrue(button.mouseClicked(new MouseButtonEvent(15, 45, new MouseButtonInfo(0, 0)), false));
        button.charTyped(new CharacterEvent('a', 0));
        // Enter ends editing and is left for the screen to handle.
        assertFalse(button.keyPressed(new KeyEvent(257, 0, 0)));
        assertFalse(button.isEditing());
        assertEquals("a", button.getText());

        button.mouseClicked(new MouseButtonEvent(15, 45, new MouseButtonInfo(0, 0)), false);
        // x 200 is past the button's right edge at 110, so this click ends editing and is not
        // consumed.
        assertFalse(button.mouseClicked(new MouseButtonEvent(200, 45, new MouseButtonInfo(0, 0)), false));
        assertFalse(button.isEditing());
        // Typing while not editing does not reach the text.
        button.charTyped(new CharacterEvent('b', 0));
        assertEquals("a", button.getText());
    }
}
