/*
 * Maps a fluid state to a fixed model that holds its still texture material and an optional tint
 * source. Water and flowing water share one model tinted by the averaged biome water colour. Lava
 * has no tint source, and every other fluid falls back to the missing texture.
 */
package com.zalmeren.voxelmap.util;

import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.Material;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public record FluidModel(Material stillMaterial, BlockTintSource tintSource) {
    private static final FluidModel WATER = new FluidModel(
            new Material(TextureAtlas.LOCATION_BLOCKS, Identifier.withDefaultNamespace("block/water_still")),
            new BlockTintSource((state, level, pos, tintIndex) -> (level != null && pos != null) ? BiomeColors.getAverageWaterColor(level, pos) : -1, 0)
    );
    private static final FluidModel LAVA = new FluidModel(
            new Material(TextureAtlas.LOCATION_BLOCKS, Identifier.withDefaultNamespace("block/lava_still")),
            null
    );
    private static final FluidModel MISSING = new FluidModel(
            new Material(TextureAtlas.LOCATION_BLOCKS, MissingTextureAtlasSprite.getLocation()),
            null
    );

    public static FluidModel get(FluidState fluid) {
        if (fluid.getType() == Fluids.WATER || fluid.getType() == Fluids.FLOWING_WATER) return WATER;
        else if (fluid.getType() == Fluids.LAVA || fluid.getType() == Fluids.FLOWING_LAVA) return LAVA;
        else return MISSING;
    }

    /**
     * Looks the sprite up from the material on each call instead of keeping it.
     */
    public TextureAtlasSprite stillSprite() {
        return this.stillMaterial.sprite();
    }

}
