/*
 * Tests how open and hide change whether a player sees the battle table. The server-side flag in
 * the match and the client's current screen are checked together, so both must change in step. A
 * table hidden on the player's own turn returns by itself after 100 ticks. One hidden on the
 * opponent's turn comes back only through open.
 */
package com.mibefen.cardbattle.game.battle;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mibefen.cardbattle.Game;
import com.mibefen.cardbattle.client.ClientBattleScreen;

import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /cardbattle open and hide; a table hidden on the own turn comes back after 5 s (100 ticks). */
class TableVisibilityCommandsTest {
    @TempDir
    Path runDir;

    @Test
    void openShowsTheTableAndAHideOnTheOwnTurnEndsAfterTheTimeout() {
        try (Game game = new Game(runDir)) {
            UUID steve = game.player("Steve").m_20148_();
            // Escape closes the battle screen, which sends /cardbattle hide.
            game.run("/cardbattle invitevillager Villager", "tick 40", "key escape");
            MatchState match = game.match("Steve");
            assertFalse(match.isViewingTable(steve));
            assertNull(game.launcher.client.f_91080_);

            // Open both sets the flag in the match and puts a ClientBattleScreen back on the
            // client.
            game.run("/cardbattle open");
            assertTrue(match.isViewingTable(steve));
            assertInstanceOf(ClientBattleScreen.class, game.launcher.client.f_91080_);

            // After 99 ticks the table is still hidden: the timeout has not yet run out.
            game.run("key escape", "tick 99");
            assertFalse(match.isViewingTable(steve));
            assertNull(game.launcher.client.f_91080_);
            // The 100th tick, 5 s at 20 ticks a second, brings the table and the screen back
            // exactly on time.
            game.run("tick 1");
            assertTrue(match.isViewingTable(steve));
            assertInstanceOf(ClientBattleScreen.class, game.launcher.client.f_91080_);
        }
    }

    @Test
    void aTableHiddenOnTheOpponentsTurnStaysHidden() {
        try (Game game = new Game(runDir)) {
            // Alex accepts the invite, hides the table during the inviter's turn and waits 100
            // ticks; no timeout brings it back.
            game.run("/cardbattle invite Alex", "as Alex", "/cardbattle accept", "/cardbattle hide", "tick 100");
            assertFalse(game.match("Alex").isViewingTable(game.player("Alex").m_20148_()));
            game.run("/cardbattle open");
            assertTrue(game.match("Alex").isViewingTable(game.player("Alex").m_20148_()));
        }
    }
}
