/*
 * Icon button, built through Builder, that draws a sprite looked up in GuiSprites. If the sprite's
 * region has a hover offset, the sprite replaces the whole button and shows the hovered or plain
 * strip. Any other sprite is drawn centred over the standard button background at the size given
 * to the builder. The message text is never drawn.
 */
package com.zalmeren.voxelmap.gui.overridden;

import com.zalmeren.voxelmap.rendering.GuiSprites;
import com.zalmeren.voxelmap.rendering.VoxelMapGuiGraphics;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class SpriteIconButton extends Button {
    private final Identifier sprite;
    private final int spriteWidth;
    private final int spriteHeight;

    private SpriteIconButton(int width, int height, Component message, OnPress onPress, Identifier sprite, int spriteWidth, int spriteHeight) {
        super(0, 0, width, height, message, onPress, DEFAULT_NARRATION);
        this.sprite = sprite;
        this.spriteWidth = spriteWidth;
        this.spriteHeight = spriteHeight;
    }

    public static Builder builder(Component message, OnPress onPress, boolean omitText) {
        return new Builder(message, onPress);
    }

    @Override
    protected void renderWidget(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        GuiSprites.Region region = GuiSprites.region(this.sprite);
        // The region's u and v mappings stretch the sprite across the full button, with v chosen
        // by hover state. The tint is -1 while active is set and the other constant
        // otherwise.
        if (region != null && region.hoverOffset() > 0) {
            boolean hovered = this.isHovered();
            VoxelMapGuiGraphics.blitFloat(graphics, RenderPipelines.GUI_TEXTURED, region.texture(),
                    this.getX(), this.getY(), this.getWidth(), this.getHeight(),
                    region.u(0.0F), region.u(1.0F), region.v(0.0F, hovered), region.v(1.0F, hovered),
                    this.active ? -1 : 0xFFA0A0A0);
            return;
        }
        super.renderWidget(graphics, mouseX, mouseY, partialTick);
        // Centres the sprite using integer division. A 21-wide button holding a 16-wide sprite
        // puts it 2 pixels in, leaving the odd pixel on the right.
        int x = this.getX() + (this.getWidth() - this.spriteWidth) / 2;
        int y = this.getY() + (this.getHeight() - this.spriteHeight) / 2;
        // With a region, the sprite id is used as the texture directly; without one,
        // GuiSprites.spriteTexture supplies it. Either way the full 0..1 UV range is drawn.
        Identifier texture = region != null ? this.sprite : GuiSprites.spriteTexture(this.sprite);
        VoxelMapGuiGraphics.blitFloat(graphics, RenderPipelines.GUI_TEXTURED, texture,
                x, y, this.spriteWidth, this.spriteHeight,
                0.0F, 1.0F, 0.0F, 1.0F, this.active ? -1 : 0xFFA0A0A0);
    }

    /**
     * Empty override so the button's message is never drawn over the icon.
     */
    public void renderString(GuiGraphicsExtractor graphics, Font font, int color) {
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private Identifier sprite;
        private int spriteWidth;
        private int spriteHeight;
        /**
         * The button is 150x20 unless size is called.
         */
        private int width = 150;
        private int height = 20;

        private Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder sprite(Identifier sprite, int width, int height) {
            this.sprite = sprite;
            this.spriteWidth = width;
            this.spriteHeight = height;
            return this;
        }

        public Builder size(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        /**
         * Call sprite before build; otherwise the button gets a null sprite and a 0x0 sprite size.
         */
        public SpriteIconButton build() {
            return new SpriteIconButton(this.width, this.height, this.message, this.onPress, this.sprite, this.spriteWidth, this.spriteHeight);
        }
    }
}
