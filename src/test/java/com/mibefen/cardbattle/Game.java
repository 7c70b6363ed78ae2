package com.mibefen.cardbattle;

import com.mibefen.cardbattle.game.battle.MatchServices;
import com.mibefen.cardbattle.game.battle.MatchState;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.Main;
import net.minecraft.server.level.ServerPlayer;

/** The game started through the launcher, with lines typed into it as a player would. */
public final class Game implements AutoCloseable {
    public final Main launcher;

    public Game(Path runDir) {
        launcher = Main.start(runDir);
    }

    /** Types each line, as the launcher reads them from its input. */
    public Game run(String... lines) {
        for (String line : lines) {
            launcher.handle(line);
        }
        return this;
    }

    /** Every chat line, reply and failure the player was told, as "kind: text". */
    public List<String> told(String player) {
        return launcher.player(player).log();
    }

    /** The last line the player was told. */
    public String last(String player) {
        List<String> log = told(player);
        return log.isEmpty() ? "" : log.get(log.size() - 1);
    }

    public ServerPlayer player(String name) {
        return launcher.player(name);
    }

    /** The match the player is in, or null. */
    public MatchState match(String player) {
        return MatchServices.matches().matchFor(player(player).m_20148_()).orElse(null);
    }

    /** Logs both players out, which ends their matches and invitations for the next test. */
    @Override
    public void close() {
        for (String name : new String[] {"Steve", "Alex"}) {
            if (launcher.server.m_6846_().getPlayers().stream()
                    .anyMatch(player -> player.m_36316_().getName().equals(name))) {
                launcher.handle("logout " + name);
            }
        }
    }
}
