/*
 * Checks that a single gather uses up every attempt on the player's chunk at once. The test reads
 * the result in the chat line, in the chunk snapshot on the match map and in the player's hunger.
 * A second gather on the same chunk must fail and cost nothing.
 */
package com.mibefen.cardbattle.game.gather;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mibefen.cardbattle.Game;
import com.mibefen.cardbattle.game.battle.MatchState;
import com.mibefen.cardbattle.game.map.ChunkSnapshot;

import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** GatheringResolver.plan: one gather spends every attempt the chunk has (5 draws in all). */
class ChunkGatherAttemptsTest {
    @TempDir
    Path runDir;

    @Test
    void oneGatherDrawsAllFiveAttemptsAndLeavesTheChunkSpent() {
        try (Game game = new Game(runDir)) {
            game.run("/cardbattle invitevillager Villager", "tick 100", "/cardbattle gather");
            // Five attempts cost 5.0 in all, and the reply reports that 0 attempts remain on the
            // chunk.
            assertTrue(game.last("Steve").startsWith("chat: Gather cost 5.0; remaining chunk attempts 0."), game.last("Steve"));
            MatchState match = game.match("Steve");
            UUID steve = game.player("Steve").m_20148_();
            assertEquals(0, match.map().getChunk(match.positionOf(steve)).map(ChunkSnapshot::remainingGatherAttempts).orElseThrow());
            // The 5.0 paid for the gather leaves the player with 15 hunger.
            assertEquals(15.0, match.playerState(steve).hunger());

            game.run("/cardbattle gather");
            assertEquals("failure: No gather attempts remain here", game.last("Steve"));
            // The refused gather leaves hunger at 15, so a failed gather costs nothing.
            assertEquals(15.0, match.playerState(steve).hunger());
        }
    }
}
