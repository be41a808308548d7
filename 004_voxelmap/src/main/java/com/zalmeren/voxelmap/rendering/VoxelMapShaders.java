/*
 * Lazily builds one custom 3D map shader from resources and caches it in static state, returning a
 * GameRenderer shader instead when loading fails. reload discards that cache so the next request
 * rebuilds it.
 */
package com.zalmeren.voxelmap.rendering;

import com.zalmeren.voxelmap.VoxelConstants;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceProvider;

public final class VoxelMapShaders {
    private static final String PREFIX = "shaders/core/voxelmap_";

    private static ShaderInstance map3dShader;
    /**
     * Once set, later calls skip loading and return the fallback directly until reload clears it.
     */
    private static boolean map3dFailed;

    private VoxelMapShaders() {
    }

    public static ShaderInstance getMap3dShader() {
        if (map3dShader == null && !map3dFailed) {
            ResourceManager resourceManager = Minecraft.getInstance().getResourceManager();
            // Shader files requested under the minecraft namespace with the voxelmap prefix are served from the voxelmap namespace
            ResourceProvider resourceProvider = location -> {
                if (location.getNamespace().equals("minecraft") && location.getPath().startsWith(PREFIX)) {
                    location = Identifier.fromNamespaceAndPath("voxelmap", location.getPath());
                }
                return resourceManager.getResource(location);
            };
            try {
                // The shader's name yields resource paths starting with PREFIX, which the provider
                // above redirects.
                map3dShader = new ShaderInstance(resourceProvider, "voxelmap_map_3d", DefaultVertexFormat.NEW_ENTITY);
            } catch (IOException | RuntimeException e) {
                map3dFailed = true;
                VoxelConstants.getLogger().warn("Failed to load the 3D map shader, using the entity cutout shader", e);
            }
        }
        return map3dShader != null ? map3dShader : GameRenderer.getRendertypeEntityCutoutShader();
    }

    public static void reload() {
        if (map3dShader != null) {
            // Closing before dropping the reference frees the old shader's resources.
            map3dShader.close();
            map3dShader = null;
        }
        map3dFailed = false;
    }
}
