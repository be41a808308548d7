/*
 * Part of the host stand-in: the launcher's world. It plays the server's terrain: a level of 8x8
 * chunks around the origin with hills, lakes on sand and gravel, snow on the peaks, trees, and a
 * cave with a lava pool and glowstone that a shaft opens to the sky, so the mod has something to
 * capture and draw. Its nether is a cavern of the same size between a netherrack floor over a lava
 * sea and a roof with glowstone, under bedrock.
 */
package launcher;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;

public final class LauncherWorld {
    /** The chunks built run from MIN_CHUNK to MAX_CHUNK on both axes. */
    public static final int MIN_CHUNK = -4;
    public static final int MAX_CHUNK = 3;
    public static final int SEA_LEVEL = 62;
    public static final DimensionType OVERWORLD = new DimensionType(1.0, false, -64, 384, 384);
    public static final DimensionType NETHER = new DimensionType(8.0, true, 0, 256, 128);
    public static final int LAVA_LEVEL = 31;

    private LauncherWorld() {
    }

    /** A new overworld level; the seed shapes its hills. */
    public static ClientLevel build(long seed) {
        ClientLevel level = new ClientLevel(Level.OVERWORLD, OVERWORLD);
        double phase = Math.floorMod(seed, 1000L) / 100.0;
        for (int cx = MIN_CHUNK; cx <= MAX_CHUNK; cx++) {
            for (int cz = MIN_CHUNK; cz <= MAX_CHUNK; cz++) {
                LevelChunk chunk = new LevelChunk(level, new ChunkPos(cx, cz));
                for (int x = cx * 16; x < cx * 16 + 16; x++) {
                    for (int z = cz * 16; z < cz * 16 + 16; z++) {
                        column(chunk, x, z, height(phase, x, z));
                    }
                }
                level.getChunkSource().replace(chunk);
            }
        }
        cave(level);
        tree(level, 12, -9);
        tree(level, -19, 14);
        tree(level, 27, 22);
        return level;
    }

