/*
 * Covers the commands that start, answer and pass turns in a match, checked through chat lines,
 * MatchState, the invitation registry in MatchServices.matches() and the client's f_91080_ screen.
 * An invitation stays in the registry until accepted or declined; accept turns it into one match
 * shared by both players, with the inviter active. endturn hands the turn to the opponent, and at
 * turn start hunger is restored and health healed unless the player's last turn overdrew hunger.
 */
package com.mibefen.cardbattle.game.battle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mibefen.cardbattle.Game;
import com.mibefen.cardbattle.client.ClientBattleScreen;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /cardbattle invitevillager, invite, accept, decline and endturn. */
class MatchLifecycleCommandsTest {
    @TempDir
    Path runDir;

    @Test
    void inviteVillagerStartsAVillagerMatchAndOpensTheBattleScreen() {
        try (Game game = new Game(runDir)) {
            // invitevillager starts at once with Steve active and opens the ClientBattleScreen; 40
            // ticks later the terrain is read and LOADED is Steve's latest line.
            game.run("/cardbattle invitevillager Villager");
            assertTrue(game.told("Steve").contains("chat: Villager match started."), game.told("Steve").toString());
            MatchState match = game.match("Steve");
            assertTrue(match.villagerOpponent());
            assertEquals(game.id("Steve"), match.activePlayerId());
            assertInstanceOf(ClientBattleScreen.class, game.launcher.client.f_91080_);

            game.run("tick 40");
            assertTrue(match.terrainReadComplete());
            assertEquals("chat: Match map terrain snapshots loaded.", game.last("Steve"));
        }
    }

    // A spawn distance that is no multiple of 4 falls back to 4, and the spawn pair is checked
    // against that distance.
    @Test
    void inviteVillagerStartsWhenTheConfiguredSpawnDistanceFallsBackToFour() throws Exception {
        // The config is written before the Game is created; 6 is not a multiple of 4, so the match
        // still starts with the villager 4 chunks from Steve.
        Files.writeString(Files.createDirectories(runDir.resolve("config/cardbattle")).resolve("config.txt"),
                "map.spawn_manhattan_distance=6\n");
        try (Game game = new Game(runDir)) {
            game.run("/cardbattle invitevillager Villager");
            assertEquals("chat: Villager match started.", game.told("Steve").get(0));
            MatchState match = game.match("Steve");
            assertEquals(4, match.positionOf(match.villagerId()).manhattanDistanceTo(match.positionOf(game.id("Steve"))));
        }
    }

    @Test
    void inviteTellsBothAndOffersTheInviteeAcceptAndDeclineButtons() {
        try (Game game = new Game(runDir)) {
            // The invitation states its expiry and carries Accept and Decline buttons whose
            // commands appear in angle brackets; no match exists before acceptance.
            game.run("/cardbattle invite Alex");
            assertEquals("chat: Card battle invitation sent to Alex.", game.last("Steve"));
            assertEquals("chat: Steve invites you to a card battle (expires in 2 min): "
                    + "[Accept] </cardbattle accept> [Decline] </cardbattle decline>",
                    game.last("Alex"));
            assertEquals(game.id("Steve"),
                    MatchServices.matches().invitationFor(game.id("Alex")).orElseThrow().inviterId());
            assertNull(game.match("Steve"));

            // Alex has only an invitation, so status reports it instead of a battle.
            game.run("as Alex", "/cardbattle status");
            assertEquals("reply: You have a pending card battle invitation.", game.last("Alex"));
        }
    }

    @Test
    void acceptStartsOnePvpMatchAndSendsBothTheBattleView() {
        try (Game game = new Game(runDir)) {
            game.run("/cardbattle invite Alex", "as Alex");
            // Output is captured only around accept, to see the BattleViewPacket sent to Alex.
            PrintStream out = System.out;
            ByteArrayOutputStream printed = new ByteArrayOutputStream();
            System.setOut(new PrintStream(printed, true));
            try {
                game.run("/cardbattle accept");
            } finally {
                System.setOut(out);
            }
            assertTrue(game.told("Alex").contains("chat: Invitation accepted: the card battle begins."));
            assertEquals("chat: Your card battle has started.", game.last("Alex"));
            assertEquals("chat: Your card battle has started.", game.last("Steve"));

            MatchState match = game.match("Steve");
            // Both players resolve to the same MatchState, and the accepted invitation is gone
            // from the registry.
            assertSame(match, game.match("Alex"));
            assertFalse(match.villagerOpponent());
            assertEquals(game.id("Steve"), match.activePlayerId());
            assertTrue(MatchServices.matches().invitationFor(game.id("Alex")).isEmpty());
            assertInstanceOf(ClientBattleScreen.class, game.launcher.client.f_91080_);
            assertTrue(printed.toString().contains("[packet -> Alex] BattleViewPacket"), printed.toString());
        }
    }

