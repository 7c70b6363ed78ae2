/*
 * Drives Steve's battle screen and end screen through the launcher's text lines (click, drag,
 * release, scroll, key, tick), with positions worked out from BattleLayout and HandLayout just as
 * the screen places its regions. Each test starts a villager match, acts through the screen, then
 * checks the server-side MatchState, the screen's private fields read by reflection, and the last
 * line Steve was told. The helpers at the end turn rectangles, map cells, hand cards and panel
 * slots into "x y" strings.
 */
package com.mibefen.cardbattle.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mibefen.cardbattle.Game;
import com.mibefen.cardbattle.game.battle.MatchState;
import com.mibefen.cardbattle.game.map.MapPosition;
import com.mibefen.cardbattle.network.BattleNetwork;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Steve's battle screen and end screen (the biome colour override is in BiomeColourOverrideTest),
 * played through the launcher's client lines at the places BattleLayout gives them (a click is
 * released just before the next line). What a screen holds is read from its fields.
 */
class ClientScreensTest {
    /**
     * JUnit gives each test its own folder, so config and world from one test never carry over
     * into the next.
     */
    @TempDir
    Path runDir;

    /**
     * The invitation opens the battle screen at once, so its first view is still loading terrain.
     */
    @Test
    void battleScreenLoadsThenShowsTheBoard() throws Exception {
        try (Game game = new Game(runDir)) {
            game.run("/cardbattle invitevillager Villager");
            ClientBattleScreen screen = assertInstanceOf(ClientBattleScreen.class, game.launcher.client.f_91080_);
            BattleNetwork.BattleViewPacket loading = held(screen, "view");
            assertTrue(loading.terrainChunksRead() < loading.terrainChunksTotal());
            // The loading screen takes no input: End turn is not pressed.
            game.run("click " + at(layout(game).endTurnButton()), "tick 40", "/cardbattle give minecraft:beef 2",
                    "screenshot " + runDir.resolve("board.png"));
            // Steve still holding the turn shows that the End turn click on the loading screen did
            // nothing.
            assertEquals(game.id("Steve"), game.match("Steve").activePlayerId());
            // The same screen object goes from loading to the board; no new screen is opened.
            assertSame(screen, game.launcher.client.f_91080_);
            assertTrue(Files.size(runDir.resolve("board.png")) > 0);

            BattleNetwork.BattleViewPacket board = held(screen, "view");
            assertEquals(board.terrainChunksTotal(), board.terrainChunksRead());
            // 81 chunks is a 9 x 9 square, and index 40 (row 4, column 4) is its middle.
            assertEquals(81, board.chunks().size());
            assertFalse(board.chunks().get(40).biomeId().isEmpty(), "Steve's own chunk has its biome");
            // Each hand entry is shown as icon item and count, so the two beef given form one card
            // of 2.
            assertEquals(List.of("minecraft:beef x2"),
                    board.hand().stream().map(card -> card.iconItemId() + " x" + card.count()).toList());
            assertEquals(20.0, board.health());
            assertEquals(20.0, board.hunger());
            assertEquals(20.0, board.opponentHealth());
            assertTrue(board.opponentIsVillager());
            assertFalse(board.opponentEquipment().isEmpty(), "the villager's armour");
            assertTrue(board.activeTurn());
        }
    }

