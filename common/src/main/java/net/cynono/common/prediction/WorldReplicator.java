/*
 * Keeps a block-shape copy of the world, one snapshot per chunk column, read by the movement
 * engine through getBlockShape. Block changes are queued with the tick they were reported in and
 * take effect only when tick() runs. That call advances the tick, applies each change to its
 * chunk, files it under its reported tick for getBlockShapeCompensated, and drops the history
 * entry 100 ticks old.
 */
package net.cynono.common.prediction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class WorldReplicator {

    private static final int CACHE_EXPIRY_TICKS = 200;
    private static final int MAX_LAG_COMPENSATION_TICKS = 100;

    private final Map<Long, ChunkSnapshot> chunkCache = new ConcurrentHashMap<>();
    private final Queue<BlockUpdate> pendingUpdates = new LinkedBlockingQueue<>();
    private final Map<Integer, List<BlockUpdate>> tickUpdates = new ConcurrentHashMap<>();
    /**
     * The engine uses this counter as its cache tick, and clear() does not reset it.
     */
    private int currentTick = 0;

    public void tick() {
        currentTick++;
        // Only the entry exactly 100 ticks back is removed, so a change reported at tick t stays
        // in the history until the counter reaches t + 100.
        tickUpdates.remove(currentTick - MAX_LAG_COMPENSATION_TICKS);
        BlockUpdate update;
        while ((update = pendingUpdates.poll()) != null) {
            tickUpdates.computeIfAbsent(update.tick(), k -> new ArrayList<>()).add(update);
            // Updates in chunks that are not loaded are kept in the history but change no
            // snapshot.
            applyUpdate(update);
        }
    }

    public BlockShape getBlockShape(int x, int y, int z) {
        long key = chunkKeyFor(x, z);
        ChunkSnapshot chunk = chunkCache.get(key);
        if (chunk != null) {
            // & 0xF gives the position inside the chunk, also for negatives: x -1 lies in chunk -1
            // (from x >> 4) at local 15.
            int bx = x & 0xF;
            int bz = z & 0xF;
            BlockShape shape = chunk.getBlock(bx, y, bz);
            if (shape != null) return shape;
            // Unknown blocks inside a loaded chunk count as solid
            return BlockShape.FULL;
        }
        // Unloaded chunks read as empty, while in a loaded chunk unset cells and heights outside
        // -64..319 read as FULL.
        return BlockShape.EMPTY;
    }

    public BlockShape getBlockShapeCompensated(int x, int y, int z, int tick) {
        List<BlockUpdate> updates = tickUpdates.get(tick);
        if (updates != null) {
            for (BlockUpdate update : updates) {
                // Only updates filed under exactly this tick are searched, and the first one for
                // the block in filing order wins.
                if (update.x() == x && update.y() == y && update.z() == z) {
                    return update.newShape();
                }
            }
        }
        return getBlockShape(x, y, z);
    }

    public void queueBlockUpdate(int x, int y, int z, BlockShape newShape) {
        pendingUpdates.add(new BlockUpdate(x, y, z, newShape, currentTick));
    }

    public void loadChunk(int chunkX, int chunkZ, ChunkSnapshot snapshot) {
        // Same layout as chunkKeyFor, with chunk X in the high 32 bits and chunk Z's bits in the
        // low 32, so block x 32 to 47 maps to chunkX 2.
        long key = ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
        chunkCache.put(key, snapshot);
    }

    public void unloadChunk(int chunkX, int chunkZ) {
        long key = ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
        chunkCache.remove(key);
    }

    public void clear() {
        chunkCache.clear();
        pendingUpdates.clear();
        tickUpdates.clear();
    }

    private void applyUpdate(BlockUpdate update) {
        long key = chunkKeyFor(update.x(), update.z());
        ChunkSnapshot chunk = chunkCache.get(key);
        if (chunk != null) {
            chunk.setBlock(update.x() & 0xF, update.y(), update.z() & 0xF, update.newShape());
        }
    }

    private static long chunkKeyFor(int x, int z) {
        int cx = x >> 4;
        int cz = z >> 4;
        return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
    }

    public int getCurrentTick() {
        return currentTick;
    }

    public record BlockUpdate(int x, int y, int z, BlockShape newShape, int tick) {}

    public static class ChunkSnapshot {
        public static final int MIN_Y = -64;
        public static final int MAX_Y = 320;
        public static final int Y_RANGE = MAX_Y - MIN_Y;
        private final int chunkX;
        private final int chunkZ;
        private final BlockShape[][][] blocks;

        public ChunkSnapshot(int chunkX, int chunkZ) {
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.blocks = new BlockShape[16][Y_RANGE][16];
        }

        public void setBlock(int x, int y, int z, BlockShape shape) {
            // Heights map to a 0-based index, -64 to 0 and 319 to 383. Out-of-range writes are
            // ignored, and out-of-range reads return null.
            int idx = y - MIN_Y;
            if (x >= 0 && x < 16 && idx >= 0 && idx < Y_RANGE && z >= 0 && z < 16) {
                blocks[x][idx][z] = shape;
            }
        }

        public BlockShape getBlock(int x, int y, int z) {
            int idx = y - MIN_Y;
            if (x >= 0 && x < 16 && idx >= 0 && idx < Y_RANGE && z >= 0 && z < 16) {
                return blocks[x][idx][z];
            }
            return null;
        }

        public int getChunkX() { return chunkX; }
        public int getChunkZ() { return chunkZ; }
    }
}
