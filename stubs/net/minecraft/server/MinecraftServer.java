// Stand-in for the host (Minecraft), not part of the mod: the server with an overworld, a nether,
// the online players, the command tree and a queue of main-thread work.
package net.minecraft.server;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final Queue<Runnable> queuedWork = new ArrayDeque<>();

    public MinecraftServer() {
        levels.put(Level.f_46428_, new ServerLevel(this, Level.f_46428_));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER));
    }

    /** overworld */
    public ServerLevel m_129783_() {
        return levels.get(Level.f_46428_);
    }

    /** Stand-in only: the level of this dimension, or null. */
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    /** Stand-in only: every level, the overworld first. */
    public Iterable<ServerLevel> getAllLevels() {
        return List.copyOf(levels.values());
    }

    /** getPlayerList */
    public PlayerList m_6846_() {
        return playerList;
    }

    /** Stand-in only: the command tree. */
    public Commands getCommands() {
        return commands;
    }

    /** Stand-in only: queues work for the main thread. */
    public void execute(Runnable work) {
        synchronized (queuedWork) {
            queuedWork.add(work);
        }
    }

    /** Stand-in only: runs the queued work, including work queued while it runs. */
    public void runQueuedWork() {
        while (true) {
            Runnable work;
            synchronized (queuedWork) {
                work = queuedWork.poll();
            }
            if (work == null) {
                return;
            }
            work.run();
        }
    }
}
