package com.mibefen.cardbattle.game.battle;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.ChunkPos;

/**
 * Remembers the villager of each running villager match and keeps the chunk it stands in
 * force-loaded, so the villager is not unloaded (which would end the match) while the match runs.
 */
public final class VillagerMatchAnchor {
    /** One tracked villager and the chunk held for it, if any. */
    private static final class Anchor {
        private final Villager villager;
        /** Level of the held chunk; null while no chunk is held. */
        private ServerLevel level;
        private int chunkX;
        private int chunkZ;
        /**
         * True when this anchor's request is what force-loaded the chunk. A chunk that was already
         * forced by anything else is not this anchor's to let go.
         */
        private boolean forcedByThis;

        private Anchor(Villager villager) {
            this.villager = villager;
        }

        private boolean holds(ServerLevel otherLevel, int x, int z) {
            return level == otherLevel && chunkX == x && chunkZ == z;
        }
    }

    /** Keyed by villager UUID. Every access goes through the synchronized methods below. */
    private static final Map<UUID, Anchor> ANCHORS = new HashMap<>();

    private VillagerMatchAnchor() {
    }

    /** Starts tracking the villager of a new match and force-loads its chunk. */
    public static synchronized void register(ServerLevel level, Villager villager) {
        // A second registration of the same villager replaces the first, after its chunk is let go.
        release(villager.m_20148_());
        ANCHORS.put(villager.m_20148_(), new Anchor(villager));
        force(level, villager, true);
    }

    public static synchronized boolean isTracked(UUID villagerId) {
        return ANCHORS.containsKey(villagerId);
    }

    /** The tracked villager, or null when the id is not tracked. */
    public static synchronized Villager find(UUID villagerId) {
        Anchor anchor = ANCHORS.get(villagerId);
        return anchor == null ? null : anchor.villager;
    }

    /**
     * With {@code forced} set, keeps the chunk the villager stands in now loaded and lets go of the
     * one held before if the villager has walked on; otherwise lets go of the held chunk. An
     * untracked villager is left alone.
     */
    public static synchronized void force(ServerLevel level, Villager villager, boolean forced) {
        Anchor anchor = ANCHORS.get(villager.m_20148_());
        if (anchor == null) {
            return;
        }
        if (!forced) {
            unforce(anchor);
            return;
        }
        ChunkPos chunk = villager.m_146902_();
        // Called every tick of the villager's turn, so an unchanged chunk costs nothing.
        if (anchor.holds(level, chunk.f_45578_, chunk.f_45579_)) {
            return;
        }
        unforce(anchor);
        anchor.level = level;
        anchor.chunkX = chunk.f_45578_;
        anchor.chunkZ = chunk.f_45579_;
        // setChunkForced answers whether the forced set changed, that is whether this request
        // loaded the chunk rather than one made before it.
        anchor.forcedByThis = level.m_8602_(chunk.f_45578_, chunk.f_45579_, true);
    }

    /** Stops tracking the villager and lets its chunk go; an id not tracked is ignored. */
    public static synchronized void release(UUID villagerId) {
        Anchor anchor = ANCHORS.remove(villagerId);
        if (anchor != null) {
            unforce(anchor);
        }
    }

    private static void unforce(Anchor anchor) {
        if (anchor.level == null) {
            return;
        }
        if (anchor.forcedByThis) {
            anchor.level.m_8602_(anchor.chunkX, anchor.chunkZ, false);
        }
        anchor.level = null;
        anchor.forcedByThis = false;
    }
}
