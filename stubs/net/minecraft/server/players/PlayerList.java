// Stand-in for the host (Minecraft), not part of the mod: the players online on the server.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    /** getPlayer: the online player with this UUID, or null. */
    public synchronized ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer player : players) {
            if (player.m_20148_().equals(id)) {
                return player;
            }
        }
        return null;
    }

    /** Stand-in only: the online players, as a copy, in the order they joined. */
    public synchronized List<ServerPlayer> getPlayers() {
        return List.copyOf(players);
    }

    /** Stand-in only: a player comes online. */
    public synchronized void add(ServerPlayer player) {
        if (!players.contains(player)) {
            players.add(player);
        }
    }

    /** Stand-in only: a player goes offline. */
    public synchronized void remove(ServerPlayer player) {
        players.remove(player);
    }
}
