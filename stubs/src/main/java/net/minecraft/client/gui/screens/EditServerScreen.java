/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.Component;

/** Edits a server list entry: its address; Done keeps it and goes back. */
public class EditServerScreen extends Screen {
    private final Screen lastScreen;
    private final ServerData serverData;
    private EditBox ipEdit;

    public EditServerScreen(Screen lastScreen, ServerData serverData) {
        super(Component.translatable("addServer.title"));
        this.lastScreen = lastScreen;
        this.serverData = serverData;
    }

    @Override
    protected void init() {
        this.ipEdit = this.addRenderableWidget(new EditBox(this.font, this.width / 2 - 100, 106, 200, 20, Component.translatable("addServer.enterIp")));
        this.ipEdit.setMaxLength(128);
        this.ipEdit.setValue(this.serverData.ip);
        this.addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> {
            this.serverData.ip = this.ipEdit.getValue();
            this.onClose();
        }).bounds(this.width / 2 - 100, this.height / 4 + 96 + 18, 200, 20).build());
    }

    @Override
    public void onClose() {
        this.minecraft.gui.setScreen(this.lastScreen);
    }
}