    @Test
    void declineRemovesTheInvitationAndTellsBoth() {
        try (Game game = new Game(runDir)) {
            game.run("/cardbattle invite Alex", "as Alex", "/cardbattle decline");
            assertEquals("chat: You declined the card battle invitation.", game.last("Alex"));
            assertEquals("chat: Alex declined your invitation.", game.last("Steve"));
            // Declining removes the invitation and frees Steve, so both can invite again.
            assertTrue(MatchServices.matches().invitationFor(game.id("Alex")).isEmpty());
            assertFalse(MatchServices.matches().isBusy(game.id("Steve")));
            assertNull(game.match("Alex"));
        }
    }

    @Test
    void endTurnHandsOverAndAppliesTheOverdraftLockThenRestoresAndHeals() {
        try (Game game = new Game(runDir)) {
            game.run("/cardbattle invite Alex", "as Alex", "/cardbattle accept", "as Steve");
            // Moves cost 1, 2, 3, 4, 5 and 6 hunger: the sixth overdraws 1 hunger for 0.5 damage.
            game.run("/cardbattle move 1 0", "/cardbattle move 0 1", "/cardbattle move -1 0",
                    "/cardbattle move 0 -1", "/cardbattle move 1 0", "/cardbattle move 0 1");
            // The first five moves sum to 15, leaving hunger 5; the sixth, costing 6, pays 5 and
            // leaves 1 unpaid, so hunger is 0 and health 19.5.
            MatchState match = game.match("Steve");
            assertEquals(0.0, match.firstPlayer().hunger());
            assertEquals(19.5, match.firstPlayer().health());

            // Ending Steve's turn makes Alex active as turn 2.
            game.run("/cardbattle endturn");
            assertEquals("chat: You ended your turn.", game.last("Steve"));
            assertEquals("chat: Your turn has started.", game.last("Alex"));
            assertEquals(game.id("Alex"), match.activePlayerId());
            assertEquals(2, match.turnNumber());

            // At the start of turn 3 Steve's overdraft blocks the hunger restore, so hunger stays
            // 0.
            game.run("as Alex", "/cardbattle endturn");
            assertTrue(game.told("Steve").contains(
                    "chat: Hunger overdraft: no hunger was restored at the start of your turn."));
            assertEquals(0.0, match.firstPlayer().hunger());

            // Turns 4 and 5 pass; at turn 5 the lock is over: 6.0 hunger restored and 0.5 health
            // healed bring health back to 20, and hunger ends at 5.75, 0.25 below the amount
            // restored.
            game.run("as Steve", "/cardbattle endturn", "as Alex", "/cardbattle endturn");
            assertTrue(game.told("Steve").contains(
                    "chat: Turn start: hunger restored 6.0, mandatory food healing restored 0.5 health."));
            assertEquals(20.0, match.firstPlayer().health());
            assertEquals(5.75, match.firstPlayer().hunger());
            assertEquals(5, match.turnNumber());
        }
    }

    @Test
    void endTurnInAVillagerMatchLetsTheVillagerPlayItsTurnOnTheNextTick() {
        try (Game game = new Game(runDir)) {
            // 40 ticks let terrain load before the turn ends; after endturn the villager stays
            // active until a tick runs.
            game.run("/cardbattle invitevillager Villager", "tick 40", "/cardbattle endturn");
            MatchState match = game.match("Steve");
            UUID villager = match.villagerId();
            assertEquals("chat: You ended your turn.", game.last("Steve"));
            assertEquals(villager, match.activePlayerId());
            // Distance recorded before the villager's turn, to check that it closed by exactly one
            // chunk.
            int distance = match.positionOf(villager).manhattanDistanceTo(match.positionOf(game.id("Steve")));

            // One tick plays the villager's whole turn and hands turn 3 back to Steve.
            game.run("tick 1");
            assertEquals(game.id("Steve"), match.activePlayerId());
            assertEquals(3, match.turnNumber());
            // The villager got its turn weapon and, out of reach, stepped one chunk closer.
            assertEquals(1, match.handOf(villager).countOf("minecraft:iron_sword"));
            assertEquals(distance - 1,
                    match.positionOf(villager).manhattanDistanceTo(match.positionOf(game.id("Steve"))));
        }
    }
}
