/*
 * Collects named images, packs them into one GPU texture and gives out a Sprite for each name.
 * reset seeds the collection with a generated checkerboard under "missingno".
 * registerIconForBufferedImage adds or replaces an entry and returns its Sprite at once. stitch
 * lays every stored image into rows, copies their pixels into one NativeImage, gives each Sprite
 * its place and uploads the result. A Sprite's placement therefore comes from the next stitch
 * after it was registered.
 */
package com.zalmeren.voxelmap.textures;

import com.zalmeren.voxelmap.VoxelConstants;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.TextureFormat;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;

/**
 * Many small images in one texture. Images are registered by name, then stitch packs them in rows,
 * tallest first, into the narrowest power-of-two square-ish texture that holds them, uploads it and
 * registers it with the texture manager under {@link #getIdentifier()}. An unknown name gives the
 * missing image.
 */
public class TextureAtlas extends AbstractTexture {
    /**
     * Side of the generated missing image. That image is stitched with the rest, so its width is
     * also a lower bound on the atlas width.
     */
    private static final int MISSING_SIZE = 16;

    private final Identifier id;
    /**
     * Registration order is kept, so images of equal height stay in that order after stitch's
     * stable sort.
     */
    private final Map<String, BufferedImage> images = new LinkedHashMap<>();
    private final Map<String, Sprite> sprites = new HashMap<>();
    private Sprite missingImage;
    /**
     * Holds the last stitch's pixels for getPixels; the next stitch closes it and replaces it.
     */
    private NativeImage pixels;

    public TextureAtlas(String name) {
        this.id = Identifier.fromNamespaceAndPath("voxelmap", "atlas/" + name);
        this.reset();
    }

    /** Forgets every image but the missing one. */
    public void reset() {
        this.images.clear();
        this.sprites.clear();
        BufferedImage missing = new BufferedImage(MISSING_SIZE, MISSING_SIZE, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < MISSING_SIZE; y++) {
            for (int x = 0; x < MISSING_SIZE; x++) {
                // True in the top-left and bottom-right 8x8 quadrants, which gives a two-colour
                // checkerboard.
                missing.setRGB(x, y, (x < MISSING_SIZE / 2) == (y < MISSING_SIZE / 2) ? 0xFFF800F8 : 0xFF000000);
            }
        }
        // Registered like any other image, so it is packed into the atlas and getAtlasSprite can
        // fall back to it.
        this.missingImage = this.registerIconForBufferedImage("missingno", missing);
    }

    public Sprite registerIconForBufferedImage(String name, BufferedImage image) {
        Sprite sprite = new Sprite(name, image.getWidth(), image.getHeight());
        sprite.atlas = this.id;
        // A name already present is replaced in both maps, so an earlier Sprite object for that
        // name is no longer placed by stitch.
        this.images.put(name, image);
        this.sprites.put(name, sprite);
        return sprite;
    }

    public void stitch() {
        List<String> names = new ArrayList<>(this.images.keySet());
        // Tallest first, so each row's height is set by its first image.
        names.sort(Comparator.comparingInt((String name) -> this.images.get(name).getHeight()).reversed());
        int area = 0;
        int widest = 1;
        for (BufferedImage image : this.images.values()) {
            area += image.getWidth() * image.getHeight();
            widest = Math.max(widest, image.getWidth());
        }
        // Smallest power of two at least as large as both the widest image and the side of a
        // square of the total area. For example, area 300 gives ceil(sqrt) = 18, highestOneBit(17)
        // = 16, shifted to 32. Since the width is at least the widest image, every image fits in a
        // row on its own.
        int width = Integer.highestOneBit(Math.max(widest, (int) Math.ceil(Math.sqrt(area))) - 1) << 1;
        Map<String, int[]> places = new HashMap<>();
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        for (String name : names) {
            BufferedImage image = this.images.get(name);
            // Shelf packing: an image that would cross the right edge starts a new row, below the
            // tallest image of the current row.
            if (x + image.getWidth() > width) {
                x = 0;
                y += rowHeight;
                rowHeight = 0;
            }
            places.put(name, new int[] {x, y});
            x += image.getWidth();
            rowHeight = Math.max(rowHeight, image.getHeight());
        }
        // Rounds the used height up to a power of two the same way. A used height of 1 gives
        // highestOneBit(0) = 0, hence the floor of 1 on the next line.
        int height = Integer.highestOneBit(Math.max(1, y + rowHeight) - 1) << 1;
        height = Math.max(height, 1);
        if (this.pixels != null) {
            this.pixels.close();
        }
        this.pixels = new NativeImage(width, height, true);
        for (String name : names) {
            BufferedImage image = this.images.get(name);
            int[] at = places.get(name);
            for (int py = 0; py < image.getHeight(); py++) {
                for (int px = 0; px < image.getWidth(); px++) {
                    this.pixels.setPixel(at[0] + px, at[1] + py, image.getRGB(px, py));
                }
            }
            // Placement lands on the same Sprite object that registerIconForBufferedImage returned
            // for this name.
            this.sprites.get(name).place(at[0], at[1], width, height);
        }
        GpuDevice device = RenderSystem.getDevice();
        // The view is closed before the texture it was made from.
        if (this.textureView != null) {
            this.textureView.close();
            this.textureView = null;
        }
        if (this.texture != null) {
            this.texture.close();
            this.texture = null;
        }
        this.texture = device.createTexture(this.id::toString, GpuTexture.USAGE_COPY_DST | GpuTexture.USAGE_TEXTURE_BINDING | GpuTexture.USAGE_RENDER_ATTACHMENT, TextureFormat.RGBA8, width, height, 1, 1);
        this.textureView = device.createTextureView(this.texture);
        device.createCommandEncoder().writeToTexture(this.texture, this.pixels);
        // Registering under the id on each stitch lets anything bound by that id sample the new
        // texture.
        VoxelConstants.getMinecraft().getTextureManager().register(this.id, this);
    }

    public Sprite getAtlasSprite(String name) {
        return this.sprites.getOrDefault(name, this.missingImage);
    }

    public Sprite getMissingImage() {
        return this.missingImage;
    }

    public Identifier getId() {
        return this.id;
    }

    public Identifier getIdentifier() {
        return this.id;
    }

    /** The stitched pixels, or null before the first stitch. */
    public NativeImage getPixels() {
        return this.pixels;
    }
}
