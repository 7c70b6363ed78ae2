/*
 * Drives the crafting grid and furnace of Steve's villager match through typed /cardbattle
 * commands, then checks the match state and the chat replies. Each test opens
 * Game.withVillagerMatch in a fresh temp directory and gives cards. It then moves them between the
 * hand and the nine grid slots or the two furnace slots, and crafts, previews, ignites or ends the
 * turn. State is read back through MatchState getters keyed by Steve's id. Refusals go through
 * Game.assertRefused with a fragment of the expected message.
 */
package com.mibefen.cardbattle.game.battle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mibefen.cardbattle.Game;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Crafting grid, craft, preview and furnace commands typed by Steve in a villager match. */
class CraftingCommandsTest {
    @TempDir
    Path runDir;

    /**
     * Fails if any line told to Steve so far starts with "failure:", so it covers every command
     * run since the game started, and it prints all those lines as the message.
     */
    private static void assertNoFailure(Game game) {
        assertTrue(game.told("Steve").stream().noneMatch(line -> line.startsWith("failure:")),
                () -> String.join("\n", game.told("Steve")));
    }

    @Test
    void craftslotFillsHalvesClearsAndTakesSingleCardsOrWholeStacks() {
        try (Game game = Game.withVillagerMatch(runDir)) {
            UUID steve = game.id("Steve");
            MatchState match = game.match("Steve");
            // Naming an item id moves the whole stack of that material from the hand into the
            // slot.
            game.run("/cardbattle give minecraft:oak_log 5", "/cardbattle craftslot 0 minecraft:oak_log");
            assertEquals("minecraft:oak_log", match.craftingGrid(steve).get(0));
            assertEquals(5, match.craftingGridCounts(steve).get(0));
            assertEquals(0, match.handOf(steve).materialCount("minecraft:oak_log"));

            // Halving 5 leaves 3 in the slot and returns 2, so the odd card stays in the grid.
            game.run("/cardbattle craftslot 0 half");
            assertEquals(3, match.craftingGridCounts(steve).get(0));
            assertEquals(2, match.handOf(steve).materialCount("minecraft:oak_log"));

            // Clearing gives every card back and leaves the slot null rather than at a count of
            // zero.
            game.run("/cardbattle craftslot 0 clear");
            assertNull(match.craftingGrid(steve).get(0));
            assertEquals(5, match.handOf(steve).materialCount("minecraft:oak_log"));

            // After the clear, the hand holds only the oak log stack, so entry 0 is its instance
            // id.
            UUID logs = match.handOf(steve).snapshot().get(0).instanceId();
            // The one mode moves a single card of the stack named by its instance id: slot 4 gets
            // 1 and the hand keeps 4.
            game.run("/cardbattle craftslot 4 one " + logs);
            assertEquals(1, match.craftingGridCounts(steve).get(4));
            assertEquals(4, match.handOf(steve).materialCount("minecraft:oak_log"));

            // The take mode moves the rest of the same stack onto slot 4, so 1 + 4 = 5, and the
            // hand is empty.
            game.run("/cardbattle craftslot 4 take " + logs);
            assertEquals(5, match.craftingGridCounts(steve).get(4));
            assertTrue(match.handOf(steve).snapshot().isEmpty());
            assertNoFailure(game);
        }
    }

    @Test
    void smeltslotLoadsInputAndFuelAndGivesHalfOrAllBack() {
        try (Game game = Game.withVillagerMatch(runDir)) {
            UUID steve = game.id("Steve");
            MatchState match = game.match("Steve");
            // Slot 0 is the furnace input and slot 1 the fuel, and with both filled the phase is
            // LOADED.
            game.run("/cardbattle give minecraft:raw_iron 5", "/cardbattle give minecraft:coal 2",
                    "/cardbattle smeltslot 0 minecraft:raw_iron", "/cardbattle smeltslot 1 minecraft:coal");
            assertEquals("minecraft:raw_iron", match.furnaceInputItemId(steve));
            assertEquals(5, match.furnaceInputCount(steve));
            assertEquals("minecraft:coal", match.furnaceFuelItemId(steve));
            assertEquals(2, match.furnaceFuelCount(steve));
            assertEquals(MatchState.FurnacePhase.LOADED, match.furnacePhase(steve));

            // As in the grid, half keeps 3 of the 5 raw iron in the input. Clearing the fuel
            // returns both coal and leaves an empty id rather than null.
            game.run("/cardbattle smeltslot 0 half", "/cardbattle smeltslot 1 clear");
            assertEquals(3, match.furnaceInputCount(steve));
            assertEquals(2, match.handOf(steve).materialCount("minecraft:raw_iron"));
            assertEquals("", match.furnaceFuelItemId(steve));
            assertEquals(2, match.handOf(steve).materialCount("minecraft:coal"));
            assertNoFailure(game);
        }
    }

