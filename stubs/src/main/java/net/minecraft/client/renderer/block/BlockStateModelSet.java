/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.renderer.block;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.Material;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * The baked block models. Every block of the stand-in game is a full cube textured with its
 * sprite block/NAME, one quad per face culled by that face, tint index 0 on the faces of blocks
 * with a colour provider.
 */
public class BlockStateModelSet {
    /** Corners of each face as x, y, z triples, counter-clockwise seen from outside, by direction ordinal. */
    private static final int[][] FACES = {
            {0, 0, 1, 0, 0, 0, 1, 0, 0, 1, 0, 1},
            {0, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0},
            {1, 1, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0},
            {0, 1, 1, 0, 0, 1, 1, 0, 1, 1, 1, 1},
            {0, 1, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1},
            {1, 1, 1, 1, 0, 1, 1, 0, 0, 1, 1, 0}};

    private final BlockColors blockColors;
    private final Map<BlockState, BlockStateModel> models = new ConcurrentHashMap<>();

    public BlockStateModelSet(BlockColors blockColors) {
        this.blockColors = blockColors;
    }

    public BlockStateModel get(BlockState state) {
        return this.models.computeIfAbsent(state, this::cube);
    }

    public Material getParticleMaterial(BlockState state) {
        return new Material(TextureAtlas.LOCATION_BLOCKS, Identifier.withDefaultNamespace("block/" + state.getBlock().id().getPath()));
    }

    private BlockStateModel cube(BlockState state) {
        TextureAtlasSprite sprite = this.getParticleMaterial(state).sprite();
        int tintIndex = this.blockColors.getTintSource(state, 0) != null ? 0 : -1;
        Map<Direction, List<BakedQuad>> quads = new EnumMap<>(Direction.class);
        for (Direction face : Direction.values()) {
            int[] c = FACES[face.ordinal()];
            Vector3fc[] corners = new Vector3fc[4];
            for (int i = 0; i < 4; i++) {
                corners[i] = new Vector3f(c[i * 3], c[i * 3 + 1], c[i * 3 + 2]);
            }
            long[] uvs = {UVPair.pack(sprite.getU0(), sprite.getV0()), UVPair.pack(sprite.getU0(), sprite.getV1()),
                    UVPair.pack(sprite.getU1(), sprite.getV1()), UVPair.pack(sprite.getU1(), sprite.getV0())};
            quads.put(face, List.of(new BakedQuad(corners, uvs, face, new BakedQuad.MaterialInfo(tintIndex))));
        }
        BlockStateModelPart part = side -> side == null ? List.of() : quads.get(side);
        return (random, parts) -> parts.add(part);
    }
}
