// Stand-in for the host's Minecraft class (not served here): a loaded 16x16 column of its level's blocks.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public ChunkPos getPos() { return pos; }

    /** Takes world coordinates, as the game's chunk does. */
    public BlockState getBlockState(BlockPos pos) { return level.getBlockState(pos); }
}
