/*
 * Holds the whole server-side state of one two-player card match: both players, their hands, a
 * shared discard pile, the chunk map and positions, per-player furnaces and crafting grids, action
 * feeds, table visibility and turn bookkeeping. Nearly every mutator is synchronized on the
 * instance, so callers on different threads see one consistent state. Turn-bound actions first
 * check canAct, then send their hunger cost through resolveAction, resolveCardPlay or move into
 * MatchActionResolver, together with a costs runnable and a success runnable. Cards enter a hand
 * through grantCards, which applies the hand limit and discards the excess, or through
 * addResourceOverflow, which ignores that limit; both arm one totem charge per totem copy added.
 * Terrain is filled in steps by populateOverworldBatch, which reads the players' vision squares
 * first, and endTurn returns the crafting cursor, discards hand overflow and settles the furnace
 * before handing play to the other player.
 */
package com.mibefen.cardbattle.game.battle;

import com.mibefen.cardbattle.config.GameConfig;
import com.mibefen.cardbattle.game.card.CardDefinition;
import com.mibefen.cardbattle.game.card.CardFaceValues;
import com.mibefen.cardbattle.game.card.CardInstance;
import com.mibefen.cardbattle.game.card.CardKind;
import com.mibefen.cardbattle.game.card.CardStacks;
import com.mibefen.cardbattle.game.card.FoodValues;
import com.mibefen.cardbattle.game.card.MatchCardCatalog;
import com.mibefen.cardbattle.game.card.PlayerHand;
import com.mibefen.cardbattle.game.card.UtilityCardEffectResolver;
import com.mibefen.cardbattle.game.card.UtilityCardEffects;
import com.mibefen.cardbattle.game.card.effect.CardEffect;
import com.mibefen.cardbattle.game.card.effect.EffectContext;
import com.mibefen.cardbattle.game.card.effect.EffectRegistry;
import com.mibefen.cardbattle.game.craft.CraftingPointer;
import com.mibefen.cardbattle.game.craft.CraftingResolver;
import com.mibefen.cardbattle.game.craft.FurnaceBatch;
import com.mibefen.cardbattle.game.craft.MatchCraftingCatalog;
import com.mibefen.cardbattle.game.craft.SmeltingResolver;
import com.mibefen.cardbattle.game.gather.GatherDrop;
import com.mibefen.cardbattle.game.gather.GatherPoolType;
import com.mibefen.cardbattle.game.gather.GatheringResolver;
import com.mibefen.cardbattle.game.map.ChunkSnapshot;
import com.mibefen.cardbattle.game.map.MapPosition;
import com.mibefen.cardbattle.game.map.MatchMap;
import com.mibefen.cardbattle.game.map.SpawnPositionGenerator;
import com.mibefen.cardbattle.game.map.TerrainSnapshotReader;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.ToIntFunction;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.random.RandomGenerator;

import net.minecraft.server.level.ServerLevel;

/**
 * Hands, furnaces, crafting grids and utility states are created in the constructor for exactly
 * the two player ids, so lookups with any other id either throw IllegalArgumentException (handOf,
 * playerState, positionOf) or find no entry in the raw maps. phase, activePlayerId, turnNumber,
 * outcome and map are read without taking the instance lock.
 */
public final class MatchState {
    private final UUID matchId;
    private final MatchPlayerState firstPlayer;
    private final MatchPlayerState secondPlayer;
    /**
     * One hand per player, created in the constructor; handOf treats a missing entry as a player
     * from another match.
     */
    private final Map<UUID, PlayerHand> hands = new HashMap<>();
    /**
     * Shared by both players: played, consumed, broken and overflow cards are all appended here,
     * and nothing in this class takes cards back out of it.
     */
    private final List<CardInstance> discardPile = new ArrayList<>();
    /**
     * In this class it is used only to log chunk reads that fail in populateOverworldBatch.
     */
    private static final Logger MAP_LOGGER = Logger.getLogger("cardbattle.map");

    /** What happened, rendered by the client's action feed. */
    public enum ActionKind { PLAY, BLOCK, DISCARD, DISCARD_OVERFLOW, GATHER, CRAFT, SMELT, FAILED, BREAK, OVERDRAFT_LOCK }
    /**
     * mine is relative to the feed that stores the entry, so one action yields a true entry in the
     * actor's feed and a false one in the other feed. value is -1 where no number applies; PLAY
     * rows carry the packed animation value. reasonKey is empty except on refusal rows, where
     * itemId holds the refusal argument.
     */
    public record ActionEntry(boolean mine, ActionKind kind, String itemId, int count, int value, String reasonKey) {}
    /**
     * One deque per viewer, newest entry first, created on first use and trimmed to
     * ACTION_FEED_LIMIT rows.
     */
    private final Map<UUID, ArrayDeque<ActionEntry>> actionFeeds = new HashMap<>();
    /**
     * Bounds every feed; pushing a 33rd entry drops the oldest one from the tail.
     */
    public static final int ACTION_FEED_LIMIT = 32;

    /**
     * Records one entry per player feed: each feed marks "mine" from its own owner's perspective.
     * Returns the entry recorded for the acting player.
     */
    private ActionEntry note(UUID playerId, ActionKind kind, String itemId, int count, int value) {
        // Stays null when playerId is neither player: both feeds then get a row with mine false,
        // and the caller receives null.
        ActionEntry mine = null;
        // Each feed gets its own entry because the mine flag differs per owner; both players get
        // the row whatever the acting player is.
        for (UUID feedOwner : new UUID[] {firstPlayer().playerId(), secondPlayer().playerId()}) {
            var feed = actionFeeds.computeIfAbsent(feedOwner, ignored -> new ArrayDeque<>());
            var entry = new ActionEntry(feedOwner.equals(playerId), kind, itemId, count, value, "");
            if (entry.mine()) mine = entry;
            // Inserting at the head keeps newest-first order, so trimming from the tail always
            // removes the oldest rows.
            feed.addFirst(entry);
            while (feed.size() > ACTION_FEED_LIMIT) {
                feed.removeLast();
            }
        }
        return mine;
    }

    /** A broken card goes to the discard pile and gets an action-feed row. */
    private void recordBreak(UUID ownerId, CardInstance broken) {
        // The broken instance itself goes to the pile with the count it had when the weapon or
        // shield was picked.
        discardPile.add(broken);
        // Unlike other rows, this one names the card by its icon item id, and feedName is not
        // applied.
        note(ownerId, ActionKind.BREAK, broken.definition().iconItem().toString(), 1, -1);
    }

    /** Card ids become name keys; other labels pass through. */
    private static String feedName(String id) {
        // Only ids in the cardbattle namespace become translation name keys; minecraft item ids
        // and free labels stay as they are, and null passes through as null.
        return id != null && id.startsWith("cardbattle:") ? MatchCardCatalog.nameKey(id) : id;
    }

    /** Records a failure line on the player's own feed. */
    public synchronized void noteFailureFor(UUID playerId, String reason) {
        // Only the acting player's own feed gets this row; the opponent sees nothing. The reason
        // text sits in the itemId slot and reasonKey stays empty.
        var feed = actionFeeds.computeIfAbsent(playerId, ignored -> new ArrayDeque<>());
        feed.addFirst(new ActionEntry(true, ActionKind.FAILED, trimmedReason(reason), 0, -1, ""));
        while (feed.size() > ACTION_FEED_LIMIT) {
            feed.removeLast();
        }
    }

    /* A refusal carries a translation key and its argument; the client renders the key at display time. */
    public synchronized void noteRefusalFor(UUID playerId, String reasonKey, String argument) {
        var feed = actionFeeds.computeIfAbsent(playerId, ignored -> new ArrayDeque<>());
        // Both the argument and the key are cut to FAILURE_REASON_LIMIT characters; the argument
        // goes into the itemId slot.
        feed.addFirst(new ActionEntry(true, ActionKind.FAILED, trimmedReason(argument), 0, -1, trimmedReason(reasonKey)));
        while (feed.size() > ACTION_FEED_LIMIT) {
            feed.removeLast();
        }
    }

    /**
     * A MatchRefusal keeps its key and argument so the client can translate them; any other
     * exception falls back to its message, and String.valueOf turns a null message into the text
     * "null".
     */
    public synchronized void noteFailureFor(UUID playerId, RuntimeException refused) {
        if (refused instanceof MatchRefusal rule) {
            noteRefusalFor(playerId, rule.key(), rule.argument());
        } else {
            noteFailureFor(playerId, String.valueOf(refused.getMessage()));
        }
    }

    /**
     * Null becomes an empty string, so feed rows never hold a null reason.
     */
    private static String trimmedReason(String reason) {
        if (reason == null) {
            return "";
        }
        if (reason.length() <= FAILURE_REASON_LIMIT) {
            return reason;
        }
        // With the limit of 64, a reason whose 64th char is a high surrogate is cut to 63 chars,
        // so the pair is dropped whole instead of leaving half of it.
        int end = FAILURE_REASON_LIMIT;
        /* Never cut between the halves of a surrogate pair. */
        while (end > 0 && Character.isHighSurrogate(reason.charAt(end - 1))) {
            end--;
        }
        return reason.substring(0, end);
    }

    /** Longest reason text kept in a feed entry. */
    public static final int FAILURE_REASON_LIMIT = 64;

    /**
     * Returns an immutable copy in newest-first order; a viewer with no feed yet gets an empty
     * list, and no feed is created.
     */
    public synchronized List<ActionEntry> actionFeed(UUID viewerId) {
        var feed = actionFeeds.get(viewerId);
        return feed == null ? List.of() : List.copyOf(feed);
    }

    /** Players who have hidden the table view. */
    private final Set<UUID> hiddenTable = new HashSet<>();
    /** Totem consumptions per player, counted for the flash effect. */
    private final Map<UUID, Integer> totemFlashes = new HashMap<>();
    /**
     * Counts up in consumeTotemItem and is never reset here; a player who never used a totem reads
     * 0.
     */
    public synchronized int totemFlashes(UUID playerId) {
        return totemFlashes.getOrDefault(playerId, 0);
    }

    /**
     * Debug-only grant of one Totem of Undying to each real player at match start and at the start of
     * their turns, unless they already hold one.
     */
    /* Test override: null means the live config decides. */
    static void useDebugTotemGrant(Boolean value) {
        // The field is static, so the override applies to every MatchState in the JVM until it is
        // set back to null.
        debugTotemGrantOverride = value;
    }

    /**
     * Static and shared across all matches; null lets the config key decide.
     */
    private static Boolean debugTotemGrantOverride;
    private static boolean debugTotemGrantEnabled() {
        // Any config value above zero turns the grant on.
        return debugTotemGrantOverride != null ? debugTotemGrantOverride : GameConfig.integer("debug.grant_totem_each_turn") > 0;
    }

    /**
     * Called in the constructor and at each turn handoff; the checks below run on each call, so a
     * player who already holds a totem gets nothing.
     */
    private void grantDebugTotem(UUID playerId) {
        if (!debugTotemGrantEnabled()) {
            return;
        }
        // The villager side never receives the debug totem.
        if (villagerOpponent && secondPlayer.playerId().equals(playerId)) {
            return;
        }
        // Counts by the item id of the totem, the same id armTotemPickup compares against.
        if (handOf(playerId).countOf("minecraft:totem_of_undying") > 0) {
            return;
        }
        // Goes through grantCards, so the hand limit applies and a copy that fits also adds one
        // totem charge through armTotemPickup.
        grantCards(playerId, "minecraft:totem_of_undying", 1);
    }

    public synchronized boolean isViewingTable(UUID playerId) {
        // Players are viewing by default; only those in hiddenTable are not.
        return !hiddenTable.contains(playerId);
    }

    /** Shows or hides the table; hiding during your own turn arms a timeout that shows it again. */
    public synchronized void setViewingTable(UUID playerId, boolean open) {
        // Opening clears both the hidden flag and any pending timeout, so a later hide starts a
        // fresh clock.
        if (open) {
            hiddenTable.remove(playerId);
            hideTimeouts.remove(playerId);
        } else {
            hiddenTable.add(playerId);
            // The timeout is armed only when hiding during one's own turn; a table hidden on the
            // opponent's turn stays hidden until reopened or a non-background push.
            if (playerId.equals(activePlayerId())) {
                hideTimeouts.put(playerId, hideTimeoutTicks());
            }
        }
    }

    /** Server ticks left before a hidden table is shown again. */
    private final Map<UUID, Integer> hideTimeouts = new HashMap<>();
    /**
     * Seconds are turned into server ticks at 20 per second, for example 30 seconds gives 600
     * ticks; the floor of 1 tick means a zero or negative setting still expires on the next tick.
     */
    private static int hideTimeoutTicks() {
        return Math.max(1, GameConfig.integer("ui.table_hide_timeout_seconds") * 20);
    }