    @Test
    void buttonsMapCellsHandDragsScrollAndEscape() throws Exception {
        try (Game game = new Game(runDir)) {
            game.run("/cardbattle invitevillager Villager", "tick 40", "/cardbattle give minecraft:beef",
                    "/cardbattle give cardbattle:ladder");
            MatchState match = game.match("Steve");
            MapPosition from = match.positionOf(game.id("Steve"));
            // Steps toward x 0: -1 from any x above 0, otherwise +1.
            int dx = from.x() > 0 ? -1 : 1;
            // A diagonal cell is never selected; the first click on a neighbour selects it, the
            // second moves.
            game.run("click " + cell(game, 1, 1), "click " + cell(game, 1, 1), "click " + cell(game, dx, 0));
            // After two diagonal clicks and one neighbour click Steve has not moved, because the
            // neighbour click only selected it.
            assertEquals(from, match.positionOf(game.id("Steve")));
            game.run("click " + cell(game, dx, 0));
            // The second click on the selected neighbour moves Steve one chunk along x.
            assertEquals(new MapPosition(from.x() + dx, from.z()), match.positionOf(game.id("Steve")));
            assertTrue(game.last("Steve").startsWith("chat: Move cost"));

            // Beef dragged above the hand is eaten; the passive ladder is refused by the screen.
            game.run(drag(card(game, 0, 2), "640 300"));
            // Beef is the first of the two cards, so dragging card 0 of 2 above the hand eats it.
            assertEquals(0, match.handOf(game.id("Steve")).countOf("minecraft:beef"));
            assertTrue(game.last("Steve").contains("Ate 1x minecraft:beef"));
            // With the beef gone, the ladder is the only card (0 of 1).
            game.run(drag(card(game, 0, 1), "640 300"));
            assertEquals(1, match.handOf(game.id("Steve")).countOf("cardbattle:ladder"));
            // Steve's last line is still the beef message, so nothing new reached him for the
            // ladder.
            assertTrue(game.last("Steve").contains("Ate 1x minecraft:beef"));

            // Eight cards overflow the hand; six notches slide it one card along, so the press at
            // x 400 that would take the third card takes the fourth.
            for (String id : List.of("oak_log", "coal", "raw_iron", "beef", "arrow", "iron_ingot", "torch")) {
                game.run("/cardbattle give minecraft:" + id);
            }
            // Taken before scrolling; the regions come from the screen size only, so scrolling
            // does not change them.
            BattleLayout.Regions layout = layout(game);
            // Six notches down over the hand band at y 600.
            game.run("scroll 640 600 -6");
            game.run(drag("400 600", "400 300"));
            // Coal (third card) untouched and raw iron (fourth) gone show the press landed one
            // card further along.
            assertEquals(1, match.handOf(game.id("Steve")).countOf("minecraft:coal"));
            assertEquals(0, match.handOf(game.id("Steve")).countOf("minecraft:raw_iron"));
            game.run("click " + at(layout(game).gatherButton()));
            assertTrue(game.last("Steve").startsWith("chat: Gather cost"));

            // With more entries than rows, the wheel over the feed scrolls it.
            game.run("/cardbattle play minecraft:arrow", "/cardbattle play minecraft:torch",
                    "/cardbattle play minecraft:iron_ingot");
            // The three plays add feed entries until they outnumber the rows the feed region can
            // show.
            assertTrue(match.actionFeed(game.id("Steve")).size() > BattleLayout.actionFeedRowCapacity(layout.actionFeed()));
            ClientBattleScreen screen = (ClientBattleScreen) game.launcher.client.f_91080_;
            // One notch up over the middle of the feed moves feedScroll from 0 to 1.
            game.run("scroll " + at(layout.actionFeed()) + " 1");
            assertEquals(1, (int) held(screen, "feedScroll"));

            // Escape closes the open panel first, then the screen, which hides the table.
            game.run("click " + at(layout.craftButton()), "key escape");
            // The first escape only closes the crafting panel; the screen stays and the table is
            // still viewed.
            assertSame(screen, game.launcher.client.f_91080_);
            assertEquals(PanelGestures.Panel.NONE, held(screen, "openPanel"));
            assertTrue(match.isViewingTable(game.id("Steve")));
            game.run("key escape");
            // The second escape closes the screen, and the match stops counting Steve as viewing
            // the table.
            assertNull(game.launcher.client.f_91080_);
            assertFalse(match.isViewingTable(game.id("Steve")));
            // Closing the screen leaves the hand as it was; the refused ladder is still there.
            assertEquals(1, match.handOf(game.id("Steve")).countOf("cardbattle:ladder"));
        }
    }

