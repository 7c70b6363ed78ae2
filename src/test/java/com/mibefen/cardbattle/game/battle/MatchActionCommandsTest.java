/*
 * Drives the move, equiparmor, gather, play and playcard commands as Steve through the Game
 * harness, in a fresh villager match under each test's own temporary run directory. Each test
 * reads the chat line a command produced with last, then checks the MatchState the command
 * changed: position, hunger, health, hand and chunk layers. Refusal tests go through assertRefused
 * and then confirm that hunger, hand and chunk are unchanged, so a refused command must leave no
 * side effects. Hunger spent accumulates across the commands of a turn, so the order of commands
 * in a test decides every expected number.
 */
package com.mibefen.cardbattle.game.battle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mibefen.cardbattle.Game;
import com.mibefen.cardbattle.game.map.ChunkSnapshot;
import com.mibefen.cardbattle.game.map.MapPosition;

import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Move, equiparmor, gather, play and playcard typed by Steve in a villager
 * match. Gather and card plays draw from an unseeded Random made in MatchEvents, and the spawns
 * and the map come from one made in the MatchState constructor, so every assertion here holds for
 * any draw.
 */
class MatchActionCommandsTest {
    @TempDir
    Path runDir;

    /**
     * Looks up the map chunk the player currently stands on; orElseThrow fails the test if the map
     * holds no chunk for that position.
     */
    private static ChunkSnapshot chunkOf(MatchState match, UUID player) {
        return match.map().getChunk(match.positionOf(player)).orElseThrow();
    }

    @Test
    void moveStepsOneChunkAndEachMoveCostsMore() {
        try (Game game = Game.withVillagerMatch(runDir)) {
            UUID steve = game.id("Steve");
            MatchState match = game.match("Steve");
            MapPosition from = match.positionOf(steve);
            // Move cost rises by one with each move in the turn: the first costs 1 and the second
            // 2, so hunger goes 20 → 19 → 17, and the two unit steps leave Steve at x+1, z-1 from
            // where he began.
            game.run("/cardbattle move 1 0");
            assertEquals("chat: Move cost 1.0; hunger paid 1.0", game.last("Steve"));
            game.run("/cardbattle move 0 -1");
            assertEquals("chat: Move cost 2.0; hunger paid 2.0", game.last("Steve"));
            assertEquals(new MapPosition(from.x() + 1, from.z() - 1), match.positionOf(steve));
            assertEquals(17.0, match.playerState(steve).hunger());
        }
    }

    @Test
    void moveCostLineCountsWallsOnBothChunksAndReportsOverdraft() {
        try (Game game = Game.withVillagerMatch(runDir)) {
            UUID steve = game.id("Steve");
            MatchState match = game.match("Steve");
            // The wood wall play costs 1 hunger (20 → 19) and adds a wall layer to the start
            // chunk, so every later move here either leaves or enters a walled chunk and pays 1
            // extra: the first move is base 1 plus 1, giving 2.
            game.run("/cardbattle give cardbattle:wood_wall", "/cardbattle play cardbattle:wood_wall",
                    "/cardbattle move 1 0");
            assertEquals("chat: Move cost 2.0; hunger paid 2.0", game.last("Steve"));
            // Stepping back onto the walled chunk also pays the extra: base 2 plus 1 gives 3, and
            // hunger falls 17 → 14.
            game.run("/cardbattle move -1 0");
            assertEquals("chat: Move cost 3.0; hunger paid 3.0", game.last("Steve"));
            // These three moves cost 4, 5 and 6 (base 3, 4, 5 plus the wall), taking hunger 14 →
            // 10 → 5; the last can pay only 5, and the unpaid 1 becomes 0.5 damage, leaving hunger
            // 0 and health 19.5.
            game.run("/cardbattle move 1 0", "/cardbattle move -1 0", "/cardbattle move 1 0");
            assertEquals("chat: Move cost 6.0; hunger paid 5.0; unpaid 1.0 caused 0.5 damage "
                    + "(0.5 to health after absorption)", game.last("Steve"));
            assertEquals(0.0, match.playerState(steve).hunger());
            assertEquals(19.5, match.playerState(steve).health());
        }
    }