    @Test
    void craftgridCraftsOnceAndCraftgridAllUsesUpTheGrid() {
        try (Game game = Game.withVillagerMatch(runDir)) {
            UUID steve = game.id("Steve");
            MatchState match = game.match("Steve");
            // One craftgrid turns one oak log into four planks, leaving 2 of the 3 logs in slot 0.
            game.run("/cardbattle give minecraft:oak_log 3", "/cardbattle craftslot 0 minecraft:oak_log",
                    "/cardbattle craftgrid");
            assertEquals("chat: Crafted minecraft:oak_planks x4.", game.last("Steve"));
            assertEquals(2, match.craftingGridCounts(steve).get(0));
            assertEquals(4, match.handOf(steve).materialCount("minecraft:oak_planks"));

            // The all mode repeats the recipe until the slot is used up: 2 more batches of 4
            // planks give 4 + 8 = 12.
            game.run("/cardbattle craftgrid all");
            assertEquals("chat: Crafted 2 batch(es).", game.last("Steve"));
            assertNull(match.craftingGrid(steve).get(0));
            assertEquals(12, match.handOf(steve).materialCount("minecraft:oak_planks"));
        }
    }

    @Test
    void craftpreviewNamesTheOutputWithoutCrafting() {
        try (Game game = Game.withVillagerMatch(runDir)) {
            UUID steve = game.id("Steve");
            MatchState match = game.match("Steve");
            // An empty grid is answered in chat, not refused.
            game.run("/cardbattle craftpreview");
            assertEquals("chat: The crafting grid matches no recipe.", game.last("Steve"));

            game.run("/cardbattle give minecraft:oak_log 2", "/cardbattle craftslot 0 minecraft:oak_log",
                    "/cardbattle craftpreview");
            // The preview neither takes the 2 logs nor adds planks.
            assertEquals("chat: The grid would craft minecraft:oak_planks x4.", game.last("Steve"));
            assertEquals(2, match.craftingGridCounts(steve).get(0));
            assertEquals(0, match.handOf(steve).materialCount("minecraft:oak_planks"));
        }
    }

    @Test
    void igniteSmeltsDuringTheTurnAndTakeproductCollectsAfterIt() {
        try (Game game = Game.withVillagerMatch(runDir)) {
            UUID steve = game.id("Steve");
            MatchState match = game.match("Steve");
            // A furnace card must be in play before ignite is accepted; the refusal test below
            // shows the message otherwise.
            game.run("/cardbattle give cardbattle:furnace", "/cardbattle play cardbattle:furnace",
                    "/cardbattle give minecraft:raw_iron 4", "/cardbattle give minecraft:coal",
                    "/cardbattle smeltslot 0 minecraft:raw_iron", "/cardbattle smeltslot 1 minecraft:coal",
                    "/cardbattle ignite");
            // With one coal, 3 of the 4 raw iron are smelted, and the product appears only after
            // the turn ends.
            assertEquals("chat: Furnace lit: smelting minecraft:raw_iron x3 with minecraft:coal. "
                    + "The product is ready once your turn ends.", game.last("Steve"));
            assertEquals(MatchState.FurnacePhase.SMELTING, match.furnacePhase(steve));

            // Five ticks after Steve ends his turn, the villager has played and Steve is the
            // active player again.
            game.run("/cardbattle endturn", "tick 5");
            assertEquals(steve, match.activePlayerId());
            assertEquals(MatchState.FurnacePhase.READY, match.furnacePhase(steve));
            // At turn end the 3 smelted iron and the coal leave the slots, which leaves 1 input
            // and 0 fuel.
            assertEquals(1, match.furnaceInputCount(steve));
            assertEquals(0, match.furnaceFuelCount(steve));

            // Taking the product moves the 3 ingots to the hand and returns the furnace to LOADED,
            // with the leftover raw iron still in the input.
            game.run("/cardbattle takeproduct");
            assertEquals("chat: Took 3 card(s) from the furnace.", game.last("Steve"));
            assertEquals(3, match.handOf(steve).materialCount("minecraft:iron_ingot"));
            assertEquals(MatchState.FurnacePhase.LOADED, match.furnacePhase(steve));
        }
    }

