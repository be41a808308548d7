/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

import javax.imageio.ImageIO;

/** An image in memory, pixels as ARGB ints. */
public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    /**
     * The third argument is ignored: pixels always start zeroed, as Java arrays do, whereas the
     * host leaves the memory uninitialised when it is false.
     */
    public NativeImage(int width, int height, boolean zero) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("bad image size " + width + "x" + height);
        }
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(byte[] bytes) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
        if (image == null) {
            throw new IOException("not an image");
        }
        NativeImage out = new NativeImage(image.getWidth(), image.getHeight(), false);
        image.getRGB(0, 0, out.width, out.height, out.pixels, 0, out.width);
        return out;
    }

    public static NativeImage read(InputStream in) throws IOException {
        return read(in.readAllBytes());
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    private int index(int x, int y) {
        if (this.pixels == null) {
            throw new IllegalStateException("image closed");
        }
        if (x < 0 || y < 0 || x >= this.width || y >= this.height) {
            throw new IllegalArgumentException("pixel " + x + "," + y + " outside " + this.width + "x" + this.height);
        }
        return y * this.width + x;
    }

    public int getPixel(int x, int y) {
        return this.pixels[this.index(x, y)];
    }

    public void setPixel(int x, int y, int argb) {
        this.pixels[this.index(x, y)] = argb;
    }

    /** A copy of the pixels, row by row. */
    public int[] getPixels() {
        this.index(0, 0);
        return this.pixels.clone();
    }

    public void fillRect(int x, int y, int width, int height, int argb) {
        for (int py = y; py < y + height; py++) {
            for (int px = x; px < x + width; px++) {
                this.setPixel(px, py, argb);
            }
        }
    }

    public void copyFrom(NativeImage other) {
        System.arraycopy(other.pixels, 0, this.pixels, 0, Math.min(this.pixels.length, other.pixels.length));
    }

    public void writeToFile(Path path) throws IOException {
        this.writeToFile(path.toFile());
    }

    public void writeToFile(File file) throws IOException {
        BufferedImage image = new BufferedImage(this.width, this.height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, this.width, this.height, this.pixels, 0, this.width);
        ImageIO.write(image, "png", file);
    }

    @Override
    public void close() {
        this.pixels = null;
    }
}