    /**
     * Tests the crafting panel round trip: client gestures change the server's grid, and the next
     * view packet carries the grid back.
     */
    @Test
    void craftingPanelGesturesReachTheServerAndComeBack() throws Exception {
        try (Game game = new Game(runDir)) {
            game.run("/cardbattle invitevillager Villager", "tick 40", "/cardbattle give cardbattle:medkit",
                    "/cardbattle give minecraft:oak_log 8");
            game.run("click " + at(layout(game).craftButton()));
            // Slot centres are worked out with the panel open, since the panel's place is derived
            // from the craft and smelt buttons.
            List<String> grid = slots(game);
            UUID steve = game.id("Steve");
            MatchState match = game.match("Steve");
            // The medkit, made of no material, cannot go onto the grid; the logs are picked up, then
            // spread over two squares by a drag.
            game.run("click " + card(game, 0, 2), "click " + card(game, 1, 2),
                    "click " + grid.get(0), "drag " + grid.get(1), "release " + grid.get(1));
            // The eight logs held by the pointer are split evenly over the two squares the drag
            // crossed: 4 and 4.
            assertEquals(List.of(4, 4, 0, 0, 0, 0, 0, 0, 0), match.craftingGridCounts(steve));
            // The medkit click moved nothing, so it is still in the hand.
            assertEquals(1, match.handOf(steve).countOf("cardbattle:medkit"));
            // Shift-click quick-moves square 1 back to the hand; picking those four up and
            // clicking the hand band returns them.
            game.run("click " + grid.get(1) + " shift", "click " + card(game, 1, 2), "click 100 640", "tick");
            assertEquals(List.of(4, 0, 0, 0, 0, 0, 0, 0, 0), match.craftingGridCounts(steve));
            // After the logs are put back in the hand, the pointer holds nothing.
            assertTrue(match.craftingPointer(steve).empty());
            assertEquals(4, match.handOf(steve).countOf("minecraft:oak_log"));
            ClientBattleScreen screen = (ClientBattleScreen) game.launcher.client.f_91080_;
            BattleNetwork.BattleViewPacket view = held(screen, "view");
            // The view the screen holds matches the server's grid, so the change made the round
            // trip.
            assertEquals(match.craftingGridCounts(steve), view.craftingGridCounts());

            String result = at(BattleLayout.craftingResultSlot(panel(game), layout(game).panelScale()));
            // A single click crafts once: one log gives 4 planks.
            game.run("click " + result, "tick");
            assertEquals(4, match.handOf(steve).countOf("minecraft:oak_planks"));
            game.run("click " + result + " shift", "tick");
            // Shift crafts with all that is left: the other 3 logs give 12 more, 4 + 12 = 16, and
            // the grid is empty.
            assertEquals(16, match.handOf(steve).countOf("minecraft:oak_planks"));
            assertEquals(List.of(0, 0, 0, 0, 0, 0, 0, 0, 0), match.craftingGridCounts(steve));
            // With the grid empty there is no recipe preview, shown as an empty item id.
            assertEquals("", ((BattleNetwork.BattleViewPacket) held(screen, "view")).craftPreviewItemId());
        }
    }

    /**
     * Tests the furnace panel: the furnace card is played first, then input, fuel and flame go
     * through the panel, and the product can be taken only in Steve's next turn.
     */
    @Test
    void furnacePanelLoadsIgnitesAndGivesTheProductNextTurn() throws Exception {
        try (Game game = new Game(runDir)) {
            game.run("/cardbattle invitevillager Villager", "tick 40", "/cardbattle give cardbattle:furnace");
            // Dragging the only card, the furnace, above the hand plays it, so the smelt panel has
            // a furnace to use.
            game.run(drag(card(game, 0, 1), "640 300"));
            game.run("/cardbattle give minecraft:raw_iron 4", "click " + at(layout(game).smeltButton()));
            BattleLayout.Rect panel = panel(game);
            int scale = layout(game).panelScale();
            // Slot centres come from the same panel rectangle and scale the screen uses.
            String input = at(BattleLayout.smeltingInputSlot(panel, scale));
            String fuel = at(BattleLayout.smeltingFuelSlot(panel, scale));
            String output = at(BattleLayout.smeltingOutputSlot(panel, scale));
            UUID steve = game.id("Steve");
            MatchState match = game.match("Steve");

            // Input dropped, half of it taken back with shift, the rest dragged to the hand (clear).
            game.run(drag(card(game, 0, 1), input));
            // Shift-clicking the input takes half of it back: 4 becomes 2 in the furnace and 2 in
            // the hand.
            game.run("click " + input + " shift", "tick");
            assertEquals(2, match.furnaceInputCount(steve));
            assertEquals(2, match.handOf(steve).countOf("minecraft:raw_iron"));
            // Dragging the input to the hand band at y 600 clears it, giving all 4 back.
            game.run(drag(input, "640 600"));
            assertEquals(0, match.furnaceInputCount(steve));
            assertEquals(4, match.handOf(steve).countOf("minecraft:raw_iron"));

            game.run(drag(card(game, 0, 1), input));
            game.run("/cardbattle give minecraft:coal 2");
            // With the raw iron in the furnace, coal is the only card left, so it is card 0 of 1.
            game.run(drag(card(game, 0, 1), fuel));
            game.run("click " + at(BattleLayout.smeltingFlameArea(panel, scale)), "tick");
            assertTrue(game.last("Steve").startsWith("chat: Furnace lit"), game.last("Steve"));
            assertEquals(MatchState.FurnacePhase.SMELTING, match.furnacePhase(steve));
            // Taking the output while smelting is refused, and the refusal is Steve's last line.
            game.run("click " + output, "tick");
            assertTrue(game.last("Steve").startsWith("failure: Still smelting"));

            // Ending the turn and ticking 100 lets the villager's turn pass; back in Steve's turn
            // the output gives iron ingots.
            game.run("click " + at(layout(game).endTurnButton()), "tick 100", "click " + output, "tick");
            // At least one ingot is required rather than an exact count; the full log is printed
            // on failure.
            assertTrue(match.handOf(steve).countOf("minecraft:iron_ingot") > 0, game.told("Steve").toString());
            assertTrue(game.last("Steve").startsWith("chat: Took"));
        }
    }

