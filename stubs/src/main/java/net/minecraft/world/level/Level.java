// Stand-in for the host's Minecraft class (not served here): a dimension's blocks. Positions never set are air.
package net.minecraft.world.level;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockState;

public class Level {
    public static final ResourceKey<Level> OVERWORLD = new ResourceKey<>(Identifier.parse("overworld"));
    public static final ResourceKey<Level> NETHER = new ResourceKey<>(Identifier.parse("the_nether"));
    public static final BlockState AIR = BuiltInRegistries.BLOCK.get("air").defaultBlockState();

    private final Map<BlockPos, BlockState> blocks = new ConcurrentHashMap<>();

    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, AIR);
    }

    /**
     * Ignores the flags and always returns true, unlike the game, which returns false outside the
     * build height.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        FabricLoaderImpl.injectHead(Level.class, this, "setBlock", pos, state, flags);
        blocks.put(pos, state);
        return true;
    }
}