    @Test
    void moveRefusesDiagonalsLongStepsOtherTurnsAndOutsiders() {
        try (Game game = Game.withVillagerMatch(runDir)) {
            UUID steve = game.id("Steve");
            MatchState match = game.match("Steve");
            MapPosition from = match.positionOf(steve);
            // The refusals are checked for their effect after the off-turn case: position and
            // hunger must still be the starting ones. After endturn the villager holds the turn,
            // so the same legal step is refused.
            game.assertRefused("/cardbattle move 1 1", "no diagonals");
            game.assertRefused("/cardbattle move 0 2", "must not be more than 1");
            game.run("/cardbattle endturn");
            game.assertRefused("/cardbattle move 1 0", "not your turn");
            assertEquals(from, match.positionOf(steve));
            assertEquals(20.0, match.playerState(steve).hunger());
            // Alex is in no match, so his move fails before any turn or direction check.
            game.run("as Alex", "/cardbattle move 1 0");
            assertEquals("failure: You are not in a card battle.", game.last("Alex"));
        }
    }

    @Test
    void equiparmorWearsTheCardInItsSlot() {
        try (Game game = Game.withVillagerMatch(runDir)) {
            UUID steve = game.id("Steve");
            MatchState match = game.match("Steve");
            // Equipping costs 1 hunger and moves the helmet from the hand into the HEAD slot, so
            // the hand count drops to 0 and hunger to 19.
            game.run("/cardbattle give minecraft:iron_helmet", "/cardbattle equiparmor head minecraft:iron_helmet");
            assertEquals("chat: Wore minecraft:iron_helmet in HEAD. (cost 1.0)", game.last("Steve"));
            assertEquals("minecraft:iron_helmet",
                    match.playerState(steve).equipmentSnapshot().get(MatchEquipmentSlot.HEAD).itemId());
            assertEquals(0, match.handOf(steve).countOf("minecraft:iron_helmet"));
            assertEquals(19.0, match.playerState(steve).hunger());
        }
    }

    @Test
    void equiparmorRefusesUnknownSlotsWrongSlotsNonArmourAndMissingCards() {
        try (Game game = Game.withVillagerMatch(runDir)) {
            UUID steve = game.id("Steve");
            MatchState match = game.match("Steve");
            game.run("/cardbattle give minecraft:iron_helmet", "/cardbattle give minecraft:oak_log");
            // An unknown slot name is checked with an empty message fragment; then the helmet is
            // refused for FEET, the log fits no slot, and a card never given is not in hand.
            game.assertRefused("/cardbattle equiparmor hat minecraft:iron_helmet", "");
            game.assertRefused("/cardbattle equiparmor feet minecraft:iron_helmet", "does not fit slot FEET");
            game.assertRefused("/cardbattle equiparmor head minecraft:oak_log", "No equipment slot");
            game.assertRefused("/cardbattle equiparmor head minecraft:diamond_helmet", "not in your hand");
            // None of the four refusals equipped, consumed or charged anything.
            assertTrue(match.playerState(steve).equipmentSnapshot().isEmpty());
            assertEquals(1, match.handOf(steve).countOf("minecraft:iron_helmet"));
            assertEquals(20.0, match.playerState(steve).hunger());
        }
    }