    @Test
    void compassFollowsTheOpponentsBearing() throws Exception {
        try (Game game = new Game(runDir)) {
            game.run("/cardbattle invitevillager Villager", "tick 40");
            // Twenty ticks are enough for the villager to act and hand the turn back.
            game.run("click " + at(layout(game).endTurnButton()), "tick 20");
            // End turn handed the turn to the villager, which moved and handed it back.
            ClientBattleScreen screen = (ClientBattleScreen) game.launcher.client.f_91080_;
            // Steve's turn 1, the villager's turn 2, Steve again in turn 3.
            assertEquals(3, ((BattleNetwork.BattleViewPacket) held(screen, "view")).turnNumber());
            MatchState match = game.match("Steve");
            MapPosition own = match.positionOf(game.id("Steve"));
            MapPosition villager = match.opponentPositionOf(game.id("Steve"));
            // The expected bearing depends on visibility, so it is read from the map rather than
            // fixed.
            boolean visible = match.map().isVisible(own, villager);
            int dx = villager.x() - own.x();
            int dz = villager.z() - own.z();
            // A visible villager gives the exact offset; a hidden one gives only each axis's sign,
            // so a hidden dx of 3 is shown as 1.
            assertEquals(visible ? dx : Integer.signum(dx), (int) held(screen, "bearingX"));
            assertEquals(visible ? dz : Integer.signum(dz), (int) held(screen, "bearingZ"));
        }
    }

    /**
     * Plays a win, a loss and a draw in one game, each checked on the end screen and closed by a
     * different input: space, a click, escape.
     */
    @Test
    void victoryDefeatAndDrawOpenTheEndScreenThatAnyInputCloses() throws Exception {
        // The config is written before the game starts, so these values are read from the first
        // match on.
        Path config = runDir.resolve("config/cardbattle/config.txt");
        Files.createDirectories(config.getParent());
        // A bow that reaches and kills anywhere, and lava that kills on the next action.
        Files.writeString(config, "combat.weapon.bow.max_range=50\ncombat.weapon.bow.ranged_damage=100.0\n"
                + "combat.weapon.bow.damage.distance_1=100\ncombat.weapon.bow.damage.distance_2=100\n"
                + "combat.weapon.bow.damage.distance_3=100\nworld.lava.action_damage=100.0\n");
        try (Game game = new Game(runDir)) {
            game.run("/cardbattle invitevillager Villager", "tick 40", "/cardbattle give minecraft:bow",
                    "/cardbattle give minecraft:arrow");
            // The bow is card 0 of 2 (bow and arrow); dragging it above the hand attacks the
            // villager from where Steve stands.
            game.run(drag(card(game, 0, 2), "640 300"));
            assertEndScreen(game, "Victory!", "You won the card battle!");
            game.run("key space");
            assertNull(game.launcher.client.f_91080_);

            // A new invitation in the same game works once the previous match has ended.
            game.run("/cardbattle invitevillager Villager", "tick 40", "/cardbattle give cardbattle:lava_bucket");
            game.run(drag(card(game, 0, 1), "640 300"));
            // After the lava card is played, gathering is the next action, and its lava damage of
            // 100 ends the match in Steve's defeat.
            game.run("click " + at(layout(game).gatherButton()));
            assertEndScreen(game, "Defeat", "You lost the card battle.");
            game.run("click 5 5");
            assertNull(game.launcher.client.f_91080_);

            // Killing the villager outside the card rules ends the match as a draw.
            game.run("/cardbattle invitevillager Villager", "tick 40", "kill Villager");
            assertEndScreen(game, "Draw", "the match is a draw");
            game.run("key escape");
            assertNull(game.launcher.client.f_91080_);
        }
    }

