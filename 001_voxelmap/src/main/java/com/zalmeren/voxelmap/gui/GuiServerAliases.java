/*
 * Edits one server address's entry in a properties file of aliases: init reads the file to fill
 * the text field, and Done reads it again, changes only that address's key and writes the whole
 * set back. Neither load nor save throws; failures are logged and the screen carries on.
 */
package com.zalmeren.voxelmap.gui;

import com.zalmeren.voxelmap.VoxelConstants;
import com.zalmeren.voxelmap.gui.overridden.GuiScreenMinimap;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Gives a server address an alias, opened by the alias button of the edit-server screen. Aliases
 * are kept by address in config/voxelmap-server-aliases.properties. Done keeps the typed alias (a
 * blank one removes it); Esc goes back without changing it.
 */
public class GuiServerAliases extends GuiScreenMinimap {
    private final String address;
    private EditBox aliasField;

    public GuiServerAliases(Screen lastScreen, String address) {
        super(Component.translatable("voxelmap.alias.title"));
        this.lastScreen = lastScreen;
        this.address = address;
    }

    @Override
    protected void init() {
        // A missing or unreadable file gives an empty set, so the field then starts blank.
        Properties aliases = load();
        this.aliasField = this.addRenderableWidget(new EditBox(this.font, this.width / 2 - 100, this.height / 2 - 10, 200, 20,
                Component.translatable("voxelmap.alias.name")));
        this.aliasField.setValue(aliases.getProperty(this.address, ""));
        this.setFocused(this.aliasField);
        this.addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> {
            // Read again rather than reusing the set from init, so entries the file gained while
            // this screen was open are written back too.
            Properties kept = load();
            // Trimmed, so an alias of only spaces counts as blank and removes the entry.
            String alias = this.aliasField.getValue().trim();
            if (alias.isEmpty()) {
                kept.remove(this.address);
            } else {
                kept.setProperty(this.address, alias);
            }
            // A failed save is only logged; the screen still closes.
            save(kept);
            this.onClose();
        }).bounds(this.width / 2 - 100, this.height / 2 + 20, 200, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(this.font, this.title, this.width / 2, 20, 0xFFFFFFFF);
        graphics.centeredText(this.font, this.address, this.width / 2, this.height / 2 - 24, 0xFFA0A0A0);
    }

    private static File file() {
        return new File(VoxelConstants.getMinecraft().gameDirectory, "config/voxelmap-server-aliases.properties");
    }

    private static Properties load() {
        Properties aliases = new Properties();
        if (file().isFile()) {
            try (Reader reader = Files.newBufferedReader(file().toPath(), StandardCharsets.UTF_8)) {
                aliases.load(reader);
            } catch (IOException e) {
                // Properties.load can stop part way, so the returned set may hold the entries read
                // before the failure.
                VoxelConstants.getLogger().warn("Could not read server aliases", e);
            }
        }
        return aliases;
    }

    private static void save(Properties aliases) {
        try {
            // Creates the config folder on the first save, so writing the file doesn't fail on a
            // missing directory.
            Files.createDirectories(file().getParentFile().toPath());
            try (Writer writer = Files.newBufferedWriter(file().toPath(), StandardCharsets.UTF_8)) {
                // Keys like host:port are escaped by store and read back unchanged by load; a null
                // comment adds no line besides the date line store always writes.
                aliases.store(writer, null);
            }
        } catch (IOException e) {
            VoxelConstants.getLogger().warn("Could not save server aliases", e);
        }
    }
}
