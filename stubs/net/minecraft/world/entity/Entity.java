// Stand-in for the host (Minecraft), not part of the mod: something in a level with an id, a name,
// a block column it stands on and an alive state.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public abstract class Entity {
    private final Level level;
    private final UUID uuid;
    private final String name;
    private boolean alive = true;
    private int blockX;
    private int blockZ;

    protected Entity(Level level, UUID uuid, String name) {
        this.level = level;
        this.uuid = uuid;
        this.name = name;
    }

    /** getUUID */
    public UUID m_20148_() {
        return uuid;
    }

    /** getName */
    public Component m_7755_() {
        return Component.m_237113_(name);
    }

    /** level */
    public Level m_9236_() {
        return level;
    }

    /** getServer: the server of the entity's level, or null off the server. */
    public MinecraftServer m_20194_() {
        return level instanceof ServerLevel serverLevel ? serverLevel.getServer() : null;
    }

    /** isAlive */
    public boolean m_6084_() {
        return alive;
    }

    /** chunkPosition: the chunk of the block column the entity stands on. */
    public ChunkPos m_146902_() {
        return new ChunkPos(blockX >> 4, blockZ >> 4);
    }

    /** Stand-in only: places the entity on this block column. */
    public void moveTo(int blockX, int blockZ) {
        this.blockX = blockX;
        this.blockZ = blockZ;
    }

    /** Stand-in only: the entity dies; it stays in its level until discarded. */
    public void kill() {
        alive = false;
    }

    /** Stand-in only: the entity is removed from its level. */
    public void discard() {
        alive = false;
        if (level instanceof ServerLevel serverLevel) {
            serverLevel.removeEntity(this);
        }
    }
}
