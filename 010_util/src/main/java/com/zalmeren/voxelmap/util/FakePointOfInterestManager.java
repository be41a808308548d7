/*
 * Subclasses PointOfInterestManager, passing the given file and data fixer to the parent
 * constructor, and gives the three methods below empty bodies, so calling them changes nothing.
 */
package com.zalmeren.voxelmap.util;

import com.mojang.datafixers.DataFixer;

import java.io.File;
import java.util.function.BooleanSupplier;

import net.minecraft.util.math.ChunkPos;
import net.minecraft.village.PointOfInterestManager;
import net.minecraft.world.chunk.ChunkSection;

public class FakePointOfInterestManager extends PointOfInterestManager {
    public FakePointOfInterestManager(File file, DataFixer dataFixer) {
        super(file, dataFixer);
    }
    
    public void func_219139_a(ChunkPos pos, ChunkSection section) {
    
    }

    /**
     * Returns at once without ever consulting hasMoreTime.
     */
    public void func_219115_a(BooleanSupplier hasMoreTime) {
    
    }

    public void func_219112_a(ChunkPos pos) {
    
    }
}
