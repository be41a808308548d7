/*
 * Checks FluidModel.get for four fluid states. Still and flowing water share one model with the
 * block/water_still texture and a tint that depends on the world, lava has no tint source, and the
 * empty fluid falls back to the missingno texture.
 */
package com.zalmeren.voxelmap.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;

import launcher.Game;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FluidModelTest {
    @TempDir
    File gameDir;

    @Test
    void stillAndFlowingWaterShareTheBiomeTintedModelLavaIsUntintedAndOthersMissing() throws Exception {
        // Starting the game gives Minecraft.getInstance().level a world, which the in-world tint
        // below reads.
        Game.start(this.gameDir);
        FluidModel water = FluidModel.get(Fluids.WATER.defaultFluidState());

        // assertSame requires the very instance built for still water, not an equal copy.
        assertSame(water, FluidModel.get(Fluids.FLOWING_WATER.defaultFluidState()));
        assertEquals(Identifier.withDefaultNamespace("block/water_still"), water.stillMaterial().texture());
        // Tinted by the biome in a world, untinted without one.
        assertEquals(-1, water.tintSource().color(Blocks.WATER.defaultBlockState()));
        assertEquals(0xFF3F76E4, water.tintSource().colorInWorld(Blocks.WATER.defaultBlockState(), Minecraft.getInstance().level, new BlockPos(0, 62, 0)));
        // Lava's model exists but its tintSource is null, so callers must check for null before
        // colouring.
        assertNull(FluidModel.get(Fluids.LAVA.defaultFluidState()).tintSource());
        // The empty fluid still gets a model rather than null, and its still texture is missingno.
        assertEquals(Identifier.withDefaultNamespace("missingno"), FluidModel.get(Fluids.EMPTY.defaultFluidState()).stillMaterial().texture());
    }
}
