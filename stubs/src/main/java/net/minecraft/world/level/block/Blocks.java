/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.properties.Property;

/** The blocks the launcher's world is built of. */
public final class Blocks {
    public static final Property<String> AXIS = Property.of("axis", "y", "x", "z");
    public static final Property<String> DISTANCE = Property.of("distance", "7", "1", "2", "3", "4", "5", "6");
    public static final Property<String> PERSISTENT = Property.of("persistent", "false", "true");
    public static final Property<String> SNOWY = Property.of("snowy", "false", "true");
    public static final Property<String> LEVEL = Property.of("level", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15");

    public static final Block AIR = register("air", false, true, 0x00000000);
    public static final Block CAVE_AIR = register("cave_air", false, true, 0x00000000);
    public static final Block STONE = register("stone", true, false, 0xFF707070);
    public static final Block DEEPSLATE = register("deepslate", true, false, 0xFF646464, AXIS);
    public static final Block BEDROCK = register("bedrock", true, false, 0xFF555555);
    public static final Block DIRT = register("dirt", true, false, 0xFF976D4D);
    public static final Block GRASS_BLOCK = register("grass_block", true, false, 0xFF7FB238, SNOWY);
    public static final Block SAND = register("sand", true, false, 0xFFF7E9A3);
    public static final Block GRAVEL = register("gravel", true, false, 0xFF8A8A8A);
    public static final Block WATER = register("water", false, false, 0xFF4040FF, LEVEL);
    public static final Block LAVA = register("lava", false, false, 0xFFFF4500, LEVEL).lightLevel(15);
    public static final Block OAK_LOG = register("oak_log", true, false, 0xFF8F7748, AXIS);
    public static final Block OAK_LEAVES = register("oak_leaves", false, false, 0xFF007C00, DISTANCE, PERSISTENT);
    public static final Block NETHERRACK = register("netherrack", true, false, 0xFF700200);
    public static final Block GLOWSTONE = register("glowstone", true, false, 0xFFF7E9A3).lightLevel(15);
    public static final Block END_STONE = register("end_stone", true, false, 0xFFF7F7A3);
    public static final Block SNOW_BLOCK = register("snow_block", true, false, 0xFFFFFFFF);
    public static final Block BUBBLE_COLUMN = register("bubble_column", false, false, 0xFF4040FF);

    private Blocks() {
    }

    private static Block register(String name, boolean solid, boolean air, int color, Property<?>... properties) {
        Identifier id = Identifier.withDefaultNamespace(name);
        return BuiltInRegistries.BLOCK.register(id, new Block(id, solid, air, color, properties));
    }
}
