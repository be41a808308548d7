/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.gui;

import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerScoreEntry;

/** The in-game HUD: the boss bars, then the scoreboard sidebar on the right, and the chat. The open screen is the client's (Minecraft.setScreen). */
public class Gui {
    private final Minecraft minecraft;
    private final BossHealthOverlay bossOverlay = new BossHealthOverlay();
    private final ChatComponent chat = new ChatComponent();

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return this.minecraft.screen;
    }

    public void setScreen(Screen screen) {
        this.minecraft.setScreen(screen);
    }

    public ChatComponent getChat() {
        return this.chat;
    }

    /**
     * Unlike Minecraft's HUD, this draws only the boss bars and the sidebar. The chat is held but
     * never drawn, and there is no hotbar or crosshair.
     */
    public void render(GuiGraphicsExtractor graphics) {
        this.bossOverlay.render(graphics);
        Objective sidebar = this.minecraft.level == null ? null : this.minecraft.level.getScoreboard().getDisplayObjective(DisplaySlot.SIDEBAR);
        if (sidebar != null) {
            this.displayScoreboardSidebar(graphics, sidebar);
        }
    }

    /** Up to 15 visible scores, highest first, in a box whose bottom is a third of its height below the middle. */
    private void displayScoreboardSidebar(GuiGraphicsExtractor graphics, Objective objective) {
        Font font = this.minecraft.font;
        // Equal scores keep the scoreboard's listing order here, whereas Minecraft also sorts ties
        // by owner name.
        List<PlayerScoreEntry> entries = objective.getScoreboard().listPlayerScores(objective).stream()
                .filter(entry -> !entry.isHidden())
                .sorted(Comparator.comparingInt(PlayerScoreEntry::value).reversed())
                .limit(15)
                .toList();
        Component title = objective.getDisplayName();
        int width = font.width(title);
        for (PlayerScoreEntry entry : entries) {
            width = Math.max(width, font.width(entry.owner() + ": " + entry.value()));
        }
        int entriesHeight = entries.size() * 9;
        int bottom = graphics.guiHeight() / 2 + entriesHeight / 3;
        int right = graphics.guiWidth() - 3;
        int left = right - width;
        int top = bottom - entriesHeight;
        int boxWidth = width;
        graphics.drawManaged(() -> {
            graphics.fill(left - 2, top - 10, right + 2, top - 1, 0x66000000);
            graphics.fill(left - 2, top - 1, right + 2, bottom, 0x4C000000);
            graphics.text(font, title, left + boxWidth / 2 - font.width(title) / 2, top - 9, -1, false);
            for (int i = 0; i < entries.size(); i++) {
                PlayerScoreEntry entry = entries.get(i);
                String score = Integer.toString(entry.value());
                graphics.text(font, entry.owner(), left, top + i * 9, -1, false);
                graphics.text(font, score, right - font.width(score), top + i * 9, 0xFFFF5555, false);
            }
        });
    }
}