    @Test
    void gatherSpendsTheChunkAndHandsOverWhatItNames() {
        try (Game game = Game.withVillagerMatch(runDir)) {
            UUID steve = game.id("Steve");
            MatchState match = game.match("Steve");
            // One gather costs 5 hunger (20 → 15) and leaves the chunk with 0 attempts, shown both
            // in the message and on the chunk.
            game.run("/cardbattle gather");
            String told = game.last("Steve");
            assertTrue(told.startsWith("chat: Gather cost 5.0; remaining chunk attempts 0."), told);
            assertEquals(0, chunkOf(match, steve).remainingGatherAttempts());
            assertEquals(15.0, match.playerState(steve).hunger());
            // A desert chunk yields nothing; elsewhere the hand holds exactly the named stacks.
            int named = 0;
            if (told.contains(" You received: ")) {
                // Everything after the 15-character marker " You received: " is a comma-separated
                // list of stacks each ending in " x<count>"; e.g. "minecraft:oak_log x3,
                // minecraft:stick x1" sums to 4, which must equal the hand's card count because
                // the hand held nothing before the gather.
                for (String stack : told.substring(told.indexOf(" You received: ") + 15).split(", ")) {
                    named += Integer.parseInt(stack.substring(stack.lastIndexOf(" x") + 2));
                }
            } else {
                assertTrue(told.endsWith(" No resources were gathered."), told);
            }
            assertEquals(named, match.handOf(steve).cardCount());
        }
    }

    @Test
    void gatherSpendsOneTorchPerMiningDrawWithoutCallingThemDiscards() {
        try (Game game = Game.withVillagerMatch(runDir)) {
            UUID steve = game.id("Steve");
            MatchState match = game.match("Steve");
            // With two torches in hand the gather costs 6.0 rather than 5.0, and both torches are
            // gone afterwards.
            game.run("/cardbattle give minecraft:torch 2", "/cardbattle gather");
            String told = game.last("Steve");
            assertTrue(told.startsWith("chat: Gather cost 6.0;"), told);
            assertEquals(0, match.handOf(steve).countOf("minecraft:torch"));
            // The hand stays below its limit, which is why any discard notice here would be a
            // misreport.
            assertTrue(match.handOf(steve).size() < match.handLimit(steve));
            // Nothing overflowed the hand, so no card group may be reported as discarded.
            assertFalse(told.contains("did not fit the hand"), told);
        }
    }

    @Test
    void gatherRefusesUnreadSpentAndOffTurnChunks() {
        // Built without withVillagerMatch and without ticks, so the terrain snapshot is not read
        // yet and gather is refused; 40 ticks let the snapshot load, and the first gather then
        // spends the chunk.
        try (Game game = new Game(runDir).run("/cardbattle invitevillager Villager")) {
            UUID steve = game.id("Steve");
            MatchState match = game.match("Steve");
            game.assertRefused("/cardbattle gather", "snapshot is not available");
            game.run("tick 40", "/cardbattle gather");
            game.assertRefused("/cardbattle gather", "No gather attempts remain");
            // Hunger and card count after the successful gather are the baseline the off-turn
            // refusal must not change.
            double hunger = match.playerState(steve).hunger();
            int cards = match.handOf(steve).cardCount();
            game.run("/cardbattle endturn");
            game.assertRefused("/cardbattle gather", "not your turn");
            assertEquals(hunger, match.playerState(steve).hunger());
            assertEquals(cards, match.handOf(steve).cardCount());
        }
    }

    @Test
    void playcardAttacksWithTheBowOnceInRange() {
        try (Game game = Game.withVillagerMatch(runDir)) {
            UUID steve = game.id("Steve");
            MatchState match = game.match("Steve");
            MapPosition me = match.positionOf(steve);
            // The villager spawns mirrored through the centre, 4 chunks away; one step closes to 3.
            int dx = -Integer.signum(me.x());
            int dz = dx == 0 ? -Integer.signum(me.z()) : 0;
            game.run("/cardbattle give minecraft:bow", "/cardbattle give minecraft:arrow 2",
                    "/cardbattle move " + dx + " " + dz);
            // weaponCard yields the bow's instance id, which playcard takes in place of an item
            // id.
            UUID bow = match.handOf(steve).weaponCard().orElseThrow().instanceId();
            game.run("/cardbattle playcard " + bow);
            // The shot costs 2 hunger on top of the 1 for the move (20 → 17), uses one of the two
            // arrows and lowers bow durability from 7 to 6; the damage shows on secondPlayer's
            // health.
            assertEquals("chat: Card play cost 2.0. Attacked with minecraft:bow for 1.0 damage.", game.last("Steve"));
            assertTrue(match.secondPlayer().health() < 20.0);
            assertEquals(1, match.handOf(steve).countOf("minecraft:arrow"));
            assertEquals(6, match.handOf(steve).cardDurability(bow));
            assertEquals(17.0, match.playerState(steve).hunger());
        }
    }