    /** Advances the hide clock one server tick; expired entries show the table again and are returned. */
    public synchronized List<UUID> tickHideTimeouts() {
        // Fast path: most ticks have no hidden tables, and this avoids allocating a list.
        if (hideTimeouts.isEmpty()) return List.of();
        List<UUID> expired = new ArrayList<>();
        var iterator = hideTimeouts.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            // A counter is decremented before the test, so an entry armed with 600 ticks expires
            // on the 600th call.
            int left = entry.getValue() - 1;
            if (left > 0) {
                entry.setValue(left);
            } else {
                // Removal goes through the iterator because the map is being iterated; removing by
                // key here would throw ConcurrentModificationException.
                iterator.remove();
                // Expiry makes the table visible again as well as dropping the clock; the caller
                // gets the ids to refresh.
                hiddenTable.remove(entry.getKey());
                expired.add(entry.getKey());
            }
        }
        return expired;
    }

    /**
     * BACKGROUND marks pushes not caused by the viewer's own interaction; every other reason
     * counts as a direct cause and reveals the table.
     */
    public enum PushReason { ACTION, TURN_START, REQUEST, BACKGROUND }

    /**
     * Non-background pushes always reveal the table; background pushes skip viewers who hid it.
     */
    public synchronized boolean shouldPushTo(UUID viewerId, PushReason reason) {
        // A background push never changes hidden state; it only reports whether the viewer
        // currently has the table open.
        if (reason == PushReason.BACKGROUND) {
            return !hiddenTable.contains(viewerId);
        }
        // Any other reason forces the table open and cancels its timeout, and the method then
        // always returns true.
        hiddenTable.remove(viewerId);
        hideTimeouts.remove(viewerId);
        return true;
    }

    /**
     * One furnace per player, created in the constructor, so furnace methods read it without a
     * null check.
     */
    private final Map<UUID, FurnaceState> furnacesByPlayer = new HashMap<>();
    /**
     * Nine grid slots per player holding material item ids; null marks an empty slot.
     */
    private final Map<UUID, String[]> craftingGridsByPlayer = new HashMap<>();
    /**
     * Card counts parallel to the grid ids; each grid method keeps the pair in step, clearing the
     * id whenever a count reaches zero.
     */
    private final Map<UUID, int[]> craftingGridCountsByPlayer = new HashMap<>();
    /** Pile held on each player's crafting cursor. */
    private final Map<UUID, CraftingPointer.Pile> craftingPointers = new HashMap<>();
    /**
     * Last accepted crafting frame number per player; an absent entry reads as 0, so the first
     * frame must carry 1.
     */
    private final Map<UUID, Long> craftingSequences = new HashMap<>();
    /**
     * An absent entry reads as accepted.
     */
    private final Map<UUID, Boolean> craftingAccepted = new HashMap<>();
    /**
     * Counters for furnaces and chests, among others; furnace count limits ignition and chest
     * count raises the hand limit.
     */
    private final Map<UUID, MatchUtilityState> utilityStates = new HashMap<>();
    /* Resolved per call, so a reloaded limit takes effect without restarting the match. */
    private ToIntFunction<CardDefinition> stackLimits = CardStacks::limitOf;
    /**
     * Filled cell by cell from the world by populateOverworldBatch; cells not read yet are absent
     * from it.
     */
    private final MatchMap map = new MatchMap();
    private final boolean villagerOpponent;
    /**
     * World chunk coordinates of map cell (0, 0); a local cell (x, z) is read from world chunk
     * (worldCenterChunkX + x, worldCenterChunkZ + z).
     */
    private int worldCenterChunkX;
    private int worldCenterChunkZ;
    /**
     * Positions are in local map coordinates, not world chunk coordinates.
     */
    private MapPosition firstPosition;
    private MapPosition secondPosition;
    private MatchPhase phase;
    private UUID activePlayerId;
    /**
     * Starts at 1 and rises by one on every endTurn, so it counts half-rounds, not full rounds.
     */
    private int turnNumber;
    /**
     * Null until the match ends with a winner or a draw; finish() alone leaves it as it was.
     */
    private MatchOutcome outcome;
    /**
     * Number of cells already taken from the read order, failed or empty reads included; any value
     * above zero also freezes the anchor in reanchorOn.
     */
    private int terrainReadCursor;
    /* Cached: the read order is constant for the match. */
    private int[] terrainReadOrder;
    /**
     * Set once by the caller and never cleared, so the terrain notice is sent at most once per
     * match.
     */
    private boolean terrainNoticeSent;

    /**
     * Any slot value other than FURNACE_FUEL is treated as the input slot by the furnace methods
     * below.
     */
    public static final int FURNACE_INPUT = 0;
    public static final int FURNACE_FUEL = 1;

    public MatchState(UUID matchId, UUID firstPlayerId, UUID secondPlayerId) {
        // Delegates with villagerOpponent false, so the second player is treated as a real player.
        this(matchId, firstPlayerId, secondPlayerId, false);
    }

    public MatchState(UUID matchId, UUID firstPlayerId, UUID secondPlayerId, boolean villagerOpponent) {
        // Only matchId is null-checked; the player ids are used directly as map keys.
        this.matchId = Objects.requireNonNull(matchId, "matchId");
        this.villagerOpponent = villagerOpponent;
        // The player states and every per-player map are built before any step that reads them,
        // because the armor and totem grants below need hands and player states.
        firstPlayer = new MatchPlayerState(firstPlayerId);
        secondPlayer = new MatchPlayerState(secondPlayerId);
        hands.put(firstPlayerId, new PlayerHand());
        hands.put(secondPlayerId, new PlayerHand());
        furnacesByPlayer.put(firstPlayerId, new FurnaceState());
        furnacesByPlayer.put(secondPlayerId, new FurnaceState());
        craftingGridsByPlayer.put(firstPlayerId, new String[9]);
        craftingGridsByPlayer.put(secondPlayerId, new String[9]);
        craftingGridCountsByPlayer.put(firstPlayerId, new int[9]);
        craftingGridCountsByPlayer.put(secondPlayerId, new int[9]);
        utilityStates.put(firstPlayerId, new MatchUtilityState());
        utilityStates.put(secondPlayerId, new MatchUtilityState());

        // One unseeded Random picks both the world center and the spawns, so every match starts
        // somewhere different.
        RandomGenerator random = new Random();
        // nextInt takes an exclusive upper bound, so +1 makes the configured maximum reachable;
        // with min -10 and max 10 any of 21 values can come out.
        worldCenterChunkX = random.nextInt(GameConfig.integer("map.world_center_min"), GameConfig.integer("map.world_center_max") + 1);
        worldCenterChunkZ = random.nextInt(GameConfig.integer("map.world_center_min"), GameConfig.integer("map.world_center_max") + 1);

        // Spawns are in local map coordinates and are chosen before any terrain is read.
        SpawnPositionGenerator.SpawnPair spawns = SpawnPositionGenerator.generate(random);
        firstPosition = spawns.first();
        secondPosition = spawns.second();

        // The first player always opens the match, on turn 1.
        activePlayerId = firstPlayerId;
        phase = MatchPhase.ACTIVE;
        turnNumber = 1;
        if (villagerOpponent) {
            // Villager armor is equipped before the debug totems so that its equipment is in place
            // when the match begins.
            equipVillagerStartingArmor(secondPlayerId);
        }
        // Both players are passed; grantDebugTotem itself skips the villager and players who
        // already hold a totem.
        grantDebugTotem(firstPlayerId);
        grantDebugTotem(secondPlayerId);
    }

    /**
     * Equips the villager head to toe in the configured material; pieces without an armor profile are skipped.
     */
    private void equipVillagerStartingArmor(UUID villagerId) {
        // A blank setting disables the starting armor entirely.
        String material = GameConfig.text("villager.starting_armor_material").trim();
        if (material.isEmpty()) {
            return;
        }
        MatchPlayerState villager = playerState(villagerId);
        String[] pieces = {"helmet", "chestplate", "leggings", "boots"};
        MatchEquipmentSlot[] slots = {MatchEquipmentSlot.HEAD, MatchEquipmentSlot.CHEST, MatchEquipmentSlot.LEGS, MatchEquipmentSlot.FEET};
        for (int index = 0; index < slots.length; index++) {
            // Builds ids such as minecraft:iron_helmet from the material name and the piece name,
            // in head-to-feet order matching the slots array.
            String itemId = "minecraft:" + material + "_" + pieces[index];
            // A piece with no armor profile is left unequipped while the other pieces still go on,
            // so a partial set is possible.
            if (!ArmorProfiles.forItemId(itemId).isEmpty()) {
                villager.equipConfiguredArmor(slots[index], itemId);
            }
        }
    }

    /**
     * Marks an undiscovered treasure structure at the position as discovered. Called for the spawns once
     * the map is read and on every move.
     */
    private void revealTreasureAt(MapPosition position) {
        // Does nothing while the chunk is still unread, which is why populateOverworldBatch calls
        // it again for the spawns once the map is complete; the changed snapshot is written back
        // with setChunk.
        map.getChunk(position)
                .filter(chunk -> chunk.treasureStructure() && !chunk.treasureDiscovered())
                .ifPresent(chunk -> map.setChunk(position, chunk.discoverTreasure()));
    }

    /**
     * Reading order: both players' vision squares first, then the rest of the map.
     */
    private int[] terrainReadOrder() {
        // The order is built from the positions at the first call, so later moves do not change
        // it.
        if (terrainReadOrder != null) {
            return terrainReadOrder;
        }
        // Cells are flattened row by row along z: cell (x, z) has index (z + CENTER) * SIZE + (x +
        // CENTER), so the cell (-CENTER, -CENTER) is index 0.
        int size = MatchMap.SIZE;
        int[] order = new int[size * size];
        boolean[] taken = new boolean[size * size];
        int count = 0;
        // The first player's square comes before the second's; cells where the two squares overlap
        // are listed only once thanks to taken[].
        for (MapPosition anchor : new MapPosition[] {firstPosition, secondPosition}) {
            for (int dz = -MatchMap.VISION_RADIUS; dz <= MatchMap.VISION_RADIUS; dz++) {
                for (int dx = -MatchMap.VISION_RADIUS; dx <= MatchMap.VISION_RADIUS; dx++) {
                    MapPosition position = new MapPosition(anchor.x() + dx, anchor.z() + dz);
                    // Squares near the map edge are clipped rather than shifted, so they can hold
                    // fewer cells.
                    if (!map.isInside(position)) {
                        continue;
                    }
                    int index = (position.z() + MatchMap.CENTER) * size + (position.x() + MatchMap.CENTER);
                    if (!taken[index]) {
                        taken[index] = true;
                        order[count++] = index;
                    }
                }
            }
        }
        // All cells left over follow in plain row-major order, so order ends up holding every
        // index exactly once.
        for (int index = 0; index < size * size; index++) {
            if (!taken[index]) {
                order[count++] = index;
            }
        }
        terrainReadOrder = order;
        return order;
    }

    /**
     * Reads chunk snapshots until [maxChunks] have been read, the deadline passes or the map is complete.
     * Returns how many chunks were processed.
     */
    public synchronized int populateOverworldBatch(
            ServerLevel level,
            TerrainSnapshotReader<ServerLevel, Optional<ChunkSnapshot>> reader,
            int maxChunks,
            long deadlineNanos
    ) {
        // Returns 0 without reading when the map is already complete or the caller allows no
        // chunks.
        int[] order = terrainReadOrder();
        if (terrainReadCursor >= order.length || maxChunks <= 0) {
            return 0;
        }
        int completed = 0;
        // Three stops: the chunk budget, the end of the order, or the deadline. The deadline is
        // tested before each read, so one slow read can run past it.
        while (completed < maxChunks && terrainReadCursor < order.length && System.nanoTime() < deadlineNanos) {
            // The cursor advances before the read, so a chunk that throws or returns nothing is
            // not retried on later batches.
            int cell = order[terrainReadCursor++];
            // Inverse of the index formula in terrainReadOrder: column from the remainder, row
            // from the quotient, both shifted back by CENTER.
            int localX = cell % MatchMap.SIZE - MatchMap.CENTER;
            int localZ = cell / MatchMap.SIZE - MatchMap.CENTER;
            int worldX = worldCenterChunkX + localX;
            int worldZ = worldCenterChunkZ + localZ;
            /* One unreadable chunk must not take the whole match down; it is logged and skipped. */
            try {
                // An empty Optional leaves the cell absent from the map, yet it still counts as
                // processed.
                reader.readChunk(level, worldX, worldZ)
                        .ifPresent(snapshot -> map.setChunk(new MapPosition(localX, localZ), snapshot));
            } catch (RuntimeException unreadable) {
                MAP_LOGGER.log(Level.WARNING,
                        "Skipping unreadable chunk " + worldX + "," + worldZ, unreadable);
            }
            // Failed and empty reads count toward maxChunks and the return value alike.
            completed++;
        }
        // Because of the early return above, this runs only on the batch that reads the last cell,
        // so spawn treasures are revealed once.
        if (terrainReadCursor >= order.length) {
            revealTreasureAt(firstPosition);
            revealTreasureAt(secondPosition);
        }
        return completed;
    }

    public synchronized int populateOverworldBatch(
            ServerLevel level,
            TerrainSnapshotReader<ServerLevel, Optional<ChunkSnapshot>> reader,
            int maxChunks
    ) {
        // Deadline is now plus the configured budget; a budget of 0 makes the deadline the call
        // moment, so the batch reads nothing.
        return populateOverworldBatch(level, reader, maxChunks, System.nanoTime() + readBudgetNanos());
    }

    /** The world-read budget from config. */
    public static long readBudgetNanos() {
        // Milliseconds become nanoseconds; negative settings are clamped to zero first.
        return Math.max(0, GameConfig.integer("map.read_chunk_budget_millis")) * 1_000_000L;
    }

    /**
     * Start offset that rotates the polling order one slot per cursor step.
     */
    public static int readStartOffset(int matchCount, int tick) {
        // floorMod keeps negative ticks in range: with 3 matches, tick -1 gives offset 2 and tick
        // 4 gives 1.
        return matchCount <= 0 ? 0 : Math.floorMod(tick, matchCount);
    }

    /**
     * The polling order for a given cursor: every index exactly once, starting at the offset.
     */
    public static int[] readOrder(int matchCount, int tick) {
        // With no matches there is nothing to poll, so the order is empty.
        if (matchCount <= 0) {
            return new int[0];
        }
        int[] order = new int[matchCount];
        int start = readStartOffset(matchCount, tick);
        for (int i = 0; i < matchCount; i++) {
            // With 3 matches and tick 4 the start is 1, giving the order [1, 2, 0].
            order[i] = (start + i) % matchCount;
        }
        return order;
    }

    /** True once every chunk of the map has been read. */
    public synchronized boolean terrainReadComplete() {
        // SIZE * SIZE is the length of the read order, so this matches the end test in
        // populateOverworldBatch.
        return terrainReadCursor >= MatchMap.SIZE * MatchMap.SIZE;
    }

    public synchronized int terrainChunksRead() {
        // Counts processed cells, including those whose read failed or came back empty.
        return terrainReadCursor;
    }

    public synchronized boolean terrainNoticeSent() {
        return terrainNoticeSent;
    }

    public synchronized void setTerrainNoticeSent() {
        // There is no way back to false.
        terrainNoticeSent = true;
    }

    public int worldCenterChunkX() {
        return worldCenterChunkX;
    }

    public int worldCenterChunkZ() {
        return worldCenterChunkZ;
    }


    public UUID matchId() {
        return matchId;
    }

    public boolean villagerOpponent() {
        return villagerOpponent;
    }

    public UUID villagerId() {
        // The villager is always the second player; asking for it in a regular match is treated as
        // a caller error.
        if (!villagerOpponent) {
            throw new IllegalStateException("This is not a villager match");
        }
        return secondPlayer.playerId();
    }

    public MatchPlayerState firstPlayer() {
        return firstPlayer;
    }

    public MatchPlayerState secondPlayer() {
        return secondPlayer;
    }

    /** Hands are created together with the match players, so a missing hand means a foreign player. */
    public synchronized PlayerHand handOf(UUID playerId) {
        // Every hand is created in the constructor, so a missing hand can only mean an id from
        // outside this match.
        PlayerHand hand = hands.get(playerId);
        if (hand == null) {
            throw new IllegalArgumentException("Player is not part of this match");
        }
        return hand;
    }

    /**
     * Not synchronized: it only reads the final player fields.
     */
    public MatchPlayerState playerState(UUID playerId) {
        if (firstPlayer.playerId().equals(playerId)) {
            return firstPlayer;
        }
        if (secondPlayer.playerId().equals(playerId)) {
            return secondPlayer;
        }
        throw new IllegalArgumentException("Player is not part of this match");
    }

    /**
     * Returns the other player's state; an id from outside the match throws instead of falling
     * through to either player.
     */
    public MatchPlayerState opponentState(UUID playerId) {
        if (firstPlayer.playerId().equals(playerId)) {
            return secondPlayer;
        }
        if (secondPlayer.playerId().equals(playerId)) {
            return firstPlayer;
        }
        throw new IllegalArgumentException("Player is not part of this match");
    }

    /**
     * Moves the map origin to the given chunk; only allowed before chunk reading has started.
     */
    public synchronized void reanchorOn(int chunkX, int chunkZ) {
        // Once any cell has been read, moving the anchor would mix terrain from two world areas,
        // so it is refused.
        if (terrainReadCursor > 0) {
            throw new IllegalStateException("The map anchor cannot move once chunk reading has started");
        }
        worldCenterChunkX = chunkX;
        worldCenterChunkZ = chunkZ;
    }

    /**
     * Returns the live map, not a copy; writes through it bypass the instance lock.
     */
    public MatchMap map() {
        return map;
    }

    /**
     * Both positions are swapped in by move and moveUnchecked under the lock, so this read is
     * synchronized too.
     */
    public synchronized MapPosition positionOf(UUID playerId) {
        if (firstPlayer.playerId().equals(playerId)) {
            return firstPosition;
        }
        if (secondPlayer.playerId().equals(playerId)) {
            return secondPosition;
        }
        throw new IllegalArgumentException("Player is not part of this match");
    }

    /**
     * The mirror of positionOf: the first player gets the second position and the other way round.
     */
    public synchronized MapPosition opponentPositionOf(UUID playerId) {
        if (firstPlayer.playerId().equals(playerId)) {
            return secondPosition;
        }
        if (secondPlayer.playerId().equals(playerId)) {
            return firstPosition;
        }
        throw new IllegalArgumentException("Player is not part of this match");
    }

    public synchronized Map<String, Integer> resourceSnapshot(UUID playerId) {
        // Counts are keyed by material item id; hand cards that are not materials are left out.
        return handOf(playerId).materialCounts();
    }

    public synchronized boolean removeResource(UUID playerId, String itemId, int amount) {
        // Non-positive amounts are caller errors; a hand that holds too few makes consumeMaterial
        // return false instead.
        if (amount <= 0) {
            throw new IllegalArgumentException("count must be positive");
        }
        return handOf(playerId).consumeMaterial(itemId, amount);
    }

    /**
     * Goes through grantCards, so the hand limit applies and any excess is discarded and noted in
     * the feed.
     */
    public synchronized PlayerHand.AddOutcome addResource(UUID playerId, String itemId, int amount) {
        if (amount <= 0) {
            throw new IllegalArgumentException("count must be positive");
        }
        return grantCards(playerId, itemId, amount);
    }

    /** Adds cards ignoring the hand limit. Accepts an item id or a card id. */
    public synchronized PlayerHand.AddOutcome addResourceOverflow(UUID playerId, String itemId, int amount) {
        if (amount <= 0) {
            throw new IllegalArgumentException("count must be positive");
        }
        // Item ids are turned into card ids first, so both kinds of id are accepted.
        String cardId = MatchCardCatalog.cardIdForItem(itemId);
        CardDefinition definition = MatchCardCatalog.resolve(cardId);
        // The stack size still limits each stack, but the slot limit of Integer.MAX_VALUE means
        // nothing is ever discarded for lack of room.
        PlayerHand.AddOutcome outcome = handOf(playerId).add(definition, amount, stackLimits.applyAsInt(definition), Integer.MAX_VALUE);
        // Totems returned from the grid or furnace arm charges just like freshly granted ones.
        armTotemPickup(playerId, itemId, outcome.added());
        return outcome;
    }

    /** One totem charge for every totem copy that entered the hand. */
    private void armTotemPickup(UUID playerId, String itemIdOrCardId, int added) {
        // Only copies that actually entered the hand count, so copies discarded at the hand limit
        // arm nothing.
        if (added <= 0) {
            return;
        }
        String granted = MatchCardCatalog.cardIdForItem(itemIdOrCardId);
        // Compared after conversion to a card id, so both the item id and the card id of the totem
        // match.
        if (!granted.equals("minecraft:totem_of_undying")) {
            return;
        }
        // One charge per copy: with 3 requested and 1 discarded, two charges are added.
        for (int copy = 0; copy < added; copy++) {
            playerState(playerId).addTotemCharge();
        }
    }

    /**
     * Adds cards by item id or card id. Copies beyond the hand limit go to the discard pile and the feed.
     */
    public synchronized PlayerHand.AddOutcome grantCards(UUID playerId, String itemIdOrCardId, int amount) {
        if (amount <= 0) {
            throw new IllegalArgumentException("count must be positive");
        }
        // Resolving the card id throws for ids the catalog does not know, before the hand is
        // touched.
        String cardId = MatchCardCatalog.cardIdForItem(itemIdOrCardId);
        CardDefinition definition = MatchCardCatalog.resolve(cardId);
        PlayerHand hand = handOf(playerId);
        // The hand limit passed here is the only difference from addResourceOverflow, which passes
        // Integer.MAX_VALUE.
        PlayerHand.AddOutcome outcome = hand.add(definition, amount, stackLimits.applyAsInt(definition), handLimit(playerId));
        armTotemPickup(playerId, itemIdOrCardId, outcome.added());
        // All discarded copies are folded into one new instance carrying the discarded count, and
        // one feed row names the card through feedName.
        if (outcome.discardedAny()) {
            discardPile.add(CardInstance.create(definition).withCount(outcome.discarded()));
            note(playerId, ActionKind.DISCARD, feedName(cardId), outcome.discarded(), -1);
        }
        return outcome;
    }

    /** Replaces the stack limit source. */
    synchronized void useStackLimits(ToIntFunction<CardDefinition> resolver) {
        // Package-private seam; the resolver is read on every grant, so swapping it affects all
        // later grants.
        this.stackLimits = Objects.requireNonNull(resolver, "source");
    }

    /* ---- Cursor-driven crafting. */
    public synchronized CraftingPointer.Pile craftingPointer(UUID playerId) {
        // A player who has never held a pile reads as EMPTY rather than null.
        return craftingPointers.getOrDefault(playerId, CraftingPointer.Pile.EMPTY);
    }

    /** Highest accepted input sequence. */
    public synchronized long craftingSequence(UUID playerId) {
        return craftingSequences.getOrDefault(playerId, 0L);
    }

    /** False after the last crafting input was refused. */
    public synchronized boolean craftingAccepted(UUID playerId) {
        // Defaults to true, so a player who never sent input reads as accepted.
        return craftingAccepted.getOrDefault(playerId, true);
    }

    /**
     * Applies one crafting input frame under the state lock. Frames other than CLOSE must carry the next
     * sequence number; a refused frame clears the acceptance flag and rethrows.
     */
    public synchronized boolean applyCraftingInput(UUID playerId, long sequence,
            CraftingPointer.Kind kind, int slot, int button, int mask,
            UUID sourceInstanceId, ServerLevel level) {
        // Non-CLOSE frames must carry exactly last + 1: with last 5, only 6 is accepted, and a
        // stale, repeated or skipped number returns false without touching the state or the
        // acceptance flag.
        long last = craftingSequence(playerId);
        if (kind != CraftingPointer.Kind.CLOSE) {
            if (sequence != last + 1L || sequence <= 0L) {
                return false;
            }
            // The number is recorded before the frame is checked, so even a refused frame uses it
            // up and the next frame must carry sequence + 1. CLOSE never advances the number.
            craftingSequences.put(playerId, sequence);
        }
        try {
            // RETURN and CLOSE only move cards back to the hand, so they are allowed outside the
            // player's turn.
            if (kind != CraftingPointer.Kind.RETURN
                    && kind != CraftingPointer.Kind.CLOSE && !canAct(playerId)) {
                throw new MatchRefusal("cardbattle.refusal.not_your_turn");
            }
            var current = craftingPointerState(playerId);
            // Per-item stack limit from the catalog, floored at 1 so a zero limit cannot produce
            // an empty pile.
            ToIntFunction<String> limits = item ->
                    Math.max(1, stackLimits.applyAsInt(MatchCardCatalog.resolve(MatchCardCatalog.cardIdForItem(item))));
            var next = current;
            switch (kind) {
                case PICK_HAND -> {
                    // Picking only works with an empty cursor and a known source; otherwise next
                    // stays equal to current and nothing moves.
                    if (current.cursor().empty() && sourceInstanceId != null) {
                        CardInstance source = handOf(playerId).snapshot().stream()
                                .filter(card -> card.instanceId().equals(sourceInstanceId)).findFirst().orElse(null);
                        if (source == null) {
                            throw new MatchRefusal("cardbattle.refusal.card_not_in_hand");
                        }
                        if (!source.definition().isMaterial()) {
                            throw new MatchRefusal("cardbattle.refusal.not_a_crafting_material");
                        }
                        String item = source.definition().materialItemId().toString();
                        // The button decides how much of the stack the cursor takes; taken is read
                        // back from the resulting cursor.
                        next = CraftingPointer.pickHand(current,
                                new CraftingPointer.Pile(item, source.count()), button);
                        int taken = next.cursor().count();
                        // A full pick removes the whole instance in one call; a partial pick
                        // removes one card at a time, for example two removeOne calls when 2 of 5
                        // are taken.
                        if (taken == source.count()) {
                            handOf(playerId).remove(sourceInstanceId);
                        } else {
                            for (int index = 0; index < taken; index++) {
                                handOf(playerId).removeOne(sourceInstanceId);
                            }
                        }
                    }
                }
                case CLICK -> next = CraftingPointer.click(current, slot, button, limits);
                case DISTRIBUTE -> next = CraftingPointer.distribute(current, mask, button, limits);
                case QUICK_MOVE -> {
                    // mask is a bit set of grid slots; zero means there is no destination slot.
                    if (mask == 0) {
                        /* No destination: return the slot (or half of it) to the hand. */
                        int whole = craftingGridCountsByPlayer.get(playerId)[slot];
                        // Button 1 returns half, rounded down, so 5 cards return 2 and leave 3;
                        // any other button returns the whole slot.
                        releaseSlot(playerId, slot, button == 1 ? whole / 2 : whole);
                        // releaseSlot changed the arrays directly, so the snapshot is rebuilt.
                        next = craftingPointerState(playerId);
                    } else {
                        // Exactly one destination bit is allowed; numberOfTrailingZeros turns it
                        // into a slot index, so mask 0b100 targets slot 2.
                        if (Integer.bitCount(mask) != 1) {
                            throw new IllegalArgumentException("Expected one destination slot");
                        }
                        next = CraftingPointer.move(
                                current, slot, Integer.numberOfTrailingZeros(mask), button == 1, limits);
                    }
                }
                case RETURN -> {
                    var held = craftingPointer(playerId);
                    // Button 1 hands back one card and keeps the rest on the cursor; the cursor is
                    // shrunk before the card is added to the hand.
                    if (button == 1 && !held.empty()) {
                        craftingPointers.put(playerId, held.withCount(held.count() - 1));
                        addResourceOverflow(playerId, held.item(), 1);
                    } else {
                        // Any other button returns the whole cursor.
                        returnCraftingPointer(playerId);
                    }
                    next = craftingPointerState(playerId);
                }
                case CLOSE -> {
                    // The cursor goes back first, then all nine slots, all through
                    // addResourceOverflow, so closing never loses cards to the hand limit.
                    returnCraftingPointer(playerId);
                    for (int index = 0; index < 9; index++) {
                        releaseSlot(playerId, index);
                    }
                    next = craftingPointerState(playerId);
                }
                case CRAFT -> {
                    // craftGrid takes one card from every occupied slot and grants the output,
                    // both through the arrays, so the state is rebuilt afterwards.
                    craftGrid(level, playerId);
                    next = craftingPointerState(playerId);
                }
                case CRAFT_ALL -> {
                    // The configured batch cap is floored at 1, so a zero or negative setting
                    // still crafts at most once.
                    int maximum = GameConfig.integer("craft.max_batch");
                    craftGridAll(level, playerId, Math.max(1, maximum));
                    next = craftingPointerState(playerId);
                }
            }
            // Writes back grid and cursor even when nothing changed; this is where the CLICK,
            // DISTRIBUTE and move results land.
            writeCraftingPointerState(playerId, next);
            // A frame that reaches here sets the flag back to true, clearing a refusal from an
            // earlier frame.
            craftingAccepted.put(playerId, true);
            return true;
        } catch (RuntimeException refused) {
            // Any runtime failure marks the last input as refused for the client, then the
            // exception goes on to the caller; changes made before the throw stay in place.
            craftingAccepted.put(playerId, false);
            throw refused;
        }
    }

    private CraftingPointer.State craftingPointerState(UUID playerId) {
        // Builds the nine-slot view from the two arrays; a null id or a zero count both become
        // EMPTY.
        ArrayList<CraftingPointer.Pile> slots = new ArrayList<>(9);
        String[] items = craftingGridsByPlayer.get(playerId);
        int[] counts = craftingGridCountsByPlayer.get(playerId);
        for (int index = 0; index < 9; index++) {
            slots.add(items[index] == null || counts[index] == 0
                    ? CraftingPointer.Pile.EMPTY
                    : new CraftingPointer.Pile(items[index], counts[index]));
        }
        return new CraftingPointer.State(slots, craftingPointer(playerId));
    }

    private void writeCraftingPointerState(UUID playerId, CraftingPointer.State next) {
        // Inverse of craftingPointerState: empty piles store a null id, so the two arrays stay in
        // step.
        String[] items = craftingGridsByPlayer.get(playerId);
        int[] counts = craftingGridCountsByPlayer.get(playerId);
        for (int index = 0; index < 9; index++) {
            var pile = next.slots().get(index);
            items[index] = pile.empty() ? null : pile.item();
            counts[index] = pile.count();
        }
        // The cursor is stored even when empty, so later reads find an explicit EMPTY.
        craftingPointers.put(playerId, next.cursor());
    }

    /** Returns the cursor pile to the hand, ignoring the hand limit. */
    public synchronized void returnCraftingPointer(UUID playerId) {
        // Nothing to do when the cursor is empty.
        var pile = craftingPointer(playerId);
        if (pile.empty()) {
            return;
        }
        // The cursor is cleared before the cards are added, so a throw while adding cannot leave
        // the same cards in two places.
        craftingPointers.put(playerId, CraftingPointer.Pile.EMPTY);
        addResourceOverflow(playerId, pile.item(), pile.count());
    }

    /** Moves the hand's whole count of a material into a grid slot; a null item clears the slot. */
    public synchronized void setCraftingGridSlot(UUID playerId, int slot, String materialItemId) {
        // Clearing a slot (null) is allowed outside the turn; placing a material is not.
        if (materialItemId != null && !canAct(playerId)) {
            throw new MatchRefusal("cardbattle.refusal.not_your_turn");
        }
        // Slots are 0 to 8; anything else is refused with the slot number as the argument.
        if (slot < 0 || slot >= 9) {
            throw new MatchRefusal("cardbattle.refusal.craft_slot_out_of_range", String.valueOf(slot));
        }
        if (materialItemId == null) {
            releaseSlot(playerId, slot);
            return;
        }
        // Takes the hand's entire count of that material in one move.
        int amount = handOf(playerId).materialCount(materialItemId);
        if (amount <= 0 || !handOf(playerId).consumeMaterial(materialItemId, amount)) {
            throw new MatchRefusal("cardbattle.refusal.not_in_inventory", materialItemId);
        }
        String[] grid = craftingGridsByPlayer.get(playerId);
        int[] counts = craftingGridCountsByPlayer.get(playerId);
        // The same material stacks onto the slot; a different one first sends the old contents
        // back to the hand.
        if (materialItemId.equals(grid[slot])) {
            counts[slot] += amount;
        } else {
            if (grid[slot] != null) {
                releaseSlot(playerId, slot);
            }
            grid[slot] = materialItemId;
            counts[slot] = amount;
        }
    }

    /** Moves one card of a hand stack into a grid slot. */
    public synchronized void reserveOne(UUID playerId, int slot, UUID instanceId) {
        // Moves one card only; the rest of the stack stays in the hand.
        if (!canAct(playerId)) {
            throw new MatchRefusal("cardbattle.refusal.not_your_turn");
        }
        if (slot < 0 || slot >= 9) {
            throw new MatchRefusal("cardbattle.refusal.craft_slot_out_of_range", String.valueOf(slot));
        }
        // An unknown instance id throws IllegalStateException here, not a MatchRefusal.
        CardInstance source = handOf(playerId).snapshot().stream()
                .filter(card -> card.instanceId().equals(instanceId)).findFirst()
                .orElseThrow(() -> new IllegalStateException("That card is not in your hand"));
        // Only material cards carry a material item id, so anything else is refused.
        String item = source.definition().isMaterial() ? source.definition().materialItemId().toString() : null;
        if (item == null) {
            throw new MatchRefusal("cardbattle.refusal.not_a_crafting_material");
        }
        // removeOne reports whether a card was removed; false means the card vanished between the
        // snapshot and the removal.
        if (!handOf(playerId).removeOne(instanceId)) {
            throw new MatchRefusal("cardbattle.refusal.card_not_in_hand");
        }
        String[] grid = craftingGridsByPlayer.get(playerId);
        int[] counts = craftingGridCountsByPlayer.get(playerId);
        // Same rule as setCraftingGridSlot: the same item adds one, a different item first returns
        // what the slot held.
        if (item.equals(grid[slot])) {
            counts[slot]++;
        } else {
            if (grid[slot] != null) {
                releaseSlot(playerId, slot);
            }
            grid[slot] = item;
            counts[slot] = 1;
        }
    }

    /** Moves a whole hand stack into a grid slot. */
    public synchronized void reserveStack(UUID playerId, int slot, UUID instanceId) {
        // Unlike setCraftingGridSlot, which takes every card of a material, this moves only the
        // picked instance's stack.
        if (!canAct(playerId)) {
            throw new MatchRefusal("cardbattle.refusal.not_your_turn");
        }
        if (slot < 0 || slot >= 9) {
            throw new MatchRefusal("cardbattle.refusal.craft_slot_out_of_range", String.valueOf(slot));
        }
        var source = handOf(playerId).snapshot().stream()
                .filter(card -> card.instanceId().equals(instanceId)).findFirst()
                .orElseThrow(() -> new IllegalStateException("That card is not in your hand"));
        String item = source.definition().isMaterial() ? source.definition().materialItemId().toString() : null;
        if (item == null) {
            throw new MatchRefusal("cardbattle.refusal.not_a_crafting_material");
        }
        // The removed instance's count is what moves; a failed removal yields 0 and is refused
        // below.
        int removed = handOf(playerId).remove(instanceId).map(CardInstance::count).orElse(0);
        if (removed <= 0) {
            throw new MatchRefusal("cardbattle.refusal.card_not_in_hand");
        }
        String[] grid = craftingGridsByPlayer.get(playerId);
        int[] counts = craftingGridCountsByPlayer.get(playerId);
        // Merges onto the same item or replaces a different one after returning it to the hand.
        if (item.equals(grid[slot])) {
            counts[slot] += removed;
        } else {
            if (grid[slot] != null) {
                releaseSlot(playerId, slot);
            }
            grid[slot] = item;
            counts[slot] = removed;
        }
    }

    /**
     * Returns up to [amount] cards from a grid slot to the hand, ignoring the hand limit.
     */
    private int releaseSlot(UUID playerId, int slot, int amount) {
        // Moves up to amount cards from the slot back to the hand and returns how many moved.
        String[] grid = craftingGridsByPlayer.get(playerId);
        int[] counts = craftingGridCountsByPlayer.get(playerId);
        String item = grid[slot];
        int available = counts[slot];
        // amount is clamped to what the slot holds: asking for 10 from a slot of 3 takes 3, and a
        // negative amount takes nothing.
        int taken = Math.max(0, Math.min(amount, available));
        if (item == null || taken == 0) {
            return 0;
        }
        counts[slot] = available - taken;
        // An emptied slot also drops its item id, keeping the two arrays in step.
        if (counts[slot] == 0) {
            grid[slot] = null;
        }
        // Cards go back through addResourceOverflow, so the hand limit can never block taking them
        // back.
        addResourceOverflow(playerId, item, taken);
        return taken;
    }

    private void releaseSlot(UUID playerId, int slot) {
        // Releases the slot's whole count.
        releaseSlot(playerId, slot, craftingGridCountsByPlayer.get(playerId)[slot]);
    }

    /** Half of a reserved count, rounded down; a single card cannot be halved. */
    public static int halfOf(int held) { return Math.max(0, held) / 2; }

    public synchronized int returnHalfFromCraftingSlot(UUID playerId, int slot) {
        // Same range check as the other grid methods.
        if (slot < 0 || slot >= 9) {
            throw new MatchRefusal("cardbattle.refusal.craft_slot_out_of_range", String.valueOf(slot));
        }
        int held = craftingGridCountsByPlayer.get(playerId)[slot];
        // halfOf rounds down, so a slot of 1 cannot be halved and is refused, while 7 gives back 3
        // and keeps 4.
        int half = halfOf(held);
        if (half == 0) {
            throw new MatchRefusal("cardbattle.refusal.nothing_to_halve");
        }
        return releaseSlot(playerId, slot, half);
    }

    /** How many cards sit on each of the nine grid slots, by position, empty slots included. */
    public synchronized List<Integer> craftingGridCounts(UUID playerId) {
        // Counts are listed by slot position, zero for empty slots, in an unmodifiable copy.
        int[] counts = craftingGridCountsByPlayer.get(playerId);
        List<Integer> out = new ArrayList<>(counts.length);
        for (int value : counts) {
            out.add(value);
        }
        return Collections.unmodifiableList(out);
    }

    /** Grid contents summed per material. */
    private Map<String, Integer> gridPool(UUID playerId) {
        // Sums each material over all slots: planks in two slots with 3 and 2 cards give a pool
        // entry of 5.
        Map<String, Integer> pool = new HashMap<>();
        String[] grid = craftingGridsByPlayer.get(playerId);
        int[] counts = craftingGridCountsByPlayer.get(playerId);
        for (int index = 0; index < grid.length; index++) {
            if (grid[index] != null && counts[index] > 0) {
                pool.merge(grid[index], counts[index], Integer::sum);
            }
        }
        return pool;
    }

    /** Furnace phase as shown to the player. */
    public enum FurnacePhase { EMPTY, LOADED, SMELTING, READY }

    public synchronized FurnacePhase furnacePhase(UUID playerId) {
        // Checked in priority order, so a furnace with a batch pending reads SMELTING even if a
        // finished product also waits.
        FurnaceState state = furnacesByPlayer.get(playerId);
        if (state.pendingOutputItemId != null) {
            return FurnacePhase.SMELTING;
        }
        if (state.productCount > 0) {
            return FurnacePhase.READY;
        }
        if (state.reservedInputCount > 0 || state.reservedFuelCount > 0) {
            return FurnacePhase.LOADED;
        }
        return FurnacePhase.EMPTY;
    }

    /** Item id in the product slot, or empty. */
    public synchronized String furnaceProductItemId(UUID playerId) {
        String item = furnacesByPlayer.get(playerId).productItemId;
        // An empty product slot reads as an empty string, never null.
        return item == null ? "" : item;
    }

    public synchronized int furnaceProductCount(UUID playerId) {
        // Zero means no finished product is waiting.
        return furnacesByPlayer.get(playerId).productCount;
    }

    /** Moves a material into the input or fuel slot; whatever the slot held returns to the hand first. */
    public synchronized void reserveFurnaceSlot(UUID playerId, int slot, String materialItemId) {
        // Order matters: turn check, then the lock while smelting, then the slot's old contents go
        // back to the hand before the new material is taken.
        if (!canAct(playerId)) {
            throw new MatchRefusal("cardbattle.refusal.not_your_turn");
        }
        if (furnacesByPlayer.get(playerId).pendingOutputItemId != null) {
            throw new MatchRefusal("cardbattle.refusal.furnace_locked_cannot_add");
        }
        // Clears the slot before counting the hand, so returned cards of the same material are
        // counted too; a later refusal leaves that return in place.
        clearFurnaceSlot(playerId, slot);
        int held = handOf(playerId).materialCount(materialItemId);
        if (held <= 0) {
            throw new MatchRefusal("cardbattle.refusal.not_in_inventory", materialItemId);
        }
        // At most MAX_INPUT_COUNT cards are loaded, for fuel as well as input; any extra stays in
        // the hand.
        int amount = Math.min(held, SmeltingResolver.MAX_INPUT_COUNT);
        if (!handOf(playerId).consumeMaterial(materialItemId, amount)) {
            throw new MatchRefusal("cardbattle.refusal.not_in_inventory", materialItemId);
        }
        FurnaceState state = furnacesByPlayer.get(playerId);
        // Any slot value other than FURNACE_FUEL loads the input slot.
        if (slot == FURNACE_FUEL) {
            state.reservedFuelItemId = materialItemId;
            state.reservedFuelCount = amount;
        } else {
            state.reservedInputItemId = materialItemId;
            state.reservedInputCount = amount;
        }
    }

    /** Returns the whole slot to the hand; refused while smelting. */
    public synchronized void clearFurnaceSlot(UUID playerId, int slot) {
        // While a batch is pending both slots are locked.
        FurnaceState state = furnacesByPlayer.get(playerId);
        if (state.pendingOutputItemId != null) {
            throw new MatchRefusal("cardbattle.refusal.furnace_locked_cannot_take_back");
        }
        // Returns the whole reserve of the chosen slot.
        returnFromFurnaceSlot(playerId, slot, slot == FURNACE_FUEL ? state.reservedFuelCount : state.reservedInputCount);
    }

    /** Returns up to [amount] cards from a furnace slot to the hand, ignoring the hand limit. */
    private int returnFromFurnaceSlot(UUID playerId, int slot, int amount) {
        FurnaceState state = furnacesByPlayer.get(playerId);
        boolean fuel = slot == FURNACE_FUEL;
        // Picks the fuel or the input fields; any slot other than FURNACE_FUEL means input.
        String item = fuel ? state.reservedFuelItemId : state.reservedInputItemId;
        int reserved = fuel ? state.reservedFuelCount : state.reservedInputCount;
        // Clamped to the reserve, so asking for more than is held returns only what is there.
        int taken = Math.max(0, Math.min(amount, reserved));
        if (item == null || taken == 0) {
            return 0;
        }
        int remaining = reserved - taken;
        if (fuel) {
            state.reservedFuelCount = remaining;
            // Emptying a slot also clears its item id, which furnacePhase and ignition rely on.
            if (remaining == 0) {
                state.reservedFuelItemId = null;
            }
        } else {
            state.reservedInputCount = remaining;
            if (remaining == 0) {
                state.reservedInputItemId = null;
            }
        }
        // The returned cards ignore the hand limit.
        addResourceOverflow(playerId, item, taken);
        return taken;
    }

    /** Returns half of a furnace slot to the hand — same rule as the craft grid. */
    public synchronized int returnHalfFromFurnaceSlot(UUID playerId, int slot) {
        FurnaceState state = furnacesByPlayer.get(playerId);
        // Locked while a batch is pending, the same as clearFurnaceSlot.
        if (state.pendingOutputItemId != null) {
            throw new MatchRefusal("cardbattle.refusal.furnace_locked_cannot_take_back");
        }
        int reserved = slot == FURNACE_FUEL ? state.reservedFuelCount : state.reservedInputCount;
        // Rounded down as in halfOf: a reserve of 1 is refused, and 9 returns 4.
        int half = halfOf(reserved);
        if (half == 0) {
            throw new MatchRefusal("cardbattle.refusal.nothing_to_halve");
        }
        return returnFromFurnaceSlot(playerId, slot, half);
    }

    /** Returns both furnace slots whole. */
    public synchronized void clearFurnace(UUID playerId) {
        // The input is cleared first; if the furnace is locked, the first call throws and neither
        // slot moves.
        clearFurnaceSlot(playerId, FURNACE_INPUT);
        clearFurnaceSlot(playerId, FURNACE_FUEL);
    }

    /** Empty item id means an empty slot. */
    public synchronized String furnaceInputItemId(UUID playerId) {
        String item = furnacesByPlayer.get(playerId).reservedInputItemId;
        // An empty input slot reads as an empty string.
        return item == null ? "" : item;
    }

    public synchronized int furnaceInputCount(UUID playerId) {
        // Zero means nothing is loaded in the input slot.
        return furnacesByPlayer.get(playerId).reservedInputCount;
    }

    public synchronized String furnaceFuelItemId(UUID playerId) {
        // An empty fuel slot reads as an empty string.
        String item = furnacesByPlayer.get(playerId).reservedFuelItemId;
        return item == null ? "" : item;
    }

    public synchronized int furnaceFuelCount(UUID playerId) {
        // Zero means no fuel is loaded.
        return furnacesByPlayer.get(playerId).reservedFuelCount;
    }

    /**
     * Copy of the crafting grid; empty slots are null.
     */
    public synchronized List<String> craftingGrid(UUID playerId) {
        // The array is cloned, so callers cannot change the live grid through the returned list.
        return Collections.unmodifiableList(Arrays.asList(craftingGridsByPlayer.get(playerId).clone()));
    }

    /**
     * Preview of the current grid; empty when it is not the player's turn, the grid is empty or no recipe matches.
     */
    public synchronized Optional<CraftingResolver.Result> previewCraftGrid(ServerLevel level, UUID playerId) {
        // Out of turn there is no preview, so the client shows nothing rather than an error.
        if (!canAct(playerId)) {
            return Optional.empty();
        }
        List<String> grid = craftingGrid(playerId);
        // Blank strings count as empty here as well as nulls.
        if (grid.stream().allMatch(slot -> slot == null || slot.isBlank())) {
            return Optional.empty();
        }
        try {
            // The resolver gets the grid layout and the summed pool; a failure to match throws and
            // is turned into an empty preview.
            return Optional.of(CraftingResolver.craftGrid(level, gridPool(playerId), grid));
        } catch (IllegalArgumentException | IllegalStateException noRecipe) {
            return Optional.empty();
        }
    }

    /** Crafts the grid once, taking one card from every occupied slot. */
    public synchronized CraftResult craftGrid(ServerLevel level, UUID playerId) {
        if (!canAct(playerId)) {
            throw new MatchRefusal("cardbattle.refusal.not_your_turn");
        }
        // A grid that matches no recipe throws here, before any card is taken from the slots.
        CraftingResolver.Result result = CraftingResolver.craftGrid(level, gridPool(playerId), craftingGrid(playerId));
        String[] grid = craftingGridsByPlayer.get(playerId);
        int[] counts = craftingGridCountsByPlayer.get(playerId);
        // Takes one card from each occupied slot whatever the resolver's consumed map says: counts
        // [2, 1, 0] become [1, 0, 0] and slot 1 is cleared.
        for (int index = 0; index < grid.length; index++) {
            if (grid[index] != null && counts[index] > 0 && --counts[index] <= 0) {
                grid[index] = null;
                counts[index] = 0;
            }
        }
        /* Containers left over by the recipe go back to the hand. */
        result.containerRemainders().forEach((itemId, amount) -> addResource(playerId, itemId, amount));
        // Output goes through addResource, so the hand limit applies and any excess is discarded
        // with its own feed row.
        addResource(playerId, result.outputItemId(), result.outputCount());
        // The CRAFT row names the output through feedName.
        note(playerId, ActionKind.CRAFT, feedName(result.outputItemId()), result.outputCount(), -1);
        return new CraftResult(result.outputItemId(), result.outputCount(), result.consumed());
    }

    public synchronized MatchUtilityState.Snapshot utilitySnapshot(UUID playerId) {
        // Returns a snapshot, so later counter changes do not show in it.
        return utilityStates.get(playerId).snapshot();
    }

    /** Whether this many of the item would fit in the hand. */
    public synchronized boolean canAccept(UUID playerId, String itemIdOrCardId, int amount) {
        // Zero or negative amounts always fit.
        if (amount <= 0) {
            return true;
        }
        PlayerHand hand = handOf(playerId);
        CardDefinition definition =
                MatchCardCatalog.resolve(MatchCardCatalog.cardIdForItem(itemIdOrCardId));
        // Stack size floored at 1, matching the limit used by the crafting cursor.
        int perStack = Math.max(1, stackLimits.applyAsInt(definition));
        int room = 0;
        for (CardInstance stack : hand.snapshot()) {
            if (!stack.definition().id().equals(definition.id())) {
                continue;
            }
            // Room left in existing stacks of the same card.
            room += Math.max(0, perStack - stack.count());
        }
        int freeSlots = Math.max(0, handLimit(playerId) - hand.size());
        // With stack size 64, one stack of 60, limit 10 and 9 slots used: 4 + 1 * 64 = 68, so up
        // to 68 copies fit.
        return room + freeSlots * perStack >= amount;
    }

    /** Crafts up to maxBatches times; stops when the recipe runs out or the output would not fit.
     *  Returns batches crafted. */
    public synchronized int craftGridAll(ServerLevel level, UUID playerId, int maxBatches) {
        if (!canAct(playerId)) {
            throw new MatchRefusal("cardbattle.refusal.not_your_turn");
        }
        // The recipe is read once before the loop; the fixed batch count comes from these starting
        // counts.
        String[] recipe = craftingGrid(playerId).toArray(new String[0]);
        int[] recipeCounts = craftingGridCountsByPlayer.get(playerId).clone();
        int batches = maxBatches;
        for (int index = 0; index < recipe.length; index++) {
            if (recipe[index] != null) {
                // Each batch takes one card from every occupied slot, so the smallest occupied
                // slot bounds the batches: counts 3 and 5 with a cap of 64 allow 3.
                batches = Math.min(batches, recipeCounts[index]);
            }
        }
        int crafted = 0;
        for (int batch = 0; batch < batches; batch++) {
            Optional<CraftingResolver.Result> result = previewCraftGrid(level, playerId);
            // The recipe is matched again before every batch because the grid shrinks; it stops
            // before crafting if the output would not fit, so no output copy is discarded at the
            // hand limit.
            if (result.isEmpty() || !canAccept(playerId, result.get().outputItemId(), result.get().outputCount())) {
                break;
            }
            craftGrid(level, playerId);
            crafted++;
        }
        // Can be less than the computed batches when the recipe stops matching or the hand fills.
        return crafted;
    }

    /**
     * Per-player utility counters.
     */
    public static final class MatchUtilityState {
        /**
         * Only furnaces and chests are changed in this class; the other counters are carried in
         * the snapshot.
         */
        private int boats;
        private int buckets;
        private int ladders;
        private int furnaces;
        private int chests;
        private int wallLayers;

        /**
         * An immutable copy of all six counters.
         */
        public record Snapshot(int boats, int buckets, int ladders, int furnaces, int chests, int wallLayers) {
        }

        private Snapshot snapshot() {
            // Private, so outside code reaches it only through utilitySnapshot.
            return new Snapshot(boats, buckets, ladders, furnaces, chests, wallLayers);
        }
    }

    /**
     * Adds one card, with the same hand-limit discard as every other grant.
     */
    public synchronized PlayerHand.AddOutcome addCardToHand(UUID playerId, String cardId) {
        // Accepts an item id as well, because grantCards converts it.
        return grantCards(playerId, cardId, 1);
    }

    public synchronized void addWallLayers(MapPosition chunk, int layers) {
        // An unread chunk is left alone; the layer total is capped at the configured maximum.
        map.getChunk(chunk).ifPresent(snapshot -> map.setChunk(
                chunk,
                snapshot.withWallLayers(Math.min(GameConfig.integer("world.wall.max_layers"), snapshot.wallLayers() + layers))
        ));
    }

    public synchronized void addLavaLayers(MapPosition chunk, int layers) {
        // Negative amounts are refused; the total is capped like walls.
        if (layers < 0) {
            throw new IllegalArgumentException("Lava layer amount cannot be negative");
        }
        map.getChunk(chunk).ifPresent(snapshot -> map.setChunk(
                chunk,
                snapshot.withLavaLayers(Math.min(GameConfig.integer("world.lava.max_layers"), snapshot.lavaLayers() + layers))
        ));
    }

    public synchronized void unlockFurnace(UUID playerId) {
        // Each call adds one furnace up to the configured maximum; further calls change nothing.
        utilityStates.get(playerId).furnaces = Math.min(GameConfig.integer("furnace.max_count"), utilityStates.get(playerId).furnaces + 1);
    }

    public synchronized int furnaceCount(UUID playerId) {
        // This count gates ignition and is passed to FurnaceBatch.plan.
        return utilityStates.get(playerId).furnaces;
    }

    public synchronized void increaseChestLimit(UUID playerId) {
        // Each call adds one chest up to the configured maximum.
        utilityStates.get(playerId).chests = Math.min(GameConfig.integer("card.chest.max_count"), utilityStates.get(playerId).chests + 1);
    }

    /** base + bonus per chest, up to the chest maximum */
    public synchronized int handLimit(UUID playerId) {
        // For example base 10, bonus 5 and 2 chests give 20; the chest count is capped again here.
        return GameConfig.integer("card.chest.base_hand_limit")
                + Math.min(GameConfig.integer("card.chest.max_count"), utilityStates.get(playerId).chests) * GameConfig.integer("card.chest.hand_limit_bonus");
    }

    /** Applies held boat and ladder/water bucket passives to a move's base cost. */
    public synchronized double adjustMoveBaseCost(UUID playerId, double base, String biomeId) {
        // The pool is read from the biome of the chunk being left.
        GatherPoolType pool = GatherPoolType.fromBiomeId(biomeId);
        double adjusted = base;
        boolean boat = false;
        boolean ladderOrWaterBucket = false;
        // Any matching card anywhere in the hand counts once; extra copies add no further
        // discount.
        for (CardInstance card : handOf(playerId).snapshot()) {
            Optional<UtilityCardEffects.Effect> effect = UtilityCardEffects.get(card.definition().id().toString());
            if (effect.isEmpty()) {
                continue;
            }
            if (effect.get() == UtilityCardEffects.Effect.BOAT_PASSIVE) {
                boat = true;
            }
            if (effect.get() == UtilityCardEffects.Effect.LADDER_PASSIVE || effect.get() == UtilityCardEffects.Effect.WATER_BUCKET_PASSIVE) {
                ladderOrWaterBucket = true;
            }
        }
        // Boats multiply the cost on ocean and river chunks only.
        if ((pool == GatherPoolType.OCEAN || pool == GatherPoolType.RIVER) && boat) {
            adjusted *= GameConfig.decimal("movement.boat_cost_multiplier");
        }
        // On mountains the reduction is subtracted and floored at zero: base 3.0 less 1.0 gives
        // 2.0, and base 0.5 less 1.0 gives 0.0.
        if (pool == GatherPoolType.MOUNTAIN && ladderOrWaterBucket) {
            adjusted = Math.max(0.0, adjusted - GameConfig.decimal("movement.mountain_cost_reduction"));
        }
        return adjusted;
    }

    /**
     * Crafts a named output from the whole hand rather than from the grid.
     */
    public synchronized CraftResult craft(ServerLevel level, UUID playerId, String requestedOutputItemId) {
        if (!canAct(playerId)) {
            throw new MatchRefusal("cardbattle.refusal.not_your_turn");
        }
        // The resolver picks ingredients from a snapshot of material counts, and each one is then
        // removed for real.
        Map<String, Integer> inventory = resourceSnapshot(playerId);
        CraftingResolver.Result result = CraftingResolver.craft(level, inventory, requestedOutputItemId);
        for (Map.Entry<String, Integer> consumed : result.consumed().entrySet()) {
            // A false return means the hand no longer holds what the snapshot showed, so crafting
            // stops with an exception.
            if (!removeResource(playerId, consumed.getKey(), consumed.getValue())) {
                throw new IllegalStateException("Crafting ingredients changed during resolution");
            }
        }
        /* Containers left over by the recipe go back to the hand. */
        result.containerRemainders().forEach((itemId, amount) -> addResource(playerId, itemId, amount));
        // Output and container remainders respect the hand limit, and any excess is discarded and
        // noted.
        addResource(playerId, result.outputItemId(), result.outputCount());
        note(playerId, ActionKind.CRAFT, feedName(result.outputItemId()), result.outputCount(), -1);
        return new CraftResult(result.outputItemId(), result.outputCount(), result.consumed());
    }

    /**
     * Reports the output and the ingredient counts the resolver consumed.
     */
    public record CraftResult(String outputItemId, int outputCount, Map<String, Integer> consumed) {
    }

    /** Seam for deterministic smelting resolution in unit tests; production uses SmeltingResolver. */
    @FunctionalInterface
    public interface SmeltResolver {
        /**
         * Given the batch's input count, not the whole reserve.
         */
        SmeltingResolver.Result resolve(ServerLevel level, String inputItemId, int inputCount, String fuelItemId);
    }

    /** Starts a smelting batch; refusals are also noted in the feed. */
    public synchronized IgniteResult igniteFurnace(ServerLevel level, UUID playerId) {
        // Refusals that reach the catch are written to the player's own feed and then rethrown.
        try {
            return igniteFurnaceChecked(level, playerId);
        } catch (IllegalArgumentException | IllegalStateException refused) {
            noteFailureFor(playerId, refused);
            throw refused;
        }
    }

    private IgniteResult igniteFurnaceChecked(ServerLevel level, UUID playerId) {
        // Checks run in a fixed order, so the client always gets the first unmet condition as the
        // refusal.
        if (!canAct(playerId)) {
            throw new MatchRefusal("cardbattle.refusal.not_your_turn");
        }
        FurnaceState state = furnacesByPlayer.get(playerId);
        // A player with no furnace built cannot ignite.
        if (utilityStates.get(playerId).furnaces <= 0) {
            throw new MatchRefusal("cardbattle.refusal.craft_furnace_first");
        }
        // usedThisTurn is reset for a player only at the start of their turn, in endTurn.
        if (state.usedThisTurn >= GameConfig.integer("smelt.max_batches_per_turn")) {
            throw new MatchRefusal("cardbattle.refusal.furnace_already_lit");
        }
        if (state.pendingOutputItemId != null) {
            throw new MatchRefusal("cardbattle.refusal.furnace_already_smelting");
        }
        String inputItemId = state.reservedInputItemId;
        int inputCount = state.reservedInputCount;
        String fuelItemId = state.reservedFuelItemId;
        if (inputItemId == null || inputCount <= 0) {
            throw new MatchRefusal("cardbattle.refusal.furnace_input_missing");
        }
        // At least one fuel card must be loaded.
        if (fuelItemId == null || state.reservedFuelCount < 1) {
            throw new MatchRefusal("cardbattle.refusal.furnace_fuel_missing");
        }
        // Only inputs in the match's smelting catalog can be used.
        if (!MatchCraftingCatalog.isSmeltableGameItem(inputItemId)) {
            throw new MatchRefusal("cardbattle.refusal.input_not_in_catalog", inputItemId);
        }

        // The plan decides how many furnaces work and how much input and fuel the batch uses, from
        // the furnace count and the two reserves.
        FurnaceBatch.Plan batches = FurnaceBatch.plan(
                utilityStates.get(playerId).furnaces, inputCount, state.reservedFuelCount);
        // No working furnace means the fuel cannot cover even one batch.
        if (batches.workingFurnaces() <= 0) {
            throw new MatchRefusal("cardbattle.refusal.furnace_fuel_missing");
        }

        // Resolves the planned input count only, so the input beyond it stays in the reserve.
        SmeltingResolver.Result result = smeltResolver.resolve(level, inputItemId, batches.inputCount(), fuelItemId);
        /* The product slot holds one item type: a different product waiting there blocks ignition. */
        if (state.productCount > 0 && !result.outputItemId().equals(state.productItemId)) {
            throw new MatchRefusal("cardbattle.refusal.product_slot_occupied");
        }
        // Nothing leaves the reserves yet: settleFurnace subtracts input and fuel at the end of
        // the turn, and until then both slots stay locked.
        state.pendingOutputItemId = result.outputItemId();
        state.pendingOutputCount = result.outputCount();
        state.pendingInputCount = batches.inputCount();
        state.pendingFuelCount = batches.fuelCount();
        // Counts toward the per-turn batch cap checked above.
        state.usedThisTurn++;
        note(playerId, ActionKind.SMELT, inputItemId, batches.inputCount(), 1);
        // Reports the planned input count, not the whole reserve.
        return new IgniteResult(inputItemId, batches.inputCount(), fuelItemId);
    }

    /**
     * Production default that uses the live smelting recipes; tests replace it with
     * useSmeltResolver.
     */
    private SmeltResolver smeltResolver = (level, inputItemId, inputCount, fuelItemId) ->
            SmeltingResolver.smelt(level, inputItemId, inputCount, fuelItemId, 1);

    /** Test seam: deterministic smelting without live recipes. */
    synchronized void useSmeltResolver(SmeltResolver resolver) {
        // Null is refused, so ignition always has a resolver.
        this.smeltResolver = Objects.requireNonNull(resolver, "resolver");
    }

    /**
     * Reports what the batch will use.
     */
    public record IgniteResult(String inputItemId, int inputCount, String fuelItemId) {
    }

    /** Takes the finished product into the hand; refusals are also noted in the feed. */
    public synchronized int takeFurnaceProduct(UUID playerId) {
        try {
            // Refusals that reach the catch are written to the player's own feed and then
            // rethrown.
            return takeFurnaceProductChecked(playerId);
        } catch (IllegalStateException notReady) {
            noteFailureFor(playerId, notReady);
            throw notReady;
        }
    }

    private int takeFurnaceProductChecked(UUID playerId) {
        FurnaceState state = furnacesByPlayer.get(playerId);
        // Taking the product also needs the player's turn.
        if (!canAct(playerId)) {
            throw new MatchRefusal("cardbattle.refusal.take_product_not_your_turn");
        }
        // A finished product can be taken even while a new batch is pending; the slot is cleared
        // before the cards are added.
        if (state.productItemId != null && state.productCount > 0) {
            String itemId = state.productItemId;
            int count = state.productCount;
            state.productItemId = null;
            state.productCount = 0;
            // The product ignores the hand limit, so it is never discarded on the way out.
            addResourceOverflow(playerId, itemId, count);
            return count;
        }
        // Nothing to take yet, but a batch is under way.
        if (state.pendingOutputItemId != null) {
            throw new MatchRefusal("cardbattle.refusal.product_still_smelting");
        }
        throw new MatchRefusal("cardbattle.refusal.product_not_ready");
    }

    /** At the end of the player's turn the pending batch lands in the product slot and its input and fuel
     *  leave the reserve. */
    private void settleFurnace(UUID playerId) {
        // Does nothing when no batch is pending, so calling it on every endTurn is harmless.
        FurnaceState state = furnacesByPlayer.get(playerId);
        if (state.pendingOutputItemId == null) {
            return;
        }
        String resultItemId = state.pendingOutputItemId;
        // A batch always yields at least one card.
        int resultCount = Math.max(1, state.pendingOutputCount);
        // Fuel used cannot go past the reserve, and neither count can go below zero.
        int fuelConsumed = Math.min(Math.max(0, state.pendingFuelCount), state.reservedFuelCount);
        int inputConsumed = Math.max(0, state.pendingInputCount);

        // The input reserve keeps whatever the batch did not use; a slot that reaches zero drops
        // its item id.
        state.reservedInputCount = Math.max(0, state.reservedInputCount - inputConsumed);
        if (state.reservedInputCount == 0) {
            state.reservedInputItemId = null;
        }
        state.reservedFuelCount = Math.max(0, state.reservedFuelCount - fuelConsumed);
        if (state.reservedFuelCount == 0) {
            state.reservedFuelItemId = null;
        }
        // Clearing the pending fields unlocks both slots.
        state.pendingOutputItemId = null;
        state.pendingOutputCount = 0;
        state.pendingInputCount = 0;
        state.pendingFuelCount = 0;
        /* Same product merges into the slot; a different one goes straight to the hand. */
        if (state.productCount <= 0) {
            // Empty product slot: the result takes it over.
            state.productItemId = resultItemId;
            state.productCount = resultCount;
        } else if (resultItemId.equals(state.productItemId)) {
            // Same item merges: 3 iron waiting plus a 2-iron batch gives 5.
            state.productCount += resultCount;
        } else {
            // A different item cannot share the slot, so it goes straight to the hand, ignoring
            // the hand limit.
            addResourceOverflow(playerId, resultItemId, resultCount);
        }
        // The SMELT row is noted when the batch lands, as well as at ignition.
        note(playerId, ActionKind.SMELT, resultItemId, resultCount, 1);
    }

    /**
     * Three stages per furnace: reserved slots loaded by the player, a pending batch set at
     * ignition, and a product slot filled when the batch settles.
     */
    private static final class FurnaceState {
        /**
         * Batches started during the current turn; reset when the owner's turn begins.
         */
        private int usedThisTurn;
        private String reservedInputItemId;
        private int reservedInputCount;
        private String reservedFuelItemId;
        private int reservedFuelCount;
        /**
         * Non-null while a batch is pending; this field alone marks the furnace as locked.
         */
        private String pendingOutputItemId;
        private int pendingOutputCount;
        private int pendingInputCount;
        private int pendingFuelCount;
        /* Product slot: 0/null = empty. */
        private String productItemId;
        private int productCount;
    }

    public synchronized GatherActionResult gather(UUID playerId, RandomGenerator random) {
        // Gathering needs the player's turn, a read chunk with known gather info and at least one
        // attempt left.
        if (!canAct(playerId)) {
            throw new MatchRefusal("cardbattle.refusal.not_your_turn");
        }
        MapPosition position = positionOf(playerId);
        // Without a read snapshot of the current chunk there is nothing to gather from.
        ChunkSnapshot chunk = map.getChunk(position)
                .orElseThrow(() -> new IllegalStateException("Current chunk snapshot is not available"));
        if (!chunk.gatherInfoKnown()) {
            throw new IllegalStateException("Gather attempt count is not configured for this chunk");
        }
        if (chunk.remainingGatherAttempts() <= 0) {
            throw new IllegalStateException("No gather attempts remain here");
        }

        PlayerHand hand = handOf(playerId);
        // The plan is worked out from the torch count before any cost is paid.
        int torches = hand.materialCount("minecraft:torch");
        GatheringResolver.PlanResult plan = GatheringResolver.plan(chunk, torches, random);
        // The costs runnable takes torches and writes the updated chunk; the success runnable
        // grants each drop stack and notes one GATHER row per stack.
        ActionResolution payment = resolveAction(
                playerId,
                MatchActionType.GATHER,
                plan.aggregatedBaseHungerCost(),
                () -> {
                    // multiplyExact throws on overflow instead of wrapping to a small or negative
                    // torch count.
                    int requiredTorches = Math.multiplyExact(plan.miningDraws(), GameConfig.integer("gather.torch_per_mining_draw"));
                    // The torches were counted when planning; a shortfall now means the hand
                    // changed in between.
                    if (requiredTorches > 0 && !consumeToDiscard(playerId, "minecraft:torch", requiredTorches)) {
                        throw new IllegalStateException("Torch cards changed during gathering");
                    }
                    map.setChunk(position, plan.updatedChunk());
                },
                () -> {
                    for (GatherDrop drop : plan.drops()) {
                        for (GatherDrop.ResourceStack stack : drop.stacks()) {
                            // Drops respect the hand limit, so excess copies are discarded with
                            // their own feed rows.
                            grantCards(playerId, stack.itemId(), stack.count());
                            note(playerId, ActionKind.GATHER, stack.itemId(), stack.count(), -1);
                        }
                    }
                }
        );

        // Drops and the treasure bonus are reported only when the action executed; the draw counts
        // and cost are always reported.
        GatheringResolver.Result result = new GatheringResolver.Result(
                plan.updatedChunk(),
                plan.poolType(),
                payment.result().actionExecuted() ? plan.drops() : List.of(),
                plan.ordinaryDraws(),
                plan.miningDraws(),
                plan.torchesConsumed(),
                plan.aggregatedBaseHungerCost(),
                payment.result().actionExecuted() && plan.treasureBonusTriggered()
        );
        // The inventory snapshot is taken after grants, so it shows the drops that fit.
        return new GatherActionResult(payment, result, resourceSnapshot(playerId));
    }

    public record GatherActionResult(
            ActionResolution payment,
            GatheringResolver.Result gather,
            Map<String, Integer> privateInventorySnapshot
    ) {
        public GatherActionResult {
            // Copied so the result does not change with later hand changes.
            privateInventorySnapshot = Map.copyOf(privateInventorySnapshot);
        }
    }

    /** Shared discard pile of both players. */
    public synchronized List<CardInstance> discardPileSnapshot() {
        // An immutable copy of the shared pile, oldest first.
        return List.copyOf(discardPile);
    }

    public synchronized ActionResolution resolveAction(
            UUID playerId,
            MatchActionType actionType,
            double adjustedBaseHungerCost,
            Runnable successEffect
    ) {
        // Overload with no separate costs step.
        return resolveAction(playerId, actionType, adjustedBaseHungerCost, () -> {
        }, successEffect);
    }

    public synchronized ActionResolution resolveAction(
            UUID playerId,
            MatchActionType actionType,
            double adjustedBaseHungerCost,
            Runnable actionCosts,
            Runnable successEffect
    ) {
        // Moves have their own resolver with wall and lava rules, so they are refused here.
        if (!canAct(playerId)) {
            throw new MatchRefusal("cardbattle.refusal.not_your_turn");
        }
        if (actionType == MatchActionType.MOVE) {
            throw new IllegalArgumentException("Use the movement action resolver");
        }
        // Walls on the player's own chunk raise the cost; an unread chunk counts as no walls.
        int wallLayers = map.getChunk(positionOf(playerId)).map(ChunkSnapshot::wallLayers).orElse(0);
        double finalHungerCost = MatchActionRules.adjustedHungerCost(actionType, adjustedBaseHungerCost, wallLayers);
        return resolveActionAt(playerId, finalHungerCost, actionCosts, successEffect);
    }

    /** Card plays cost the card's base hunger, adjusted for walls. */
    private synchronized ActionResolution resolveCardPlay(
            UUID playerId,
            double cardFlatCost,
            Runnable actionCosts,
            Runnable successEffect
    ) {
        // Card plays skip MatchActionRules and use the card's own flat cost, adjusted only for
        // walls.
        if (!canAct(playerId)) {
            throw new MatchRefusal("cardbattle.refusal.not_your_turn");
        }
        int wallLayers = map.getChunk(positionOf(playerId)).map(ChunkSnapshot::wallLayers).orElse(0);
        // Shares the lava, totem and defeat handling with every other action.
        return resolveActionAt(playerId, HungerCostCalculator.cardPlayCost(cardFlatCost, wallLayers), actionCosts, successEffect);
    }

    private ActionResolution resolveActionAt(
            UUID playerId,
            double finalHungerCost,
            Runnable actionCosts,
            Runnable successEffect
    ) {
        // Any lava layer at all deals the same flat damage; the layer count does not scale it.
        int lavaLayers = map.getChunk(positionOf(playerId)).map(ChunkSnapshot::lavaLayers).orElse(0);
        double lavaDamage = lavaLayers > 0 ? GameConfig.decimal("world.lava.action_damage") : 0.0;
        MatchPlayerState player = playerState(playerId);
        MatchActionResolver.ActionResult result = MatchActionResolver.resolve(player, finalHungerCost, actionCosts, successEffect, lavaDamage);
        // A totem used up during payment is discarded from the hand and counted for the flash.
        if (result.totemTriggered()) {
            consumeTotemItem(playerId);
        }
        // A defeat during payment ends the match with the other player as winner.
        if (result.playerDefeated()) {
            finishWithWinner(playerId);
        }
        return new ActionResolution(finalHungerCost, result);
    }

    /** Plays a hand card by card id. */
    public synchronized PlayCardResult playCard(UUID playerId, String cardId, ServerLevel level, RandomGenerator random) {
        // Executes by card id, so any copy of that card in the hand may be the one used.
        PlayCardResult played = executeCard(playerId, cardId, level, random);
        // Only executed plays reach the feed; refusals throw before this line.
        recordIfExecuted(playerId, cardId, played);
        return played;
    }

    private PlayCardResult executeCard(UUID playerId, String cardId, ServerLevel level, RandomGenerator random) {
        // Each card kind is dispatched to its own play path after the turn and ownership checks.
        if (!canAct(playerId)) {
            throw new MatchRefusal("cardbattle.refusal.not_your_turn");
        }
        CardDefinition definition = MatchCardCatalog.resolve(cardId);
        if (handOf(playerId).countOf(definition.id().toString()) < 1) {
            throw new MatchRefusal("cardbattle.refusal.card_not_in_hand");
        }
        // The number of copies held is passed to effect cards through their context.
        int held = handOf(playerId).countOf(definition.id().toString());
        return switch (definition.kind()) {
            // Played by id, a resource discards exactly one copy, unlike playCardInstance, which
            // discards the whole picked stack.
            case RESOURCE -> discardOneResource(playerId, definition);
            case UTILITY_PASSIVE -> throw new IllegalArgumentException("Passive cards act while they stay in the hand and cannot be played");
            // A weapon is picked through the hand's weapon lookup for that id.
            case WEAPON -> playWeaponCard(playerId, handOf(playerId).weaponInstanceFor(definition.id().toString())
                    .orElseThrow(() -> new MatchRefusal("cardbattle.refusal.card_not_in_hand")), random);
            case ARMOR -> playArmorCard(playerId, definition);
            // Active utility cards with a registered effect use the effect system; the rest use
            // UtilityCardEffectResolver.
            case UTILITY_ACTIVE -> isEffectCard(definition.id().toString())
                    ? playEffectCard(playerId, definition, held)
                    : playUtilityCard(playerId, definition, random);
            case FOOD -> playFoodCard(playerId, definition);
        };
    }

    /** Only executed plays reach the feed. */
    private void recordIfExecuted(UUID playerId, String cardId, PlayCardResult result) {
        // Interrupted plays leave no row in the feed.
        if (!result.resolution().result().actionExecuted()) {
            return;
        }
        recordPlayedCard(playerId, cardId, result.playedCount(), result.blockingCardId(), result.attackAnimationType(), result.defenderDamaged());
    }

    private void recordPlayedCard(UUID playerId, String cardId, int playedCount, String blockingCardId, int attackAnimationType, boolean defenderDamaged) {
        // Animation type and damage flag share one int in the feed's value slot.
        int value = AttackAnimationType.pack(attackAnimationType, defenderDamaged);
        note(playerId, ActionKind.PLAY, cardId, playedCount, value);
        if (blockingCardId != null) {
            /* The block is recorded as the opponent's action. */
            note(opponentState(playerId).playerId(), ActionKind.BLOCK, feedName(blockingCardId), 1, -1);
        }
    }

    /**
     * Pays the discard cost first; the card leaves the hand only if the action executed.
     */
    private PlayCardResult discardOneResource(UUID playerId, CardDefinition definition) {
        String itemId = definition.id().toString();
        ActionResolution resolution = resolveAction(
                playerId,
                MatchActionType.DISCARD_RESOURCE,
                GameConfig.decimal("action.discard_resource_hunger"),
                () -> {
                });
        if (!resolution.result().actionExecuted()) {
            return new PlayCardResult(resolution, "Action interrupted; the resource card stays in your hand.");
        }
        // One copy goes to the discard pile through consumeFromHand.
        consumeFromHand(playerId, itemId, 1);
        return new PlayCardResult(resolution, "Discarded 1x " + itemId + ".", null, 0, false, 1);
    }

    /** Discards a whole resource stack. */
    private PlayCardResult playResourceCard(UUID playerId, UUID instanceId, CardDefinition definition, int discardCount) {
        // Like discardOneResource, but the whole picked stack goes.
        String itemId = definition.id().toString();
        ActionResolution resolution = resolveAction(
                playerId,
                MatchActionType.DISCARD_RESOURCE,
                GameConfig.decimal("action.discard_resource_hunger"),
                () -> {
                });
        if (!resolution.result().actionExecuted()) {
            return new PlayCardResult(resolution, "Action interrupted; the resource card stays in your hand.");
        }
        // The message and the played count use the stack's count, with a floor of 1.
        int thrown = Math.max(1, discardCount);
        // The removed instance itself goes to the pile, keeping its instance id and count.
        handOf(playerId).remove(instanceId).ifPresent(discardPile::add);
        return new PlayCardResult(resolution, "Discarded " + thrown + "x " + itemId + ".", null, 0, false, thrown);
    }

    /**
     * Plays a hand card by instance id, so the picked copy is the one that is used.
     */
    public synchronized PlayCardResult playCardInstance(
            UUID playerId,
            UUID instanceId,
            ServerLevel level,
            RandomGenerator random
    ) {
        // The turn is checked before looking the card up, so an out-of-turn play is refused even
        // for a card the player holds.
        if (!canAct(playerId)) {
            throw new MatchRefusal("cardbattle.refusal.not_your_turn");
        }
        /* The weapon card is looked up separately when it is not in the hand snapshot. */
        CardInstance instance = handOf(playerId).snapshot().stream()
                .filter(card -> card.instanceId().equals(instanceId))
                .findFirst()
                .or(() -> handOf(playerId).weaponCard().filter(card -> card.instanceId().equals(instanceId)))
                .orElseThrow(() -> new IllegalArgumentException("That card is not in your hand"));
        // The card id is taken from the picked instance.
        String cardId = instance.definition().id().toString();
        PlayCardResult played;
        // Resources and weapons use the picked instance; every other kind falls back to
        // executeCard by card id.
        if (instance.definition().kind() == CardKind.RESOURCE) {
            played = playResourceCard(playerId, instanceId, instance.definition(), instance.count());
        } else if (instance.definition().kind() == CardKind.WEAPON) {
            played = playWeaponCard(playerId, instance, random);
        } else {
            played = executeCard(playerId, cardId, level, random);
        }
        // Feed recording is shared by all three paths.
        recordIfExecuted(playerId, cardId, played);
        return played;
    }

    private PlayCardResult playWeaponCard(UUID playerId, CardInstance weaponCard, RandomGenerator random) {
        String weaponId = weaponCard.definition().id().toString();
        // Whether the defender stands on an ocean chunk decides which armor environment the hit
        // uses.
        WeaponAttackResult attack = attackWithInstance(
                playerId,
                weaponCard.instanceId(),
                playerInOcean(opponentState(playerId).playerId()),
                random
        );
        // The attacker's own payment result; its totem flag means the attack was cut short.
        MatchActionResolver.ActionResult action = attack.payment().result();
        StringBuilder message = new StringBuilder()
                .append("Attacked with ")
                .append(weaponId)
                .append(" for ")
                .append(attack.rawDamage())
                .append(" damage");
        // The attacker's totem and a shield block are reported as alternatives, with the totem
        // taking precedence.
        if (action.totemTriggered()) {
            message.append("; your totem triggered and the attack was interrupted");
        } else if (attack.shieldBlocked()) {
            message.append("; blocked by a shield");
        }
        if (attack.defenderTotemTriggered()) {
            message.append("; the defender's totem triggered");
        }
        if (attack.weaponBroke()) {
            message.append("; the ").append(weaponId).append(" broke");
        }
        // A weapon play always counts as one card played.
        return new PlayCardResult(attack.payment(), message.append('.').toString(), attack.blockingCardId(), attack.animationType(), attack.defenderDamaged(), 1);
    }

    private PlayCardResult playArmorCard(UUID playerId, CardDefinition definition) {
        String itemId = definition.id().toString();
        // Armor needs both an equipment slot and an armor profile; checking before payment keeps
        // hunger from being spent on unusable armor.
        MatchEquipmentSlot slot = ArmorProfiles.slotForItemId(itemId)
                .orElseThrow(() -> new IllegalArgumentException("No equipment slot for " + itemId));
        if (ArmorProfiles.forItemId(itemId).isEmpty()) {
            throw new IllegalArgumentException("No confirmed armor profile for " + itemId);
        }
        // Wearing armor costs the flat card hunger.
        ActionResolution resolution = resolveAction(
                playerId,
                MatchActionType.PLAY_CARD,
                GameConfig.decimal("action.card_hunger"),
                () -> {
                });
        if (!resolution.result().actionExecuted()) {
            return new PlayCardResult(resolution, "Action interrupted; the armor card stays in your hand.");
        }
        // The card leaves the hand only after the payment executed, and is then worn in its slot.
        consumeFromHand(playerId, itemId, 1);
        playerState(playerId).equipConfiguredArmor(slot, itemId);
        return new PlayCardResult(resolution, "Wore " + itemId + " in " + slot + ".", null, 0, false, 1);
    }

    private PlayCardResult playUtilityCard(UUID playerId, CardDefinition definition, RandomGenerator random) {
        String cardId = definition.id().toString();
        // Only checked for existence here; the effect itself runs in UtilityCardEffectResolver
        // below.
        UtilityCardEffects.get(cardId).orElseThrow(
                () -> new IllegalArgumentException("Card has no implemented match effect yet"));
        ActionResolution resolution = resolveAction(
                playerId,
                MatchActionType.PLAY_CARD,
                GameConfig.decimal("action.card_hunger"),
                () -> {
                });
        if (!resolution.result().actionExecuted()) {
            return new PlayCardResult(resolution, "Action interrupted; the card stays in your hand.");
        }
        // The card goes to the discard pile before the effect is applied.
        consumeFromHand(playerId, cardId, 1);
        // The resolver gets this match, so the effect can change any part of the state.
        String message = UtilityCardEffectResolver.apply(this, playerState(playerId), cardId, random).message();
        return new PlayCardResult(resolution, message, null, 0, false, 1);
    }

    private static boolean isEffectCard(String cardId) {
        // A registered effect decides which play path an active utility card takes.
        return EffectRegistry.find(cardId).isPresent();
    }

    private PlayCardResult playEffectCard(UUID playerId, CardDefinition definition, int count) {
        String cardId = definition.id().toString();
        // executeCard routes here only when the effect exists, so this throw guards direct misuse.
        CardEffect effect = EffectRegistry.find(cardId)
                .orElseThrow(() -> new IllegalArgumentException("No registered effect for " + cardId));
        EffectContext context = new EffectContext(this, playerId, cardId, count);
        // The condition is tested before payment, so an unmet condition costs no hunger.
        if (!effect.canPlay(context)) {
            throw new MatchRefusal("cardbattle.refusal.effect_condition_unmet");
        }
        /* The card leaves the hand only when the effect runs. */
        ActionResolution resolution = resolveCardPlay(playerId, CardFaceValues.cardPlayBaseHunger(cardId), () -> {
        }, () -> {
            // The card is consumed inside the success runnable, so it leaves the hand only when
            // the effect runs.
            consumeFromHand(playerId, cardId, 1);
            effect.resolve(context);
        });
        // An interrupted play keeps the card and reports so.
        if (!resolution.result().actionExecuted()) {
            return new PlayCardResult(resolution, "Action interrupted; the card stays in your hand.");
        }
        return new PlayCardResult(resolution, "Played " + cardId + ".", null, 0, false, 1);
    }

    private PlayCardResult playFoodCard(UUID playerId, CardDefinition definition) {
        String cardId = definition.id().toString();
        // The amount comes from the food value table for this card.
        double restored = FoodValues.hungerRestore(cardId);
        /* Eating costs no hunger and cannot be interrupted. */
        MatchPlayerState player = playerState(playerId);
        // Hunger simply rises by the restore amount.
        player.setHunger(player.hunger() + restored);
        consumeFromHand(playerId, cardId, 1);
        // A zero-cost resolution is built by hand so eating returns the same result shape as the
        // other plays.
        MatchPlayerState.HungerPaymentResult noPayment = new MatchPlayerState.HungerPaymentResult(0, 0, 0, 0, 0, false);
        return new PlayCardResult(
                new ActionResolution(0, new MatchActionResolver.ActionResult(noPayment, true, false, false)),
                "Ate 1x " + cardId + "; hunger +" + restored + ".",
                null,
                0,
                false,
                1
        );
    }

    /** Removes copies of a card from the hand into the discard pile. */
    public synchronized void consumeFromHand(UUID playerId, String cardId, int amount) {
        // consume reports how many copies it removed; anything short of the full amount throws.
        if (handOf(playerId).consume(cardId, amount) != amount) {
            throw new IllegalStateException("The hand does not hold " + amount + " copies of " + cardId);
        }
        // A new instance carrying the removed count is added to the pile, not the removed
        // instances themselves.
        discardPile.add(CardInstance.create(MatchCardCatalog.resolve(cardId)).withCount(amount));
    }

    /**
     * Discards the given number of copies if the hand holds them; returns false otherwise.
     */
    private boolean consumeToDiscard(UUID playerId, String itemIdOrCardId, int amount) {
        // Zero or negative amounts succeed without touching the hand.
        if (amount <= 0) {
            return true;
        }
        // Checks the count first, so a shortfall returns false instead of the exception
        // consumeFromHand would throw.
        if (handOf(playerId).countOf(itemIdOrCardId) < amount) {
            return false;
        }
        consumeFromHand(playerId, itemIdOrCardId, amount);
        return true;
    }

    /**
     * Whether the player stands on a chunk whose biome maps to the ocean pool.
     */
    public synchronized boolean playerInOcean(UUID playerId) {
        // An unread chunk counts as not ocean.
        return map.getChunk(positionOf(playerId))
                .map(chunk -> GatherPoolType.fromBiomeId(chunk.biomeId()) == GatherPoolType.OCEAN)
                .orElse(false);
    }

    /**
     * effectMessage is plain English text for the actor; blockingCardId, attackAnimationType and
     * defenderDamaged are filled only by weapon plays.
     */
    public record PlayCardResult(
            ActionResolution resolution,
            String effectMessage,
            /** Card id of the shield that blocked the attack, or null. */
            String blockingCardId,
            /** Animation type for the attacker's presentation. */
            int attackAnimationType,
            /** Whether the defender took damage. */
            boolean defenderDamaged,
            /** Cards played on an executed play (1, or the discarded resource count). */
            int playedCount
    ) {
        /**
         * Used for interrupted plays: playedCount 0 and no attack details.
         */
        public PlayCardResult(ActionResolution resolution, String effectMessage) {
            this(resolution, effectMessage, null, 0, false, 0);
        }

        /**
         * No animation and no damage, with playedCount 0.
         */
        public PlayCardResult(ActionResolution resolution, String effectMessage, String blockingCardId) {
            this(resolution, effectMessage, blockingCardId, 0, false, 0);
        }

        /**
         * playedCount stays 0 with this constructor.
         */
        public PlayCardResult(ActionResolution resolution, String effectMessage, String blockingCardId, int attackAnimationType, boolean defenderDamaged) {
            this(resolution, effectMessage, blockingCardId, attackAnimationType, defenderDamaged, 0);
        }
    }

    /**
     * The final hunger cost after wall adjustment, paired with the resolver's outcome.
     */
    public record ActionResolution(double finalHungerCost, MatchActionResolver.ActionResult result) {
    }

    public synchronized boolean canAct(UUID playerId) {
        // Only the active player of an unfinished match may act.
        return phase == MatchPhase.ACTIVE && activePlayerId.equals(playerId);
    }

    public synchronized WeaponAttackResult attackWithCard(
            UUID attackerId,
            String weaponItemId,
            boolean targetInOcean,
            RandomGenerator random
    ) {
        // Checked here as well as in attackWithInstance, so a refusal comes before the weapon
        // lookup.
        if (!canAct(attackerId)) {
            throw new MatchRefusal("cardbattle.refusal.not_your_turn");
        }
        // Chooses the hand's instance for that weapon id and attacks with it.
        var weaponCard = handOf(attackerId).weaponInstanceFor(weaponItemId)
                .orElseThrow(() -> new IllegalStateException("That weapon card is not in your hand"));
        return attackWithInstance(attackerId, weaponCard.instanceId(), targetInOcean, random);
    }

    /**
     * Attacks the opponent with the given weapon card instance.
     */
    public synchronized WeaponAttackResult attackWithInstance(
            UUID attackerId,
            UUID weaponInstanceId,
            boolean targetInOcean,
            RandomGenerator random
    ) {
        if (!canAct(attackerId)) {
            // Checks, in order: turn, card in hand, weapon kind, weapon profile, durability, arrow
            // for bows and range; any failure throws before hunger is spent.
            throw new MatchRefusal("cardbattle.refusal.not_your_turn");
        }
        PlayerHand attackerHand = handOf(attackerId);
        var picked = attackerHand.cardInstance(weaponInstanceId)
                .orElseThrow(() -> new IllegalStateException("That weapon card is not in your hand"));
        if (picked.definition().kind() != CardKind.WEAPON) {
            throw new IllegalStateException("That card is not a weapon card");
        }
        String weaponItemId = picked.definition().id().toString();
        WeaponProfile base = WeaponProfiles.find(weaponItemId).orElseThrow(
                () -> new IllegalArgumentException("No confirmed weapon profile for " + weaponItemId));
        // Every trident-family weapon shares the plain trident profile.
        WeaponProfile profile = base.family() == WeaponProfile.WeaponFamily.TRIDENT
                ? WeaponProfiles.find("minecraft:trident").orElseThrow()
                : base;
        UUID defenderId = opponentState(attackerId).playerId();
        // A weapon with no durability left cannot attack.
        if (attackerHand.cardDurability(weaponInstanceId) < 1) {
            throw new IllegalStateException("That weapon card has no durability left");
        }
        // A bow needs at least one arrow card; the arrow is consumed in the costs step.
        if (profile.kind() == AttackKind.BOW && attackerHand.countOf("minecraft:arrow") < 1) {
            throw new IllegalStateException("A bow needs an arrow card in your hand");
        }
        /* Outside the weapon's range band the target is not legal. */
        int distance = positionOf(attackerId).manhattanDistanceTo(positionOf(defenderId));
        // Distance is Manhattan distance in chunks: (0, 0) to (2, -1) is 3, legal only if 3 lies
        // within the profile's range.
        if (distance < profile.minimumRange() || distance > profile.maximumRange()) {
            throw new IllegalArgumentException("Target is outside weapon range");
        }

        MatchPlayerState attacker = playerState(attackerId);
        // Cost depends on how many ordinary melee attacks the attacker already made this turn.
        double baseHungerCost = profile.hungerCost(attacker.ordinaryMeleeAttacksThisTurn());
        // Damage depends on the distance to the target.
        double rawDamage = profile.damageAt(distance);
        PlayerHand defenderHand = handOf(defenderId);
        MatchPlayerState defender = playerState(defenderId);
        ArmorHitRules.Environment environment = targetInOcean ? ArmorHitRules.Environment.OCEAN : ArmorHitRules.Environment.LAND;
        // One-element arrays let the lambdas below report what happened back to this method.
        final boolean[] blockedByShield = {false};
        final boolean[] defenderTotem = {false};
        final boolean[] weaponBroke = {false};
        final UUID[] shieldId = {null};
        final String[] shieldItem = {null};
        final boolean[] defenderFlashed = {false};
        // Computed from the attack kind before payment, so it is reported even for interrupted
        // attacks.
        final int animationType = AttackAnimationType.forAttackKind(profile.kind());

        // Runs through the common action path, so lava, the attacker's totem and defeat by hunger
        // all apply.
        ActionResolution payment = resolveAction(
                attackerId,
                MatchActionType.ATTACK,
                baseHungerCost,
                () -> {
                    // The costs step takes the arrow, wears the weapon and counts melee attacks
                    // before any hit is applied.
                    if (profile.kind() == AttackKind.BOW && !consumeToDiscard(attackerId, "minecraft:arrow", 1)) {
                        throw new IllegalStateException("The arrow card left the hand during the attack");
                    }
                    // damageWeapon returns true when the weapon breaks; the instance picked before
                    // the hit goes to the pile.
                    if (attackerHand.damageWeapon(weaponInstanceId, 1)) {
                        weaponBroke[0] = true;
                        recordBreak(attackerId, picked);
                    }
                    if (profile.kind() == AttackKind.MELEE) {
                        attacker.recordOrdinaryMeleeAttack();
                    }
                },
                () -> {
                    // An attacker whose health is already at zero lands no hit.
                    if (attacker.health() <= 0.0) {
                        return;
                    }
                    // A ready shield blocks the whole hit; armor and health are left untouched.
                    PlayerHand.ShieldState shield = defenderHand.firstReadyShield();
                    if (shield != null) {
                        blockedByShield[0] = true;
                        shieldId[0] = shield.instanceId();
                        /* The shield's card id is read off the hand before the shield can break. */
                        shieldItem[0] = defenderHand.snapshot().stream()
                                .filter(card -> card.instanceId().equals(shield.instanceId()))
                                .map(card -> card.definition().id().toString())
                                .findFirst().orElse(null);
                        // The blocking shield wears by 1 and goes to the pile if it breaks.
                        defenderHand.damageShield(shield.instanceId(), 1).ifPresent(broken -> recordBreak(defenderId, broken));
                        // An axe also puts the blocking shield to sleep until its owner's turn and
                        // wears every other shield in the hand by 1.
                        if (profile.family() == WeaponProfile.WeaponFamily.AXE) {
                            defenderHand.setShieldSleep(shield.instanceId(), true);
                            for (PlayerHand.ShieldState other : defenderHand.shieldsInHandOrder()) {
                                if (!other.instanceId().equals(shield.instanceId())) {
                                    defenderHand.damageShield(other.instanceId(), 1).ifPresent(broken -> recordBreak(defenderId, broken));
                                }
                            }
                        }
                        return;
                    }
                    // The armor plan depends on the defender's gear, the terrain and whether the
                    // attack is ranged.
                    ArmorHitRules.HitPlan plan = ArmorHitRules.planFor(
                            defender,
                            environment,
                            profile.isRanged());
                    // Armor reduces the raw damage first.
                    double postArmorDamage = ArmorRules.damageAfterArmor(rawDamage, plan.armorValue());
                    double temporaryBefore = defender.temporaryHealth();
                    double healthDamage = defender.applyDamage(postArmorDamage);
                    // The defender flashes when health or temporary health drops by more than a
                    // tiny tolerance, so rounding noise does not count as damage.
                    defenderFlashed[0] = healthDamage > 1.0e-9 || temporaryBefore > defender.temporaryHealth() + 1.0e-9;
                    // Armor wears by the plan even when the hit did no damage.
                    ArmorDurabilityRules.wear(defender, plan);
                    if (defender.health() <= 0.0) {
                        // A defender at zero health is saved by a totem charge; without one the
                        // match ends with the attacker as winner.
                        if (consumeTotem(defenderId)) {
                            defenderTotem[0] = true;
                        } else {
                            finishWithWinner(defenderId);
                        }
                    }
                }
        );
        // Reports the shield, totem and break flags gathered by the lambdas along with the
        // payment.
        return new WeaponAttackResult(
                attackerId,
                defenderId,
                distance,
                rawDamage,
                blockedByShield[0],
                shieldId[0],
                shieldItem[0],
                defenderTotem[0],
                weaponBroke[0],
                animationType,
                defenderFlashed[0],
                payment
        );
    }

    /**
     * distanceChunks is the Manhattan distance; rawDamage is before armor.
     */
    public record WeaponAttackResult(
            UUID attackerId,
            UUID targetId,
            int distanceChunks,
            double rawDamage,
            boolean shieldBlocked,
            UUID blockingShieldId,
            /** Card id of the blocking shield, read at block time. */
            String blockingCardId,
            boolean defenderTotemTriggered,
            boolean weaponBroke,
            /** Animation type for the attacker's presentation. */
            int animationType,
            /** Whether the defender took damage. */
            boolean defenderDamaged,
            ActionResolution payment
    ) {
    }

    /** Attack with explicit damage and range, without a weapon card. */
    public synchronized AttackResult attack(
            UUID attackerId,
            UUID defenderId,
            double adjustedBaseHungerCost,
            double rawDamage,
            int rangeChunks,
            Runnable actionCosts
    ) {
        // Cards, shields and armor wear are not involved; the caller supplies damage, range and
        // any extra costs.
        if (!canAct(attackerId)) {
            throw new MatchRefusal("cardbattle.refusal.not_your_turn");
        }
        // Only the opponent can be targeted.
        if (!opponentState(attackerId).playerId().equals(defenderId)) {
            throw new IllegalArgumentException("Attack target must be the opponent");
        }
        int distance = positionOf(attackerId).manhattanDistanceTo(positionOf(defenderId));
        // There is no minimum range here: a distance of 0 is legal when rangeChunks is at least 0.
        if (rangeChunks < 0 || distance > rangeChunks) {
            throw new IllegalArgumentException("Target is outside weapon range");
        }

        MatchPlayerState defenderPlayer = playerState(defenderId);
        final double[] actualDamage = {0.0};
        ActionResolution payment = resolveAction(
                attackerId,
                MatchActionType.ATTACK,
                adjustedBaseHungerCost,
                actionCosts,
                () -> {
                    // Armor is handled inside applyIncomingDamage; the damage reaching health is
                    // kept for the result.
                    actualDamage[0] = defenderPlayer.applyIncomingDamage(rawDamage);
                    // A totem charge saves the defender; otherwise the match ends.
                    if (defenderPlayer.health() <= 0.0 && !consumeTotem(defenderId)) {
                        finishWithWinner(defenderId);
                    }
                }
        );
        return new AttackResult(
                attackerId,
                defenderId,
                distance,
                rawDamage,
                ArmorRules.damageAfterArmor(rawDamage, defenderPlayer.armorValue()),
                actualDamage[0],
                payment
        );
    }

    /**
     * damageToHealth is what applyIncomingDamage reported.
     */
    public record AttackResult(
            UUID attackerId,
            UUID targetId,
            int distanceChunks,
            double rawDamage,
            double postArmorDamage,
            double damageToHealth,
            ActionResolution payment
    ) {
    }

    public synchronized MoveResult move(UUID playerId, MapPosition targetPosition, double adjustedBaseHungerCost) {
        // Moves use their own cost path: wall layers of both chunks, lava of the chunk being left
        // and boat or ladder passives.
        if (!canAct(playerId)) {
            throw new MatchRefusal("cardbattle.refusal.not_your_turn");
        }

        MapPosition sourcePosition = positionOf(playerId);
        // Only an adjacent chunk, as decided by the map, can be the target.
        if (!map.isAdjacent(sourcePosition, targetPosition)) {
            throw new IllegalArgumentException("That chunk is not reachable");
        }
        // Walls on both sides count, and an unread chunk counts as no walls.
        int sourceWallLayers = map.getChunk(sourcePosition).map(ChunkSnapshot::wallLayers).orElse(0);
        int targetWallLayers = map.getChunk(targetPosition).map(ChunkSnapshot::wallLayers).orElse(0);
        // Lava is read from the chunk being left, not from the destination. Any lava layer applies
        // the same flat damage, as in resolveActionAt.
        int lavaLayers = map.getChunk(sourcePosition).map(ChunkSnapshot::lavaLayers).orElse(0);
        MatchPlayerState player = playerState(playerId);
        // The player's own next-move base plus the caller's adjustment, floored at zero.
        double adjustedBase = Math.max(0.0, player.nextMoveBaseHungerCost() + adjustedBaseHungerCost);
        // The biome of the chunk being left decides the passives; an unread chunk counts as
        // plains.
        String biome = map.getChunk(sourcePosition).map(ChunkSnapshot::biomeId)
                .orElse("minecraft:plains");
        adjustedBase = adjustMoveBaseCost(playerId, adjustedBase, biome);
        // Walls are applied after the passives.
        double finalCost = HungerCostCalculator.movementCost(adjustedBase, sourceWallLayers, targetWallLayers);
        MatchActionResolver.ActionResult result = MatchActionResolver.resolve(
                player,
                finalCost,
                () -> {
                },
                () -> {
                    // The position changes only in the success runnable, so an interrupted move
                    // leaves the player where they were.
                    if (firstPlayer.playerId().equals(playerId)) {
                        firstPosition = targetPosition;
                    } else {
                        secondPosition = targetPosition;
                    }
                    // Arriving on an undiscovered treasure structure reveals it.
                    revealTreasureAt(targetPosition);
                    player.recordMove();
                },
                lavaLayers > 0 ? GameConfig.decimal("world.lava.action_damage") : 0.0
        );
        // Totem and defeat are handled as in resolveActionAt.
        if (result.totemTriggered()) {
            consumeTotemItem(playerId);
        }
        if (result.playerDefeated()) {
            finishWithWinner(playerId);
        }
        // Reports the target even for an interrupted move; actionExecuted tells whether it took
        // place.
        return new MoveResult(targetPosition, result.payment(), result.actionExecuted(), result.totemTriggered(), result.playerDefeated());
    }

    public synchronized boolean moveUnchecked(UUID playerId, MapPosition targetPosition) {
        // No turn check, cost, lava or treasure reveal; only adjacency is tested, and the result
        // is false instead of an exception.
        MapPosition sourcePosition = positionOf(playerId);
        if (!map.isAdjacent(sourcePosition, targetPosition)) {
            return false;
        }
        // Any id other than the first player's moves the second player.
        if (firstPlayer.playerId().equals(playerId)) {
            firstPosition = targetPosition;
        } else {
            secondPosition = targetPosition;
        }
        return true;
    }

    public record MoveResult(
            MapPosition destination,
            MatchPlayerState.HungerPaymentResult payment,
            boolean actionExecuted,
            boolean totemTriggered,
            boolean playerDefeated
    ) {
    }

    public MatchPhase phase() {
        // Read without the lock.
        return phase;
    }

    public UUID activePlayerId() {
        return activePlayerId;
    }

    public int turnNumber() {
        return turnNumber;
    }

    public synchronized void finish() {
        // Ends the match without setting an outcome.
        phase = MatchPhase.FINISHED;
    }

    public synchronized void finishAsDraw() {
        // A draw sets both the phase and the outcome.
        phase = MatchPhase.FINISHED;
        outcome = MatchOutcome.DRAW;
    }

    public MatchOutcome outcome() {
        // Null while the match runs, and after a plain finish().
        return outcome;
    }

    private boolean consumeTotem(UUID playerId) {
        // Uses the combat totem charge held in the player state; with no charge the totem card
        // stays in the hand.
        if (!playerState(playerId).consumeTotemForCombat()) {
            return false;
        }
        // The card is discarded and the flash counted only after a charge was used.
        consumeTotemItem(playerId);
        return true;
    }

    private void consumeTotemItem(UUID playerId) {
        // consumeToDiscard returns false when no totem card is held; the flash is counted either
        // way.
        consumeToDiscard(playerId, "minecraft:totem_of_undying", 1);
        totemFlashes.merge(playerId, 1, Integer::sum);
    }

    private synchronized void finishWithWinner(UUID defeatedPlayerId) {
        // Takes the defeated player's id: if the first player falls, the second wins, and any
        // other id counts as the second player falling.
        phase = MatchPhase.FINISHED;
        outcome = firstPlayer.playerId().equals(defeatedPlayerId)
                ? MatchOutcome.SECOND_PLAYER_WINS
                : MatchOutcome.FIRST_PLAYER_WINS;
    }

    private void grantVillagerTurnWeapon(UUID villagerId) {
        // Only the villager in a villager match receives the weapon.
        if (!villagerOpponent || !secondPlayer.playerId().equals(villagerId)) {
            return;
        }
        // The card id comes from config and goes through grantCards, so the hand limit applies.
        grantCards(villagerId, GameConfig.text("villager.turn_weapon_card"), 1);
    }

    private List<ActionEntry> discardHandOverflow(UUID playerId) {
        // Trims the hand down to its limit at the end of a turn.
        PlayerHand hand = handOf(playerId);
        int limit = handLimit(playerId);
        List<ActionEntry> notices = new ArrayList<>();
        // Newest slots go first: with a limit of 10 and 12 slots, the two newest slots are
        // discarded.
        while (hand.size() > limit) {
            CardInstance newest = hand.removeNewestSlot().orElse(null);
            // Stops if the hand cannot give up a slot, avoiding an endless loop.
            if (newest == null) {
                break;
            }
            discardPile.add(newest);
            var entry = note(playerId, ActionKind.DISCARD_OVERFLOW,
                    feedName(newest.definition().id().toString()), newest.count(), -1);
            // note returns null only for an id outside the match.
            if (entry != null) {
                notices.add(entry);
            }
        }
        return notices;
    }

    /** What a turn handoff produced. */
    public record TurnHandoff(
            TurnStartRules.TurnStartResult startEffects,
            List<ActionEntry> discardedOverflow
    ) {
        public TurnHandoff {
            // Copied so the handoff is immutable.
            discardedOverflow = List.copyOf(discardedOverflow);
        }
    }

    public synchronized TurnHandoff endTurn(UUID currentPlayerId) {
        // A finished match cannot advance; this is an IllegalStateException rather than a refusal.
        if (phase != MatchPhase.ACTIVE) {
            throw new IllegalStateException("Cannot advance a finished match");
        }
        if (!activePlayerId.equals(currentPlayerId)) {
            throw new MatchRefusal("cardbattle.refusal.not_your_turn");
        }
        // The cursor pile returns to the hand first, so it counts toward the overflow check that
        // follows.
        returnCraftingPointer(currentPlayerId);

        /* Hand overflow is discarded before the furnace settles. */
        List<ActionEntry> discardedOverflow = discardHandOverflow(currentPlayerId);

        /* Settle the pending furnace batch before handing the turn over. */
        settleFurnace(currentPlayerId);

        // The other player becomes active.
        MatchPlayerState nextPlayer = firstPlayer.playerId().equals(currentPlayerId)
                ? secondPlayer
                : firstPlayer;
        activePlayerId = nextPlayer.playerId();
        turnNumber += 1;
        // Resets the next player's furnace batch count for their turn.
        furnacesByPlayer.get(nextPlayer.playerId()).usedThisTurn = 0;
        // Turn action counters restart before the turn-start hooks run.
        nextPlayer.resetTurnActions();
        /* Shields put to sleep by an axe wake at their owner's turn start. */
        handOf(nextPlayer.playerId()).wakeShields();
        // Turn-start hooks run before the villager weapon and debug totem grants, so new cards
        // arrive after them.
        nextPlayer.onOwnTurnStart();
        grantVillagerTurnWeapon(nextPlayer.playerId());
        grantDebugTotem(nextPlayer.playerId());
        // The villager never takes the turn-start mandatory healing.
        boolean applyMandatoryHealing = !villagerOpponent
                || !secondPlayer.playerId().equals(nextPlayer.playerId());
        // The turn-start rules run last, after all grants, with healing switched off for the
        // villager.
        TurnStartRules.TurnStartResult startEffects =
                TurnStartRules.apply(nextPlayer, applyMandatoryHealing);
        // A hunger lock is noted as the next player's own row.
        if (startEffects.hungerLocked()) {
            note(nextPlayer.playerId(), ActionKind.OVERDRAFT_LOCK, "", 0, -1);
        }
        return new TurnHandoff(startEffects, discardedOverflow);
    }
}
