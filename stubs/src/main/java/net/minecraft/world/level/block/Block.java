// Stand-in for the host's Minecraft class (not served here): a block type, made by the registry from its id.
package net.minecraft.world.level.block;

import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    /** The few blocks a player passes through; every other block has collision. */
    private static final Set<String> NO_COLLISION = Set.of(
        "air", "cave_air", "void_air", "water", "lava", "bubble_column", "cobweb", "vine",
        "short_grass", "torch");

    private final boolean hasCollision;
    private final BlockState defaultState;

    public Block(Identifier id) {
        this.hasCollision = !NO_COLLISION.contains(id.getPath());
        this.defaultState = new BlockState(this, Map.of());
    }

    public boolean hasCollision() { return hasCollision; }
    public BlockState defaultBlockState() { return defaultState; }
}
