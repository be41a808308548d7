/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.tags;

import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** The block tags the mod asks about, with the launcher's blocks in them. */
public final class BlockTags {
    public static final TagKey<Block> LEAVES = new TagKey<>(Identifier.withDefaultNamespace("leaves"));
    public static final TagKey<Block> LOGS = new TagKey<>(Identifier.withDefaultNamespace("logs"));
    private static final Map<TagKey<Block>, Set<Block>> MEMBERS = Map.of(LEAVES, Set.of(Blocks.OAK_LEAVES), LOGS, Set.of(Blocks.OAK_LOG));

    private BlockTags() {
    }

    public static boolean contains(TagKey<Block> tag, Block block) {
        return MEMBERS.getOrDefault(tag, Set.of()).contains(block);
    }
}