    private static void assertEndScreen(Game game, String title, String detail) throws Exception {
        // The check fails unless an end screen is open, so it also proves the battle screen was
        // replaced.
        ClientMatchEndScreen screen = assertInstanceOf(ClientMatchEndScreen.class, game.launcher.client.f_91080_);
        assertEquals(title, ((Component) held(screen, "titleText")).getString());
        assertTrue(((Component) held(screen, "detailText")).getString().contains(detail));
    }

    /** A private field of a screen: what it holds and draws. */
    @SuppressWarnings("unchecked")
    private static <T> T held(Object screen, String name) throws ReflectiveOperationException {
        // getDeclaredField sees only fields declared on the screen's own class, not inherited
        // ones.
        Field field = screen.getClass().getDeclaredField(name);
        // Needed because the fields read are private.
        field.setAccessible(true);
        // The cast is unchecked, so a field of another type fails only where the caller uses the
        // value.
        return (T) field.get(screen);
    }

    /**
     * Recomputed on every call from the open screen's f_96543_ and f_96544_, so it follows
     * whichever screen is open.
     */
    private static BattleLayout.Regions layout(Game game) {
        return BattleLayout.compute(game.launcher.client.f_91080_.f_96543_, game.launcher.client.f_91080_.f_96544_);
    }

    /**
     * The panel is placed from the craft and smelt buttons and the screen size, the same inputs
     * the screen passes.
     */
    private static BattleLayout.Rect panel(Game game) {
        BattleLayout.Regions layout = layout(game);
        return BattleLayout.floatingPanel(layout.craftButton(), layout.smeltButton(), layout,
                game.launcher.client.f_91080_.f_96543_, game.launcher.client.f_91080_.f_96544_);
    }

    /**
     * Integer centre of the rectangle: left 10 and width 5 give x 12.
     */
    private static String at(BattleLayout.Rect rect) {
        return (rect.left() + rect.width() / 2) + " " + (rect.top() + rect.height() / 2);
    }

    /** The map cell dx, dz from Steve's own (the centre of the 7x7 map). */
    private static String cell(Game game, int dx, int dz) {
        BattleLayout.Regions layout = layout(game);
        int size = layout.cellSize();
        return (layout.map().left() + (3 + dx) * size + size / 2) + " "
                + (layout.map().top() + (3 + dz) * size + size / 2);
    }

    /** The middle of the index-th of count cards in the hand, laid out as drawHand does. */
    private static String card(Game game, int index, int count) {
        // Same arithmetic as drawHand: the pitch is card width plus HandLayout's gap for this many
        // cards.
        BattleLayout.Regions layout = layout(game);
        BattleLayout.Rect area = layout.handArea();
        int pitch = layout.cardWidth() + HandLayout.gapFor(area.width(), count, layout.cardWidth(), layout.margin());
        int total = HandLayout.totalWidth(count, layout.cardWidth(), pitch - layout.cardWidth());
        // Cards are centred when they fit; when the total is wider than the area, the min leaves
        // an offset of 0 and the row starts at the area's left edge.
        int left = area.left() + Math.max(0, (area.width() - Math.min(total, area.width())) / 2) + index * pitch;
        return (left + layout.cardWidth() / 2) + " " + (area.top() + layout.cardHeight() / 2);
    }

    /** The crafting grid squares of the open panel. */
    private static List<String> slots(Game game) {
        // Each grid square's rectangle becomes its centre string, in the order BattleLayout gives
        // them.
        return BattleLayout.craftingGridSlots(panel(game), layout(game).panelScale()).stream()
                .map(ClientScreensTest::at).toList();
    }

    /** Press at from, drag to to and let go there. */
    private static String[] drag(String from, String to) {
        // Returned as an array so run can take the three lines as its varargs in one call.
        return new String[] {"click " + from, "drag " + to, "release " + to};
    }
}
