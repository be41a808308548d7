/*
 * Reads a resource into a NativeImage held by a record. Try-with-resources closes the stream, and
 * a missing resource or unreadable image surfaces as an IOException.
 */
package com.zalmeren.voxelmap.util;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

public record TextureContents(NativeImage image) {
    public static TextureContents load(ResourceManager resourceManager, Identifier location) throws IOException {
        try (InputStream inputStream = resourceManager.getResourceOrThrow(location).open()) {
            NativeImage image = NativeImage.read(inputStream);
            return new TextureContents(image);
        }
    }

}
