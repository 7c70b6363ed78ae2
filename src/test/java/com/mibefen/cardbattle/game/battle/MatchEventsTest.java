/*
 * Exercises the server-side match event handling through the launcher: card box interactions,
 * server ticks, villager death, conversion or removal, and player logout. Tests issue launcher
 * lines such as hold, interact, tick, kill and logout, then read chat, the MatchState, the
 * MatchServices registry and the client's f_91080_. printedBy captures standard output during a
 * run, which is where the launcher reports packets sent to players. Config files are written into
 * the temporary run directory before the Game is created, so that Game starts with them.
 */
package com.mibefen.cardbattle.game.battle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mibefen.cardbattle.Game;

import com.mibefen.cardbattle.game.map.MapPosition;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The FORGE-bus events of MatchEvents, driven through the launcher. */
class MatchEventsTest {
    /**
     * Chat line sent when the match map terrain snapshots have been read.
     */
    private static final String LOADED = "chat: Match map terrain snapshots loaded.";
    /**
     * String form of the client's f_91080_ once a match has ended as a draw.
     */
    private static final String DRAW_SCREEN = "ClientMatchEndScreen[Draw]";

    @TempDir
    Path runDir;

    // The card box invites a player, and on a villager starts a villager match.
    @Test
    void cardBoxInvitesAPlayerAndStartsAVillagerMatch() {
        try (Game game = new Game(runDir)) {
            // Holding the card box while interacting with a player sends the same invitation
            // messages as /cardbattle invite.
            game.run("hold cardbattle:card_box", "interact Alex");
            assertEquals("chat: Card battle invitation sent to Alex.", game.last("Steve"));
            assertTrue(game.last("Alex").startsWith("chat: Steve invites you to a card battle (expires in 2 min)"));

            // Alex declines first so that Steve is no longer busy when he uses the box on the
            // villager.
            game.run("as Alex", "/cardbattle decline", "as Steve", "interact Villager");
            assertEquals("chat: Villager match started.", game.last("Steve"));
            MatchState match = game.match("Steve");
            assertTrue(match.villagerOpponent());
            assertEquals(MatchPhase.ACTIVE, match.phase());
            assertEquals(game.player("Steve").m_20148_(), match.activePlayerId());
            // The villager starts 4 chunks (Manhattan) from Steve, who holds the first turn.
            assertEquals(4, match.positionOf(match.villagerId()).manhattanDistanceTo(match.positionOf(match.activePlayerId())));
            assertNull(game.match("Alex"));
        }
    }

    // The card box's refusals: busy holder, busy target, a villager outside the overworld, another item.
    @Test
    void cardBoxIsRefusedForBusyPartiesAndOutsideTheOverworld() {
        try (Game game = new Game(runDir)) {
            // A villager outside the Overworld is refused, and interacting while holding a stick
            // starts nothing.
            game.run("hold cardbattle:card_box", "interact NetherVillager");
            assertEquals("chat: Villager matches can only be played with a villager in the Overworld.", game.last("Steve"));
            assertNull(game.match("Steve"));

            game.run("hold minecraft:stick", "interact Villager");
            assertNull(game.match("Steve"));

            // With the villager match running, Steve's box on Alex is refused; Alex's box then
            // finds both Steve and the villager busy.
            game.run("hold cardbattle:card_box", "interact Villager", "interact Alex");
            assertEquals("chat: You are already in a match or have a pending invitation.", game.last("Steve"));
            game.run("as Alex", "hold cardbattle:card_box", "interact Steve", "interact Villager");
            assertEquals(List.of("chat: Steve is already in a match or has a pending invitation.",
                    "chat: Villager is already in a match or has a pending invitation."), game.told("Alex"));
            assertNull(game.match("Alex"));
            // Steve's second message is the match start; the first was the Overworld refusal, and
            // the stick produced none.
            assertEquals("chat: Villager match started.", game.told("Steve").get(1));
        }
    }

