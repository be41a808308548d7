/*
 * Names the three dimension kinds and gives, for each one, the block state name used as filler at
 * a given height.
 */
package com.zalmeren.voxelmap.persistent.columns;

/** The dimension kinds the column format distinguishes. */
public enum ColumnDimension {
   OVERWORLD,
   NETHER,
   END;

   /**
    * The filler block state name for the given height, in modern naming.
    */
   public String filler(int y) {
      return switch (this) {
         // Heights of 0 and above give stone, and any negative height gives deepslate, so y = -1
         // already switches.
         case OVERWORLD -> y >= 0 ? "minecraft:stone" : "minecraft:deepslate[axis=y]";
         case NETHER -> "minecraft:netherrack";
         case END -> "minecraft:end_stone";
      };
   }
}
