package com.mibefen.cardbattle;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mibefen.cardbattle.game.battle.MatchServices;
import com.mibefen.cardbattle.game.battle.MatchState;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.main.Main;
import net.minecraft.server.level.ServerPlayer;

/** The game started through the launcher, with lines typed into it as a player would. */
public final class Game implements AutoCloseable {
    public final Main launcher;

    public Game(Path runDir) {
        launcher = Main.start(runDir);
    }

    /** The game with a villager match started by Steve and its map's terrain read. */
    public static Game withVillagerMatch(Path runDir) {
        return new Game(runDir).run("/cardbattle invitevillager Villager", "tick 40");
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

    public UUID id(String player) {
        return player(player).m_20148_();
    }

    /** Types the line and checks that Steve's last line is a failure holding the fragment. */
    public void assertRefused(String line, String fragment) {
        run(line);
        String last = last("Steve");
        assertTrue(last.startsWith("failure:") && last.contains(fragment), line + " -> " + last);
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
