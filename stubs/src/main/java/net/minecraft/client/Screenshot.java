/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import launcher.DrawRecord;
import net.minecraft.network.chat.Component;

/**
 * Saves a render target as a PNG under DIR/screenshots. Nothing is rasterised, so the image is
 * the target's size and blank; the DrawRecord tells what was drawn into it.
 */
public final class Screenshot {
    private Screenshot() {
    }

    public static void grab(File gameDirectory, String name, RenderTarget target, int downscale, Consumer<Component> callback) {
        File file = new File(new File(gameDirectory, "screenshots"), name);
        try (NativeImage image = new NativeImage(target.width / downscale, target.height / downscale, true)) {
            file.getParentFile().mkdirs();
            image.writeToFile(file);
            DrawRecord.add("screenshot " + file.getName());
            callback.accept(Component.literal("Saved screenshot as " + file.getName()));
        } catch (IOException e) {
            callback.accept(Component.literal("Couldn't save screenshot: " + e.getMessage()));
        }
    }
}
