/*
 * Sets up a villager match, stacks two lava buckets on Steve's chunk and moves him one step.
 * Leaving the lava must take a flat 1.0 health whatever the number of layers, while the move
 * itself costs 1.0 paid from hunger.
 */
package com.mibefen.cardbattle.game.battle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.mibefen.cardbattle.Game;
import com.mibefen.cardbattle.game.map.ChunkSnapshot;
import com.mibefen.cardbattle.game.map.MapPosition;

import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** MatchState.move: leaving a chunk with lava costs the flat world.lava.action_damage (1), not 1 per layer. */
class LavaMoveDamageTest {
    @TempDir
    Path runDir;

    @Test
    void movingOutOfTwoLavaLayersDealsTheFlatLavaDamage() {
        try (Game game = new Game(runDir)) {
            game.run("/cardbattle invitevillager Villager", "tick 100", "/cardbattle give cardbattle:lava_bucket 2",
                    "/cardbattle play cardbattle:lava_bucket", "/cardbattle play cardbattle:lava_bucket");
            MatchState match = game.match("Steve");
            UUID steve = game.player("Steve").m_20148_();
            MapPosition source = match.positionOf(steve);
            // Each played lava bucket adds one layer to the chunk Steve stands on, so the two
            // plays give 2.
            assertEquals(2, match.map().getChunk(source).map(ChunkSnapshot::lavaLayers).orElseThrow());
            double health = match.playerState(steve).health();

            game.run("/cardbattle move 1 0");
            assertEquals("chat: Move cost 1.0; hunger paid 1.0", game.last("Steve"));
            // The move went through, so the lava was left.
            assertNotEquals(source, match.positionOf(steve));
            // Two layers cost 1.0, not 2.0: health drops by exactly the flat lava damage, which is
            // separate from the hunger paid for the move.
            assertEquals(health - 1.0, match.playerState(steve).health());
        }
    }
}