    @Test
    void playWearsBuildsEatsAndDiscardsEachByItsKind() {
        try (Game game = Game.withVillagerMatch(runDir)) {
            UUID steve = game.id("Steve");
            MatchState match = game.match("Steve");
            game.run("/cardbattle give minecraft:iron_helmet", "/cardbattle give cardbattle:wood_wall",
                    "/cardbattle give cardbattle:reinforced_wall", "/cardbattle give minecraft:stone 2",
                    "/cardbattle give minecraft:oak_log 3", "/cardbattle give minecraft:cod");
            // Each play is resolved by the card's kind: armour is worn, a wall adds a layer, food
            // is eaten, and a card with no play effect is discarded.
            game.run("/cardbattle play minecraft:iron_helmet");
            assertEquals("chat: Card play cost 1.0. Wore minecraft:iron_helmet in HEAD.", game.last("Steve"));
            assertTrue(match.playerState(steve).equipmentSnapshot().containsKey(MatchEquipmentSlot.HEAD));
            game.run("/cardbattle play cardbattle:wood_wall");
            assertEquals("chat: Card play cost 1.0. Added 1 wall layer(s) to this match chunk.", game.last("Steve"));
            game.run("/cardbattle play cardbattle:reinforced_wall");
            // The reinforced wall takes both stone cards and adds its layer to the wood wall's,
            // giving 2 layers.
            assertEquals("chat: Card play cost 2.0. Played cardbattle:reinforced_wall.", game.last("Steve"));
            assertEquals(2, chunkOf(match, steve).wallLayers());
            assertEquals(0, match.handOf(steve).countOf("minecraft:stone"));

            // Playing by item id discards one log; playing the stack's instance id discards the
            // remaining two at once, each play at cost 2.5.
            game.run("/cardbattle play minecraft:oak_log");
            assertEquals("chat: Card play cost 2.5. Discarded 1x minecraft:oak_log.", game.last("Steve"));
            UUID logs = match.handOf(steve).stackOf("minecraft:oak_log").orElseThrow().instanceId();
            game.run("/cardbattle playcard " + logs);
            assertEquals("chat: Card play cost 2.5. Discarded 2x minecraft:oak_log.", game.last("Steve"));
            assertEquals(0, match.handOf(steve).countOf("minecraft:oak_log"));
            // Costs so far are 1 + 1 + 2 + 2.5 + 2.5 = 9, so hunger is 20 − 9 = 11.
            assertEquals(11.0, match.playerState(steve).hunger());

            game.run("/cardbattle play minecraft:cod");
            // Eating costs nothing and restores 2, taking hunger from 11 to 13.
            assertEquals("chat: Card play cost 0.0. Ate 1x minecraft:cod; hunger +2.0.", game.last("Steve"));
            assertEquals(13.0, match.playerState(steve).hunger());
        }
    }

