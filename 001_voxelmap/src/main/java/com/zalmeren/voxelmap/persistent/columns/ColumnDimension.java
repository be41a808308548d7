package com.zalmeren.voxelmap.persistent.columns;

/**
 * The per-dimension filler states. Hidden voxels become filler instead of their true id.
 */
public enum ColumnDimension {
    OVERWORLD,   // minecraft:stone at y >= 0, minecraft:deepslate (axis=y) below
    NETHER,      // minecraft:netherrack
    END;         // minecraft:end_stone

    /**
     * The encoder only asks filler(0) and filler(-1), choosing by the block's y, so only the sign
     * of y matters.
     */
    public String filler(int y) {
        return switch (this) {
            case OVERWORLD -> y >= 0 ? "minecraft:stone" : "minecraft:deepslate[axis=y]";
            case NETHER -> "minecraft:netherrack";
            case END -> "minecraft:end_stone";
        };
    }
}
