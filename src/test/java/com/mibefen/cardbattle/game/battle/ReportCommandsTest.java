/*
 * Checks the text of the hand, status and cards reports from a running villager match. One test
 * fills the hand with give, then reads each report's reply in turn. The final card count shows
 * that the reports leave the hand as they found it.
 */
package com.mibefen.cardbattle.game.battle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mibefen.cardbattle.Game;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /cardbattle hand, status and cards report the match as text. */
class ReportCommandsTest {
    @TempDir
    Path runDir;

    @Test
    void handStatusAndCardsReportTheMatch() {
        try (Game game = new Game(runDir)) {
            game.run("/cardbattle invitevillager Villager", "/cardbattle give minecraft:iron_ingot 3",
                    "/cardbattle give cardbattle:medkit", "/cardbattle hand");
            // Each card kind takes one slot, so three ingots and one medkit fill 2 slots, and each
            // line names the card's category.
            assertEquals("reply: Hand 2/15 slots, 0 discarded card(s):\n"
                    + " - minecraft:iron_ingot x3 [RESOURCE]\n"
                    + " - cardbattle:medkit x1 [UTILITY_ACTIVE]", game.last("Steve"));

            game.run("/cardbattle status");
            // Slots and cards are counted apart: 2 slots hold 3 + 1 = 4 cards.
            assertEquals("reply: Turn 1, active: You. Hand: 2/15 slots, 4 card(s).", game.last("Steve"));
            game.run("/cardbattle endturn", "/cardbattle status");
            // After endturn the turn number rises to 2 and the opponent becomes active.
            assertEquals("reply: Turn 2, active: Opponent. Hand: 2/15 slots, 4 card(s).", game.last("Steve"));

            game.run("/cardbattle cards");
            String cards = game.last("Steve");
            assertTrue(cards.startsWith("reply: Special cards: cardbattle:boat, cardbattle:chest, "), cards);
            // The list starts with boat and chest, contains medkit and ends with wood_wall, which
            // suggests alphabetical order.
            assertTrue(cards.contains("cardbattle:medkit") && cards.endsWith("cardbattle:wood_wall"), cards);
            assertEquals(4, game.match("Steve").handOf(game.player("Steve").m_20148_()).cardCount());
        }
    }
}