    /** A new nether level: bedrock at 0 and 127, a netherrack floor (a lava sea below 32) and roof. */
    public static ClientLevel buildNether(long seed) {
        ClientLevel level = new ClientLevel(Level.NETHER, NETHER);
        double phase = Math.floorMod(seed, 1000L) / 100.0;
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int cx = MIN_CHUNK; cx <= MAX_CHUNK; cx++) {
            for (int cz = MIN_CHUNK; cz <= MAX_CHUNK; cz++) {
                LevelChunk chunk = new LevelChunk(level, new ChunkPos(cx, cz));
                for (int x = cx * 16; x < cx * 16 + 16; x++) {
                    for (int z = cz * 16; z < cz * 16 + 16; z++) {
                        int floor = height(phase, x, z) - 36;
                        int roof = 100 + (int) Math.round(6 * Math.cos(x / 9.0 - phase) + 4 * Math.sin(z / 7.0));
                        for (int y = 0; y <= 127; y++) {
                            BlockState state = y == 0 || y == 127 ? Blocks.BEDROCK.defaultBlockState()
                                    : y <= floor || y > roof ? Blocks.NETHERRACK.defaultBlockState()
                                    : y <= LAVA_LEVEL ? Blocks.LAVA.defaultBlockState()
                                    : y == roof && (x + z) % 9 == 0 ? Blocks.GLOWSTONE.defaultBlockState() : Blocks.AIR.defaultBlockState();
                            chunk.setBlockState(at.set(x, y, z), state);
                        }
                    }
                }
                level.getChunkSource().replace(chunk);
            }
        }
        return level;
    }

    /** Where a player stands at x, z: on the top block, or under a ceiling on the floor of the first open space. */
    public static int groundY(Level level, int x, int z) {
        if (!level.dimensionType().hasCeiling()) {
            return surfaceY(level, x, z);
        }
        int y = level.getMinY();
        while (y < level.getMaxY() && !(level.getBlockState(new BlockPos(x, y + 1, z)).isAir() && !level.getBlockState(new BlockPos(x, y, z)).isAir())) {
            y++;
        }
        return y;
    }

    static int height(double phase, int x, int z) {
        return 66 + (int) Math.round(7 * Math.sin(x / 13.0 + phase) + 5 * Math.cos(z / 10.0 - phase) + 3 * Math.sin((x + z) / 6.0));
    }

    private static void column(LevelChunk chunk, int x, int z, int top) {
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        BlockState surface = top < 58 ? Blocks.GRAVEL.defaultBlockState()
                : top <= SEA_LEVEL + 1 ? Blocks.SAND.defaultBlockState()
                : top >= 76 ? Blocks.SNOW_BLOCK.defaultBlockState() : Blocks.GRASS_BLOCK.defaultBlockState();
        for (int y = -64; y <= Math.max(top, SEA_LEVEL); y++) {
            BlockState state = y == -64 ? Blocks.BEDROCK.defaultBlockState()
                    : y < 0 ? Blocks.DEEPSLATE.defaultBlockState()
                    : y < top - 3 ? Blocks.STONE.defaultBlockState()
                    : y < top ? (surface.is(Blocks.GRASS_BLOCK) || surface.is(Blocks.SNOW_BLOCK) ? Blocks.DIRT : surface.getBlock()).defaultBlockState()
                    : y == top ? surface : Blocks.WATER.defaultBlockState();
            chunk.setBlockState(at.set(x, y, z), state);
        }
    }

    /** A tunnel from west to east around y 30, open to the sky through a shaft at x 20. */
    private static void cave(ClientLevel level) {
        for (int x = MIN_CHUNK * 16 + 4; x < MAX_CHUNK * 16 + 12; x++) {
            int cz = -20 + x / 4;
            int cy = 30 + (int) Math.round(6 * Math.sin(x / 12.0));
            for (int y = cy - 3; y <= cy + 3; y++) {
                for (int z = cz - 3; z <= cz + 3; z++) {
                    int dy = y - cy;
                    int dz = z - cz;
                    if (dy * dy + dz * dz <= 9) {
                        boolean pool = x >= -34 && x <= -28 && y <= cy - 2;
                        set(level, x, y, z, (pool ? Blocks.LAVA : Blocks.CAVE_AIR).defaultBlockState());
                    }
                }
            }
            if (x >= -2 && x <= 1) {
                set(level, x, cy + 3, cz, Blocks.GLOWSTONE.defaultBlockState());
            }
            if (x >= 19 && x <= 21) {
                for (int z = cz - 1; z <= cz + 1; z++) {
                    int top = surfaceY(level, x, z);
                    for (int y = cy; y <= top; y++) {
                        set(level, x, y, z, Blocks.AIR.defaultBlockState());
                    }
                }
            }
        }
    }

    private static void tree(ClientLevel level, int x, int z) {
        int ground = surfaceY(level, x, z);
        for (int y = ground + 1; y <= ground + 5; y++) {
            set(level, x, y, z, Blocks.OAK_LOG.defaultBlockState());
        }
        for (int y = ground + 4; y <= ground + 7; y++) {
            int r = y <= ground + 5 ? 2 : 1;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    boolean corner = Math.abs(dx) == r && Math.abs(dz) == r;
                    if (!corner && level.getBlockState(new BlockPos(x + dx, y, z + dz)).isAir()) {
                        set(level, x + dx, y, z + dz, Blocks.OAK_LEAVES.defaultBlockState());
                    }
                }
            }
        }
    }

    /** The highest non-air level at x, z, or the sea level outside the built chunks. */
    public static int surfaceY(Level level, int x, int z) {
        LevelChunk chunk = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
        return chunk == null ? SEA_LEVEL : chunk.topY(x & 15, z & 15);
    }

    private static void set(Level level, int x, int y, int z, BlockState state) {
        LevelChunk chunk = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
        if (chunk != null) {
            chunk.setBlockState(new BlockPos(x, y, z), state);
        }
    }
}
