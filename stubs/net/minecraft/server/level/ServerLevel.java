// Stand-in for the host (Minecraft), not part of the mod: a dimension on the server, with its
// chunks, its entities and its force-loaded chunks.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkStatus;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final List<Entity> entities = new ArrayList<>();
    private final Set<ChunkPos> forcedChunks = new HashSet<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    /** getChunkSource */
    public ServerChunkCache m_7726_() {
        return chunkSource;
    }

    /** Stand-in only: the server this level belongs to. */
    public MinecraftServer getServer() {
        return server;
    }

    /** Stand-in only: the entities in this level, as a copy. */
    public synchronized List<Entity> getAllEntities() {
        return List.copyOf(entities);
    }

    /** Stand-in only: adds an entity of this level; false when it is already here or elsewhere. */
    public synchronized boolean addFreshEntity(Entity entity) {
        if (entity.m_9236_() != this || entities.contains(entity)) {
            return false;
        }
        return entities.add(entity);
    }

    /** Stand-in only: takes an entity out of this level (Entity.discard). */
    public synchronized void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    /**
     * setChunkForced: keeps the chunk loaded (add) or lets it go; true when the set of forced
     * chunks changed.
     */
    public synchronized boolean m_8602_(int chunkX, int chunkZ, boolean add) {
        ChunkPos pos = new ChunkPos(chunkX, chunkZ);
        if (!add) {
            return forcedChunks.remove(pos);
        }
        chunkSource.m_7587_(chunkX, chunkZ, ChunkStatus.f_62326_, true);
        return forcedChunks.add(pos);
    }
}