    // Server ticks: terrain snapshots, bearings every 5 ticks, and the villager's turns: it walks up to
    // Steve one chunk a turn, then hits him with its iron sword.
    @Test
    void serverTickLoadsTerrainSendsBearingsAndPlaysTheVillager() {
        try (Game game = new Game(runDir)) {
            // 100 ticks let the terrain read finish; exactly one LOADED line is expected, not one
            // per tick.
            game.run("/cardbattle invitevillager Villager", "tick 100");
            MatchState match = game.match("Steve");
            assertTrue(match.terrainReadComplete());
            assertEquals(1, game.told("Steve").stream().filter(LOADED::equals).count());
            List<Integer> bearings = new ArrayList<>();
            // Each iteration runs one tick alone and records its index if a BearingPacket went to
            // Steve; subtracting the first index makes the check independent of where the 5-tick
            // cycle stands, e.g. hits at 2, 7, 12 become 0, 5, 10.
            for (int tick = 0; tick < 15; tick++) {
                if (printedBy(game, "tick").contains("[packet -> Steve] BearingPacket")) {
                    bearings.add(tick);
                }
            }
            assertEquals(List.of(0, 5, 10), bearings.stream().map(tick -> tick - bearings.get(0)).toList());

            UUID steve = game.player("Steve").m_20148_();
            UUID villager = match.villagerId();
            assertEquals(4, match.positionOf(villager).manhattanDistanceTo(match.positionOf(steve)));
            // Steve walks onto the villager, which on its first turn holds one sword, in its weapon
            // slot: it attacks rather than waits.
            while (!match.positionOf(steve).equals(match.positionOf(villager))) {
                MapPosition from = match.positionOf(steve);
                MapPosition to = match.positionOf(villager);
                int dx = Integer.signum(to.x() - from.x());
                game.run("/cardbattle move " + dx + " " + (dx == 0 ? Integer.signum(to.z() - from.z()) : 0));
            }
            // After endturn a single tick lets the villager act; the first entry of Steve's action
            // feed is the villager's play, so mine is false.
            game.run("/cardbattle endturn", "tick");
            MatchState.ActionEntry hit = match.actionFeed(steve).get(0);
            assertEquals(List.of(false, MatchState.ActionKind.PLAY, "minecraft:iron_sword"),
                    List.of(hit.mine(), hit.kind(), hit.itemId()));
            // Steve's health is still 20 and the match still ACTIVE after the villager's turn.
            assertEquals(20.0, match.playerState(steve).health());
            assertEquals(MatchPhase.ACTIVE, match.phase());
        }
    }

    // Server ticks: a table hidden on one's own turn comes back after 5 s (100 ticks), and an invitation
    // past invitation.timeout_seconds is announced to both players.
    @Test
    void serverTickBringsHiddenTablesBackAndAnnouncesExpiredInvitations() throws Exception {
        // A timeout of 0 seconds means the invitation has expired within the 60 ticks run, and
        // both sides are told.
        Files.createDirectories(runDir.resolve("config/cardbattle"));
        Files.writeString(runDir.resolve("config/cardbattle/config.txt"), "invitation.timeout_seconds=0\n");
        try (Game game = new Game(runDir)) {
            game.run("/cardbattle invite Alex", "tick 60");
            assertEquals("chat: Your card battle invitation expired.", game.last("Steve"));
            assertEquals("chat: The card battle invitation expired.", game.last("Alex"));
            // After expiry Alex's accept starts no match.
            game.run("as Alex", "/cardbattle accept", "as Steve");
            assertNull(game.match("Alex"));

            // Hiding on his own turn takes Steve off the table view; after 99 ticks it is still
            // hidden, and the 100th tick sends a BattleViewPacket and restores the view.
            game.run("/cardbattle invitevillager Villager", "/cardbattle hide", "tick 99");
            UUID steve = game.player("Steve").m_20148_();
            assertFalse(game.match("Steve").isViewingTable(steve));
            assertTrue(printedBy(game, "tick").contains("[packet -> Steve] BattleViewPacket"));
            assertTrue(game.match("Steve").isViewingTable(steve));
        }
    }

