/*
 * Icon button, built through Builder, that draws a sprite looked up in GuiSprites. If the sprite's
 * region has a hover offset, the sprite replaces the whole button and shows the hovered or plain
 * strip. Any other sprite is drawn centred over the standard button background at the size given
 * to the builder. The message text is never drawn.
 */
package com.zalmeren.voxelmap.gui.overridden;

import com.zalmeren.voxelmap.rendering.GuiSprites;
import com.zalmeren.voxelmap.rendering.RenderPipelines;
import com.zalmeren.voxelmap.rendering.VoxelMapGuiGraphics;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4185;

public class SpriteIconButton extends class_4185 {
    private final class_2960 sprite;
    private final int spriteWidth;
    private final int spriteHeight;

    private SpriteIconButton(int width, int height, class_2561 message, class_4241 onPress, class_2960 sprite, int spriteWidth, int spriteHeight) {
        super(0, 0, width, height, message, onPress, field_40754);
        this.sprite = sprite;
        this.spriteWidth = spriteWidth;
        this.spriteHeight = spriteHeight;
    }

    public static Builder builder(class_2561 message, class_4241 onPress, boolean omitText) {
        return new Builder(message, onPress);
    }

    @Override
    protected void method_48579(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        GuiSprites.Region region = GuiSprites.region(this.sprite);
        // The region's u and v mappings stretch the sprite across the full button, with v chosen
        // by hover state. The tint is -1 while field_22763 is set and the other constant
        // otherwise.
        if (region != null && region.hoverOffset() > 0) {
            boolean hovered = this.method_25367();
            VoxelMapGuiGraphics.blitFloat(graphics, RenderPipelines.GUI_TEXTURED, region.texture(),
                    this.method_46426(), this.method_46427(), this.method_25368(), this.method_25364(),
                    region.u(0.0F), region.u(1.0F), region.v(0.0F, hovered), region.v(1.0F, hovered),
                    this.field_22763 ? -1 : 0xFFA0A0A0);
            return;
        }
        super.method_48579(graphics, mouseX, mouseY, partialTick);
        // Centres the sprite using integer division. A 21-wide button holding a 16-wide sprite
        // puts it 2 pixels in, leaving the odd pixel on the right.
        int x = this.method_46426() + (this.method_25368() - this.spriteWidth) / 2;
        int y = this.method_46427() + (this.method_25364() - this.spriteHeight) / 2;
        // With a region, the sprite id is used as the texture directly; without one,
        // GuiSprites.spriteTexture supplies it. Either way the full 0..1 UV range is drawn.
        class_2960 texture = region != null ? this.sprite : GuiSprites.spriteTexture(this.sprite);
        VoxelMapGuiGraphics.blitFloat(graphics, RenderPipelines.GUI_TEXTURED, texture,
                x, y, this.spriteWidth, this.spriteHeight,
                0.0F, 1.0F, 0.0F, 1.0F, this.field_22763 ? -1 : 0xFFA0A0A0);
    }

    /**
     * Empty override so the button's message is never drawn over the icon.
     */
    public void method_48589(class_332 graphics, class_327 font, int color) {
    }

    public static class Builder {
        private final class_2561 message;
        private final class_4241 onPress;
        private class_2960 sprite;
        private int spriteWidth;
        private int spriteHeight;
        /**
         * The button is 150x20 unless size is called.
         */
        private int width = 150;
        private int height = 20;

        private Builder(class_2561 message, class_4241 onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder sprite(class_2960 sprite, int width, int height) {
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
