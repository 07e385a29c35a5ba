// Stand-in for the host's Minecraft class (not served here): a level's entities and loaded chunks.
package net.minecraft.server.level;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerLevel extends Level {
    /** Chunks kept loaded in each direction around a player. */
    private static final int VIEW_DISTANCE = 1;

    private final MinecraftServer server;
    private final ResourceKey<Level> dimension;
    private final Map<Integer, Entity> entities = new ConcurrentHashMap<>();
    private final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        this.server = server;
        this.dimension = dimension;
    }

    public ResourceKey<Level> dimension() { return dimension; }
    public Entity getEntity(int id) { return entities.get(id); }
    public void addEntity(Entity entity) { entities.put(entity.getId(), entity); }
    public void removeEntity(Entity entity) { entities.remove(entity.getId()); }

    /** Loads the chunks around this level's players and unloads the rest, firing the chunk events. */
    public void updateChunks() {
        Set<Long> wanted = new HashSet<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.level() != this) continue;
            int cx = (int) Math.floor(player.getX()) >> 4, cz = (int) Math.floor(player.getZ()) >> 4;
            for (int dx = -VIEW_DISTANCE; dx <= VIEW_DISTANCE; dx++) {
                for (int dz = -VIEW_DISTANCE; dz <= VIEW_DISTANCE; dz++) {
                    // Chunk x goes in the high 32 bits and z in the low ones, the reverse of
                    // Minecraft's ChunkPos.asLong, so these keys are not its packed chunk
                    // positions.
                    wanted.add(((long) (cx + dx) << 32) | ((cz + dz) & 0xFFFFFFFFL));
                }
            }
        }
        for (Long key : List.copyOf(chunks.keySet())) {
            if (!wanted.contains(key)) ServerChunkEvents.CHUNK_UNLOAD.invoker().onChunkUnload(this, chunks.remove(key));
        }
        for (long key : wanted) {
            if (chunks.containsKey(key)) continue;
            LevelChunk chunk = new LevelChunk(this, new ChunkPos((int) (key >> 32), (int) key));
            chunks.put(key, chunk);
            ServerChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(this, chunk);
        }
    }
}