    @Test
    void bucketsAndTheMedkitWorkOnTheHurtPlayer() {
        try (Game game = Game.withVillagerMatch(runDir)) {
            UUID steve = game.id("Steve");
            MatchState match = game.match("Steve");
            game.run("/cardbattle give cardbattle:medkit", "/cardbattle give cardbattle:iron_bucket",
                    "/cardbattle give minecraft:oak_log");
            // At full health the medkit has nothing to heal, so it is refused.
            game.assertRefused("/cardbattle play cardbattle:medkit", "cannot be played right now");
            // The iron bucket turns into a water or a lava bucket at random.
            game.run("/cardbattle play cardbattle:iron_bucket");
            // Whichever bucket appeared picks the expected message, so the test holds for both
            // random outcomes.
            String bucket = match.handOf(steve).countOf("cardbattle:water_bucket") == 1
                    ? "cardbattle:water_bucket" : "cardbattle:lava_bucket";
            assertEquals("chat: Card play cost 1.0. Iron bucket produced " + bucket + ".", game.last("Steve"));
            assertEquals(0, match.handOf(steve).countOf("cardbattle:iron_bucket"));

            // A given lava bucket is played so that the lava layer exists whatever the iron bucket
            // became.
            game.run("/cardbattle give cardbattle:lava_bucket", "/cardbattle play cardbattle:lava_bucket");
            assertEquals("chat: Card play cost 1.0. Added one lava layer here and returned an empty iron bucket card.",
                    game.last("Steve"));
            assertEquals(1, chunkOf(match, steve).lavaLayers());
            // The log play is checked only through health, which is 19 after it with one lava
            // layer on Steve's chunk.
            game.run("/cardbattle play minecraft:oak_log");
            assertEquals(19.0, match.playerState(steve).health());
            game.run("/cardbattle play cardbattle:medkit");
            assertEquals("chat: Card play cost 2.0. Played cardbattle:medkit.", game.last("Steve"));
            // Lava takes 1, the medkit gives 4, capped at the maximum.
            assertEquals(20.0, match.playerState(steve).health());
            assertEquals(0, match.handOf(steve).countOf("cardbattle:medkit"));
        }
    }

    @Test
    void playRefusesMissingPassiveUnarmedOutOfRangeAndOffTurnCards() {
        try (Game game = Game.withVillagerMatch(runDir)) {
            UUID steve = game.id("Steve");
            MatchState match = game.match("Steve");
            game.run("/cardbattle give cardbattle:boat", "/cardbattle give minecraft:bow",
                    "/cardbattle give cardbattle:reinforced_wall");
            UUID bow = match.handOf(steve).weaponCard().orElseThrow().instanceId();
            // Refusals in order: an item not held, a malformed and an unknown instance id, a
            // passive card, a wall without its stone, a bow without arrows, and a bow with an
            // arrow while the villager is still 4 chunks away.
            game.assertRefused("/cardbattle play minecraft:diamond", "not in your hand");
            game.assertRefused("/cardbattle playcard not-an-id", "Invalid UUID");
            game.assertRefused("/cardbattle playcard " + UUID.randomUUID(), "not in your hand");
            game.assertRefused("/cardbattle play cardbattle:boat", "cannot be played");
            game.assertRefused("/cardbattle play cardbattle:reinforced_wall", "You need more");
            game.assertRefused("/cardbattle play minecraft:bow", "needs an arrow");
            game.run("/cardbattle give minecraft:arrow");
            game.assertRefused("/cardbattle playcard " + bow, "outside weapon range");
            // None of the refusals charged hunger, hurt the villager, spent the arrow, wore the
            // bow or used the wall.
            assertEquals(20.0, match.playerState(steve).hunger());
            assertEquals(20.0, match.secondPlayer().health());
            assertEquals(1, match.handOf(steve).countOf("minecraft:arrow"));
            assertEquals(7, match.handOf(steve).cardDurability(bow));
            assertEquals(1, match.handOf(steve).countOf("cardbattle:reinforced_wall"));

            // After endturn, cards are refused as off turn before any other check shown above.
            game.run("/cardbattle endturn");
            game.assertRefused("/cardbattle play cardbattle:reinforced_wall", "not your turn");
            game.assertRefused("/cardbattle playcard " + bow, "not your turn");
        }
    }
}