    // The villager of a match is killed; the match ends as a draw.
    @Test
    void killedVillagerEndsItsMatchAsADraw() {
        try (Game game = new Game(runDir)) {
            // The kill after 5 ticks must give exactly one draw announcement, remove the match and
            // show the draw screen on the client.
            game.run("/cardbattle invitevillager Villager", "tick 5", "kill Villager");
            assertEquals(1, game.told("Steve").stream()
                    .filter(line -> line.contains("the match is a draw")).count());
            assertEquals("chat: Villager opponent died; the match is a draw.", game.last("Steve"));
            assertNull(game.match("Steve"));
            assertEquals(DRAW_SCREEN, String.valueOf(game.launcher.client.f_91080_));
        }
    }

    // The match villager's other ways out, and a villager that is not in any match.
    @Test
    void convertedOrRemovedVillagerEndsTheMatchButAnUntrackedOneDoesNot() {
        // Each pair is a launcher action on the match villager and the word the draw message uses
        // for it.
        for (String[] way : new String[][] {{"convert", "transformed"}, {"remove", "went offline"}}) {
            try (Game game = new Game(runDir)) {
                // NetherVillager is in no match, so killing it must leave Steve's match running.
                game.run("/cardbattle invitevillager Villager", "kill NetherVillager");
                assertNotNull(game.match("Steve"));
                game.run(way[0] + " Villager");
                assertEquals("chat: Villager opponent " + way[1] + "; the match is a draw.", game.last("Steve"));
                assertNull(game.match("Steve"));
                assertEquals(DRAW_SCREEN, String.valueOf(game.launcher.client.f_91080_));
            }
        }
    }

    // A player of a PvP match logs out; the match ends as a draw for the one who stays.
    @Test
    void logoutEndsThePlayersMatchAsADraw() {
        try (Game game = new Game(runDir)) {
            game.run("/cardbattle invite Alex", "as Alex", "/cardbattle accept", "as Steve");
            assertNotNull(game.match("Steve"));
            game.run("logout Alex");
            assertEquals("chat: A player disconnected. The match ended in a draw.", game.last("Steve"));
            assertNull(game.match("Steve"));
            assertEquals(DRAW_SCREEN, String.valueOf(game.launcher.client.f_91080_));
            assertTrue(MatchServices.matches().activeMatches().isEmpty());
        }
    }

    // Logging out cancels the invitation whichever side leaves, and frees the villager.
    @Test
    void logoutCancelsInvitationsAndFreesTheVillager() {
        // Steve invites Alex and Alex logs out; or Alex invites Steve and Alex logs out. In both
        // cases Steve is told, and nothing is left to accept.
        for (String[] lines : new String[][] {{"/cardbattle invite Alex", "logout Alex"},
                {"as Alex", "/cardbattle invite Steve", "logout Alex", "as Steve"}}) {
            try (Game game = new Game(runDir)) {
                game.run(lines);
                assertEquals("chat: Alex disconnected; the pending invitation was cancelled.", game.last("Steve"));
                game.run("/cardbattle accept");
                assertEquals("failure: There is no pending invitation for you", game.last("Steve"));
            }
        }
        // When Steve logs out of a villager match the villager is untracked, so Alex can start a
        // new match with it.
        try (Game game = new Game(runDir)) {
            game.run("/cardbattle invitevillager Villager");
            UUID villager = game.match("Steve").villagerId();
            game.run("logout Steve");
            assertFalse(VillagerMatchAnchor.isTracked(villager));
            game.run("as Alex", "/cardbattle invitevillager Villager");
            assertEquals("chat: Villager match started.", game.last("Alex"));
        }
    }

    /** What the launcher printed while running the lines. */
    private static String printedBy(Game game, String... lines) {
        // Swaps System.out for an autoflushing buffer while the lines run and restores it in
        // finally, so a failing line does not leave output redirected; returns everything printed.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            game.run(lines);
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }
}
