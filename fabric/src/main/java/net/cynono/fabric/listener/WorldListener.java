package net.cynono.fabric.listener;

import net.cynono.common.prediction.AABB;
import net.cynono.common.prediction.BlockShape;
import net.cynono.common.prediction.WorldReplicator;
import net.cynono.fabric.CynoNoMod;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Keeps the core's WorldReplicator in step with the server: a chunk is copied when it loads and
 * dropped when it unloads, and each block change is queued with its new shape.
 */
public class WorldListener {

    public static void onChunkLoad(ServerLevel level, LevelChunk chunk) {
        ChunkPos pos = chunk.getPos();
        WorldReplicator.ChunkSnapshot snapshot = new WorldReplicator.ChunkSnapshot(pos.x, pos.z);
        for (int x = 0; x < 16; x++) {
            for (int y = WorldReplicator.ChunkSnapshot.MIN_Y; y < WorldReplicator.ChunkSnapshot.MAX_Y; y++) {
                for (int z = 0; z < 16; z++) {
                    BlockPos blockPos = new BlockPos((pos.x << 4) + x, y, (pos.z << 4) + z);
                    snapshot.setBlock(x, y, z, shapeOf(chunk.getBlockState(blockPos)));
                }
            }
        }
        CynoNoMod.INSTANCE.getWorldReplicator().loadChunk(pos.x, pos.z, snapshot);
    }

    public static void onChunkUnload(ServerLevel level, LevelChunk chunk) {
        CynoNoMod.INSTANCE.getWorldReplicator().unloadChunk(chunk.getPos().x, chunk.getPos().z);
    }

    public static void onBlockChange(BlockPos pos, BlockState state) {
        CynoNoMod.INSTANCE.getWorldReplicator().queueBlockUpdate(pos.getX(), pos.getY(), pos.getZ(), shapeOf(state));
    }

    /**
     * Liquids, climbables, lily pads and partial blocks by their registry path; any other block is
     * full when it blocks motion, and empty when a player passes through it.
     */
    static BlockShape shapeOf(BlockState state) {
        String path = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        switch (path) {
            case "water": return BlockShape.WATER;
            case "lava": return BlockShape.LAVA;
            case "bubble_column": return BlockShape.BUBBLE_COLUMN;
            case "cobweb": return BlockShape.COBWEB;
            case "ladder": return BlockShape.LADDER;
            case "lily_pad": return BlockShape.of(AABB.of(0.0625, 0, 0.0625, 0.9375, 0.09375, 0.9375));
            default: break;
        }
        if (path.endsWith("vine") || path.endsWith("vines")) return BlockShape.VINE;
        if (path.endsWith("_slab")) {
            SlabType type = state.getValue(SlabBlock.TYPE);
            return type == SlabType.TOP ? BlockShape.SLAB_TOP
                : type == SlabType.DOUBLE ? BlockShape.FULL : BlockShape.SLAB_BOTTOM;
        }
        if (path.endsWith("_stairs")) return BlockShape.STAIRS;
        if (path.endsWith("_fence")) return BlockShape.FENCE;
        return state.blocksMotion() ? BlockShape.FULL : BlockShape.EMPTY;
    }
}