    @Test
    void gridAndFurnaceSlotRefusals() {
        try (Game game = Game.withVillagerMatch(runDir)) {
            UUID steve = game.id("Steve");
            MatchState match = game.match("Steve");
            game.run("/cardbattle give minecraft:oak_log 1", "/cardbattle give cardbattle:medkit");
            // The medkit is the second hand entry, after the oak log.
            UUID medkit = match.handOf(steve).snapshot().get(1).instanceId();
            // Each of these is refused before anything moves: a grid slot outside 0 to 8, an item
            // not held, a malformed or unknown UUID, or a card that is not a material.
            game.assertRefused("/cardbattle craftslot 9 clear", "must not be more than 8");
            game.assertRefused("/cardbattle craftslot 0 minecraft:stone", "in your hand");
            game.assertRefused("/cardbattle craftslot 0 one not-an-id", "Invalid UUID");
            game.assertRefused("/cardbattle craftslot 0 take " + UUID.randomUUID(), "not in your hand");
            game.assertRefused("/cardbattle craftslot 0 one " + medkit, "cannot be used as a crafting material");
            game.run("/cardbattle craftslot 0 minecraft:oak_log");
            // A single card cannot be halved.
            game.assertRefused("/cardbattle craftslot 0 half", "nothing to split");
            // Furnace slots run 0 to 1.
            game.assertRefused("/cardbattle smeltslot 2 clear", "must not be more than 1");
            game.assertRefused("/cardbattle smeltslot 0 minecraft:raw_iron", "in your hand");
            // The refusals left the one log in slot 0 and the empty furnace untouched.
            assertEquals(1, match.craftingGridCounts(steve).get(0));
            assertEquals(MatchState.FurnacePhase.EMPTY, match.furnacePhase(steve));

            // Off turn the grid can be emptied but not filled, crafted or previewed.
            game.run("/cardbattle give minecraft:oak_log 1", "/cardbattle endturn");
            game.assertRefused("/cardbattle craftslot 1 minecraft:oak_log", "not your turn");
            game.assertRefused("/cardbattle craftgrid", "not your turn");
            game.assertRefused("/cardbattle craftgrid all", "not your turn");
            game.run("/cardbattle craftslot 0 clear");
            assertNull(match.craftingGrid(steve).get(0));
            // Clearing off turn returns the slot's log to the hand, which already holds the second
            // log given before endturn, so the hand has 2.
            assertEquals(2, match.handOf(steve).materialCount("minecraft:oak_log"));
        }
    }

