/*
 * Checks that invite, invitevillager, accept, decline, endturn and the in-match commands refuse
 * invalid requests and leave match and invitation state as it was. Being busy covers both a
 * pending invitation and a running match, and it applies to the inviter, the invitee and the
 * villager alike. Refusals arrive as "failure:" messages, except status, which replies normally
 * even outside a battle.
 */
package com.mibefen.cardbattle.game.battle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mibefen.cardbattle.Game;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Refusals of the match commands: wrong targets, busy players, invitations, turns. */
class MatchCommandRefusalsTest {
    @TempDir
    Path runDir;

    @Test
    void villagerMatchesAreRefusedForAPlayerAndForAVillagerOutsideTheOverworld() {
        try (Game game = new Game(runDir)) {
            // Alex is a player, so invitevillager rejects him as a target; NetherVillager is a
            // villager but stands outside the Overworld.
            game.run("/cardbattle invitevillager Alex");
            assertEquals("failure: The target must be a villager.", game.last("Steve"));
            game.run("/cardbattle invitevillager NetherVillager");
            assertEquals("failure: Villager matches can only be played with a villager in the Overworld.",
                    game.last("Steve"));
            assertNull(game.match("Steve"));
            assertNull(game.match("Alex"));
        }
    }

    @Test
    void aPendingInvitationMakesBothPlayersBusy() {
        try (Game game = new Game(runDir)) {
            game.run("/cardbattle invite Alex", "/cardbattle invitevillager Villager");
            // Steve's invitation to Alex makes both busy, so Steve cannot start a villager match
            // and Alex cannot invite Steve back.
            assertEquals("failure: You are already in a match or have a pending invitation.", game.last("Steve"));
            game.run("as Alex", "/cardbattle invite Steve");
            assertEquals("failure: You are already in a match or have a pending invitation.", game.last("Alex"));
            assertNull(game.match("Steve"));
            // The original invitation must survive both refusals: Alex's pending invitation still
            // names Steve's m_20148_ as inviter.
            assertEquals(game.player("Steve").m_20148_(), MatchServices.matches()
                    .invitationFor(game.player("Alex").m_20148_()).orElseThrow().inviterId());
        }
    }

    @Test
    void aMatchMakesThePlayerAndTheVillagerBusy() {
        try (Game game = new Game(runDir)) {
            game.run("/cardbattle invitevillager Villager", "/cardbattle invite Alex");
            assertEquals("failure: You are already in a match or have a pending invitation.", game.last("Steve"));
            game.run("as Alex", "/cardbattle invite Steve");
            // The refusal names the busy target: first Steve, then the villager, both held by the
            // running villager match.
            assertEquals("failure: Steve is already in a match or has a pending invitation.", game.last("Alex"));
            game.run("/cardbattle invitevillager Villager");
            assertEquals("failure: Villager is already in a match or has a pending invitation.", game.last("Alex"));
            assertNull(game.match("Alex"));
            assertTrue(MatchServices.matches().invitationFor(game.player("Alex").m_20148_()).isEmpty());
        }
    }

    @Test
    void acceptAndDeclineNeedAPendingInvitation() {
        try (Game game = new Game(runDir)) {
            game.run("as Alex", "/cardbattle accept");
            assertEquals("failure: There is no pending invitation for you", game.last("Alex"));
            game.run("/cardbattle decline");
            assertEquals("failure: There is no pending invitation for you", game.last("Alex"));
            // The inviter cannot accept their own invitation.
            game.run("as Steve", "/cardbattle invite Alex", "/cardbattle accept");
            assertEquals("failure: There is no pending invitation for you", game.last("Steve"));
            assertNull(game.match("Steve"));
        }
    }

    @Test
    void endTurnIsRefusedOffTurnAndLeavesTheTurnAlone() {
        try (Game game = new Game(runDir)) {
            // In a PvP match the inviter moves first, so Alex's endturn is refused and turn 1
            // stays with Steve.
            game.run("/cardbattle invite Alex", "as Alex", "/cardbattle accept", "/cardbattle endturn");
            assertEquals("failure: It is not your turn.", game.last("Alex"));
            MatchState match = game.match("Alex");
            assertEquals(1, match.turnNumber());
            assertEquals(game.player("Steve").m_20148_(), match.activePlayerId());
        }
        try (Game game = new Game(runDir)) {
            // Until the next tick the turn stays with the villager.
            game.run("/cardbattle invitevillager Villager", "/cardbattle endturn", "/cardbattle endturn");
            assertEquals("failure: It is not your turn.", game.last("Steve"));
            MatchState match = game.match("Steve");
            assertEquals(2, match.turnNumber());
            assertEquals(match.villagerId(), match.activePlayerId());
        }
    }

    @Test
    void matchCommandsOutsideAMatchSayNotInACardBattle() {
        try (Game game = new Game(runDir)) {
            // Each match command fails the same way outside a match; the third argument to
            // assertEquals names the command that failed.
            for (String command : new String[] {"endturn", "hand", "open", "give minecraft:iron_ingot"}) {
                game.run("/cardbattle " + command);
                assertEquals("failure: You are not in a card battle.", game.last("Steve"), command);
            }
            // status answers with a reply rather than a failure.
            game.run("/cardbattle status");
            assertEquals("reply: You are not in a card battle.", game.last("Steve"));
        }
    }
}
