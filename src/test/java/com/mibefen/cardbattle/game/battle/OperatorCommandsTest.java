/*
 * Tests for the operator-only give and selftest subcommands. Each test drives a Game in its own
 * temporary run directory by feeding it scripted command lines, then checks the last chat or
 * failure line sent to a player and the match state behind it. Give needs a running match, so each
 * give test invites the villager first. The try-with-resources block closes each Game before the
 * next test starts.
 */
package com.mibefen.cardbattle.game.battle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mibefen.cardbattle.Game;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /cardbattle give and selftest, which need permission level 2. */
class OperatorCommandsTest {
    @TempDir
    Path runDir;

    @Test
    void giveAddsCardsToTheHand() {
        try (Game game = new Game(runDir)) {
            game.run("/cardbattle invitevillager Villager", "/cardbattle give cardbattle:medkit 2");
            assertEquals("chat: Added cardbattle:medkit x2 to your hand (test command).", game.last("Steve"));
            assertEquals(2, game.match("Steve").handOf(game.player("Steve").m_20148_()).countOf("cardbattle:medkit"));
        }
    }

    @Test
    void giveBeyondTheHandsRoomDiscardsTheRestAndSaysSo() {
        try (Game game = new Game(runDir)) {
            // A shield card stacks to 1, so 15 fit the 15 slots and 49 are discarded.
            game.run("/cardbattle invitevillager Villager", "/cardbattle give minecraft:shield 64");
            // The 15 cards added and the 49 discarded add back up to the 64 requested, and one
            // sentence reports both numbers.
            assertEquals("chat: Added minecraft:shield x15 to your hand (test command). "
                    + "49 were discarded because the hand is full.", game.last("Steve"));
            MatchState match = game.match("Steve");
            // The card was given as minecraft:shield but is counted under cardbattle:shield, so
            // the hand stores the item under that card id.
            assertEquals(15, match.handOf(game.player("Steve").m_20148_()).countOf("cardbattle:shield"));
            // All 49 cards that did not fit land together as the first entry of the discard pile.
            assertEquals(49, match.discardPileSnapshot().get(0).count());
        }
    }

    @Test
    void selftestReportsNoFailure() {
        try (Game game = new Game(runDir)) {
            game.run("/cardbattle selftest");
            List<String> told = game.told("Steve");
            // The pattern allows any pass count but demands 0 failed and 0 skipped; the message
            // argument shows the actual line if it does not match.
            assertTrue(told.get(0).matches("chat: Self-test: \\d+ passed, 0 failed, 0 skipped\\."), told.get(0));
            assertTrue(told.stream().anyMatch(line -> line.startsWith("chat: PASS ")), told.toString());
            assertFalse(told.stream().anyMatch(line -> line.startsWith("chat: FAIL")), told.toString());
        }
    }

    @Test
    void giveAndSelftestAreRefusedWithoutPermission() {
        try (Game game = new Game(runDir)) {
            // The lines after "as Alex" run for that player, and so does the later selftest line,
            // because the reply to it is read for the same player.
            game.run("as Alex", "/cardbattle invitevillager Villager", "/cardbattle give minecraft:iron_ingot 3");
            // The dispatcher treats a node the source may not use as absent, so parsing stops at
            // "give" and the error repeats the words up to and including it.
            assertEquals("failure: Unknown or incomplete command: /cardbattle give", game.last("Alex"));
            game.run("/cardbattle selftest");
            assertEquals("failure: Unknown or incomplete command: /cardbattle selftest", game.last("Alex"));
            UUID alex = game.player("Alex").m_20148_();
            // The refused give left this player's hand empty.
            assertEquals(0, game.match("Alex").handOf(alex).cardCount());
        }
    }
}