    @Test
    void gridsWithoutARecipeAreRefusedAndCardRecipesAreKnown() {
        try (Game game = Game.withVillagerMatch(runDir)) {
            UUID steve = game.id("Steve");
            MatchState match = game.match("Steve");
            // An empty grid gives a different refusal for a single craft than for craft all.
            game.assertRefused("/cardbattle craftgrid", "No card-game recipe");
            game.assertRefused("/cardbattle craftgrid all", "Nothing to craft");
            game.run("/cardbattle give minecraft:oak_log", "/cardbattle give minecraft:iron_ingot",
                    "/cardbattle craftslot 0 minecraft:oak_log", "/cardbattle craftslot 1 minecraft:iron_ingot");
            game.assertRefused("/cardbattle craftgrid", "No card-game recipe");
            // A refused craft leaves both single cards in their slots.
            assertEquals(List.of(1, 1), match.craftingGridCounts(steve).subList(0, 2));

            // One planks slot makes the wooden wall card; planks beside two stone slots the reinforced wall.
            game.run("/cardbattle craftslot 1 clear", "/cardbattle craftgrid",
                    "/cardbattle craftslot 0 minecraft:oak_planks", "/cardbattle craftgrid");
            assertEquals("chat: Crafted cardbattle:wood_wall x1.", game.last("Steve"));
            // Halving the 2 stone in slot 1 keeps 1 and returns 1, which craftslot 2 then places.
            // That leaves one stone in each slot beside the planks.
            game.run("/cardbattle give minecraft:stone 2", "/cardbattle craftslot 1 minecraft:stone",
                    "/cardbattle craftslot 1 half", "/cardbattle craftslot 2 minecraft:stone", "/cardbattle craftgrid");
            assertEquals("chat: Crafted cardbattle:reinforced_wall x1.", game.last("Steve"));
            assertEquals(1, match.handOf(steve).countOf("cardbattle:reinforced_wall"));
            assertEquals(1, match.handOf(steve).countOf("cardbattle:wood_wall"));
        }
    }

    @Test
    void furnaceRefusalsBeforeAndWhileSmelting() {
        try (Game game = Game.withVillagerMatch(runDir)) {
            UUID steve = game.id("Steve");
            MatchState match = game.match("Steve");
            // Oak log goes into the input first, so the later checks meet an input that cannot be
            // smelted.
            game.run("/cardbattle give minecraft:oak_log 2", "/cardbattle give minecraft:raw_iron 2",
                    "/cardbattle give minecraft:coal 2", "/cardbattle smeltslot 0 minecraft:oak_log");
            // Each refusal is reported one at a time as it is met. A missing furnace card is
            // reported before missing fuel, and missing fuel before an unsmeltable input.
            game.assertRefused("/cardbattle ignite", "Craft and play a furnace card");
            game.run("/cardbattle give cardbattle:furnace", "/cardbattle play cardbattle:furnace");
            game.assertRefused("/cardbattle ignite", "needs fuel");
            game.run("/cardbattle smeltslot 1 minecraft:coal");
            game.assertRefused("/cardbattle ignite", "cannot be smelted");
            game.run("/cardbattle smeltslot 0 clear");
            game.assertRefused("/cardbattle ignite", "Put something to smelt");
            game.assertRefused("/cardbattle takeproduct", "no product");

            game.run("/cardbattle smeltslot 0 minecraft:raw_iron", "/cardbattle ignite");
            // While SMELTING, the furnace cannot be relit, and neither slot can be emptied, halved
            // or added to.
            game.assertRefused("/cardbattle ignite", "already been lit this turn");
            game.assertRefused("/cardbattle smeltslot 0 clear", "cannot be taken back");
            game.assertRefused("/cardbattle smeltslot 1 half", "cannot be taken back");
            game.assertRefused("/cardbattle smeltslot 0 minecraft:oak_log", "nothing can be added");
            game.assertRefused("/cardbattle takeproduct", "Still smelting");
            // Nothing is consumed yet, so both stacks stay at 2 until the turn ends.
            assertEquals(2, match.furnaceInputCount(steve));
            assertEquals(2, match.furnaceFuelCount(steve));

            game.run("/cardbattle endturn");
            // Off turn, the product cannot be taken and the slots cannot be filled.
            game.assertRefused("/cardbattle takeproduct", "only take the furnace product on your turn");
            game.assertRefused("/cardbattle smeltslot 0 minecraft:oak_log", "not your turn");

            // Back on turn, a different product waiting in the slot blocks the next ignition.
            game.run("tick 5", "/cardbattle give minecraft:cobblestone", "/cardbattle smeltslot 0 minecraft:cobblestone");
            game.assertRefused("/cardbattle ignite", "different product is waiting");
            assertEquals(MatchState.FurnacePhase.READY, match.furnacePhase(steve));
            assertEquals(0, match.handOf(steve).materialCount("minecraft:iron_ingot"));
        }
    }
}
