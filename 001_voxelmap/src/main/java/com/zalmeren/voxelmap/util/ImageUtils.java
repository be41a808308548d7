package com.zalmeren.voxelmap.util;

import com.zalmeren.voxelmap.VoxelConstants;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import javax.imageio.ImageIO;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

/** Loading, scaling and combining images for the mod's texture atlases. */
public final class ImageUtils {
    private ImageUtils() {
    }

    /**
     * The part (x, y, width, height) of a resource image, given in the units of an image
     * imageWidth x imageHeight; a resource of another size is read at its own scale, so a 256-wide
     * font read as 128 wide gives a part twice as large. A resource that can't be read gives a
     * blank part and a warning.
     */
    public static BufferedImage loadImage(Identifier location, int x, int y, int width, int height, int imageWidth, int imageHeight) {
        BufferedImage image = null;
        Optional<Resource> resource = VoxelConstants.getMinecraft().getResourceManager().getResource(location);
        if (resource.isPresent()) {
            try (InputStream in = resource.get().open()) {
                image = ImageIO.read(in);
            } catch (IOException e) {
                VoxelConstants.getLogger().warn("Can't read image " + location, e);
            }
        }
        if (image == null) {
            VoxelConstants.getLogger().warn("Missing image " + location);
            return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        }
        float scaleX = (float) image.getWidth() / imageWidth;
        float scaleY = (float) image.getHeight() / imageHeight;
        int partWidth = Math.max(1, Math.round(width * scaleX));
        int partHeight = Math.max(1, Math.round(height * scaleY));
        BufferedImage part = new BufferedImage(partWidth, partHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = part.createGraphics();
        g.drawImage(image.getSubimage(Math.round(x * scaleX), Math.round(y * scaleY), partWidth, partHeight), 0, 0, null);
        g.dispose();
        return part;
    }

    public static BufferedImage scaleImage(BufferedImage image, float scaleBy) {
        int width = Math.max(1, Math.round(image.getWidth() * scaleBy));
        int height = Math.max(1, Math.round(image.getHeight() * scaleBy));
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();
        return scaled;
    }

    /** Draws {@code overlay} onto {@code base} at (x, y), clipped to width x height, and returns base. */
    public static BufferedImage addImages(BufferedImage base, BufferedImage overlay, float x, float y, int width, int height) {
        Graphics2D g = base.createGraphics();
        g.setClip(0, 0, width, height);
        g.drawImage(overlay, Math.round(x), Math.round(y), null);
        g.dispose();
        return base;
    }
}
