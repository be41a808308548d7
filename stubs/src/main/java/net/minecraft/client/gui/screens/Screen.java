/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * A full-window screen: its widgets are made by init each time it is opened or resized, drawn
 * after its background, and handed the input. Escape closes it.
 */
public abstract class Screen extends AbstractContainerEventHandler implements Renderable {
    public static final Identifier MENU_BACKGROUND = Identifier.withDefaultNamespace("textures/gui/menu_background.png");
    public static final Identifier HEADER_SEPARATOR = Identifier.withDefaultNamespace("textures/gui/header_separator.png");
    public static final Identifier FOOTER_SEPARATOR = Identifier.withDefaultNamespace("textures/gui/footer_separator.png");
    public static final Identifier INWORLD_HEADER_SEPARATOR = Identifier.withDefaultNamespace("textures/gui/inworld_header_separator.png");
    public static final Identifier INWORLD_FOOTER_SEPARATOR = Identifier.withDefaultNamespace("textures/gui/inworld_footer_separator.png");

    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private Tooltip deferredTooltip;
    private ClientTooltipPositioner deferredPositioner;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return this.title;
    }

    /** Opens (or resizes) the screen: its widgets are made again. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        this.children.clear();
        this.renderables.clear();
        this.setFocused(null);
        this.init();
    }

    protected void init() {
    }

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        this.renderables.add(widget);
        this.children.add(widget);
        return widget;
    }

    protected void removeWidget(GuiEventListener widget) {
        this.renderables.remove(widget);
        this.children.remove(widget);
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return this.children;
    }

    /** One frame of the screen, then the tooltip asked for during it. */
    public void renderWithTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        this.extractRenderState(graphics, mouseX, mouseY, partialTick);
        if (this.deferredTooltip != null) {
            String text = this.deferredTooltip.message().getString();
            // The tooltip is drawn as one unwrapped line in a plain box of text width plus 8 by 16
            // pixels, unlike Minecraft, which wraps long text and draws its framed tooltip
            // background.
            int[] at = this.deferredPositioner.positionTooltip(this.width, this.height, mouseX, mouseY, this.font.width(text) + 8, 16);
            graphics.fill(at[0], at[1], at[0] + this.font.width(text) + 8, at[1] + 16, 0xF0100010);
            graphics.text(this.font, text, at[0] + 4, at[1] + 4, 0xFFFFFFFF);
            this.deferredTooltip = null;
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        this.renderBackground(graphics);
        for (Renderable renderable : this.renderables) {
            renderable.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
    }

    /** Darkens the game behind the screen, or draws the menu backdrop outside a world. */
    public void renderBackground(GuiGraphicsExtractor graphics) {
        if (this.minecraft.level != null) {
            // Only a flat translucent fill is drawn here; Minecraft also blurs what lies behind
            // the screen and, outside a world, draws the panorama before the menu backdrop.
            graphics.fill(0, 0, this.width, this.height, 0x80101010);
        } else {
            renderMenuBackgroundTexture(graphics, MENU_BACKGROUND, 0, 0, 0.0F, 0.0F, this.width, this.height);
        }
    }

    public static void renderMenuBackgroundTexture(GuiGraphicsExtractor graphics, Identifier texture, int x, int y, float u, float v, int width, int height) {
        graphics.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, u, v, width, height, 32, 32);
    }

    public void setTooltipForNextRenderPass(Tooltip tooltip, ClientTooltipPositioner positioner, boolean override) {
        if (override || this.deferredTooltip == null) {
            this.deferredTooltip = tooltip;
            this.deferredPositioner = positioner;
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.isEscape() && this.shouldCloseOnEsc()) {
            this.onClose();
            return true;
        }
        // Tab and the arrow keys do not move focus in this stub, unlike Minecraft's Screen, which
        // turns them into focus navigation before passing keys to the focused child.
        return super.keyPressed(event);
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public void onClose() {
        this.minecraft.gui.setScreen(null);
    }

    /** Called when another screen (or none) takes this one's place. */
    public void removed() {
    }
}
