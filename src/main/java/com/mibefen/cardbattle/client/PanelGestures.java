package com.mibefen.cardbattle.client;

import com.mibefen.cardbattle.game.card.NameToken;
import com.mibefen.cardbattle.game.craft.CraftingPointer;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Pure, engine-free rules behind the match screen's panel gestures: the commands a press or
 * release sends, hand hit tests and action feed scrolling.
 */
final class PanelGestures {

        /** Which panel is open; {@link #NONE} when none is. */
        enum Panel {
                NONE,
                CRAFT,
                SMELT
        }

        /** How long a refusal keeps showing in whichever panel is open. */
        static final long REFUSAL_TTL_MILLIS = 8000L;

        private PanelGestures() {
        }

    /** The command that places one copy, or the whole stack, of a card instance into crafting slot {@code slot}. */
    static String placeCommand(int slot, String instanceId, boolean oneCopy) {
        // For example, placeCommand(3, "abc", true) gives "cardbattle craftslot 3 one abc".
        return "cardbattle craftslot " + slot + (oneCopy ? " one " : " take ") + instanceId;
    }

    /** The command that takes every card back out of crafting slot {@code slot} at once. */
    static String takeBackCommand(int slot) {
        return "cardbattle craftslot " + slot + " clear";
    }

    /**
     * The command that takes HALF of a stack back out of one square - crafting slot
     * {@code slotOrInput} off the grid, or the smelting slot when {@code furnace} is true.
     */
    static String halfTakeBackCommand(int slotOrInput, boolean furnace) {
        return furnace
                ? "cardbattle smeltslot " + slotOrInput + " half"
                : "cardbattle craftslot " + slotOrInput + " half";
    }

    /**
     * Whether a press outside every panel only closes what is open: true unless the press is
     * over a hand card on the active turn.
     */
    static boolean outsidePressClosesOnly(boolean overHandCard, boolean activeTurn) {
        return !overHandCard || !activeTurn;
    }

    /**
     * The slot id under a press, from the painted rectangles ({@code left, top, right, bottom,
     * slot}); the last painted one wins, -1 when none is hit.
     */
    static int handCardAt(List<int[]> paintedCards, double mouseX, double mouseY) {
                // Walks from the last painted card back, so where cards overlap the one drawn on
                // top wins. All four edges are inclusive, so a point on a shared edge goes to the
                // later card.
                for (int i = paintedCards.size() - 1; i >= 0; i--) {
                        int[] card = paintedCards.get(i);
            if (mouseX >= card[0] && mouseX <= card[2] && mouseY >= card[1] && mouseY <= card[3]) {
                return card[4];
            }
        }
        return -1;
    }

    /**
     * Which smelt-panel square a left press began on; {@link FurnacePress#NONE} when the button
     * did not begin there.
     */
    enum FurnacePress {
        NONE,
        INPUT,
        FUEL,
        FLAME
    }

    /** The commands that close a panel: closing the crafting panel clears all nine slots. */
    static List<String> closePanelCommands(Panel closing) {
        if (closing != Panel.CRAFT) {
            return List.of();
        }
        // One clear per slot, 0 through 8, in slot order. The list returned cannot be modified.
        List<String> commands = new ArrayList<>(9);
        for (int slot = 0; slot < 9; slot++) {
            commands.add(takeBackCommand(slot));
        }
        return List.copyOf(commands);
    }

    /**
     * The smelt-panel commands a release sends: a fuel or flame press released over the
     * ignition zone ignites; an input or fuel press released over the hand clears that slot.
     */
    static List<String> furnaceReleaseCommands(FurnacePress press, boolean overIgnitionZone,
                    boolean overHand) {
        if (press == FurnacePress.NONE) {
            return List.of();
        }
        // Ignition is checked before the hand, so a fuel press released where both zones apply
        // ignites rather than clears. A flame press released over the hand sends nothing.
        boolean ignitable = press == FurnacePress.FUEL || press == FurnacePress.FLAME;
        if (ignitable && overIgnitionZone) {
            return List.of("cardbattle ignite");
        }
        if (!overHand) {
            return List.of();
        }
        if (press == FurnacePress.INPUT) {
            return List.of("cardbattle smeltslot 0 clear");
        }
        if (press == FurnacePress.FUEL) {
            return List.of("cardbattle smeltslot 1 clear");
        }
        return List.of();
    }

    /**
     * The refusal line for the open panel: a {@code FAILED} answer meant for that panel, from
     * this turn, at most {@link #REFUSAL_TTL_MILLIS} old and with non-blank text. Empty means
     * "draw nothing", never "draw a blank line".
     */
    static Optional<String> panelRefusal(Panel openPanel, Panel arrivalPanel, String newestKind,
                    String newestText, boolean sameTurn, long ageMillis) {
        // A refusal that arrived for the other panel is never shown. Nothing shows while no panel
        // is open, even if the arrival panel is also NONE.
        if (openPanel == Panel.NONE || openPanel != arrivalPanel) {
            return Optional.empty();
        }
        if (!"FAILED".equals(newestKind)) {
            return Optional.empty();
        }
        // A negative age is rejected. An age of exactly REFUSAL_TTL_MILLIS still shows.
        if (!sameTurn || ageMillis < 0 || ageMillis > REFUSAL_TTL_MILLIS) {
            return Optional.empty();
        }
        if (newestText == null || newestText.isBlank()) {
            return Optional.empty();
        }
        return Optional.of("\u2717 " + newestText);
    }

    /** The key identifying one feed entry for animation: {@code feedSize:kind|itemId}. */
    static String actionKey(int feedSize, String kind, String itemId) {
        // For example, actionKey(12, "PLAY", "x") gives "12:PLAY|x". The same kind and item give a
        // different key whenever the feed size differs.
        return feedSize + ":" + kind + "|" + itemId;
    }

    /**
     * A refusal as the feed renders it: a {@code cardbattle.*} key is translated with the item
     * id as its argument; anything else is drawn as literal text, the item id in {@code key},
     * with an empty argument.
     */
    record RefusalText(String key, String argument, boolean translatable) {
    }

    static RefusalText refusalText(String reasonKey, String itemId) {
        String key = reasonKey == null ? "" : reasonKey;
        String argument = itemId == null ? "" : itemId;
        // A null reason key becomes "", which never has the prefix, so it is always drawn as
        // literal text.
        if (key.startsWith("cardbattle.")) {
            return new RefusalText(key, argument, true);
        }
        return new RefusalText(argument, "", false);
    }

    /** How the action feed renders a name, as decided by {@link NameToken#shapeOf}. */
    enum FeedName {
        ITEM,
        KEY,
        LITERAL
    }

    /** The feed's name triage - {@link NameToken#shapeOf} decides; this names the arms it needs. */
    static FeedName feedNameKind(String value) {
        // A switch expression over the enum with no default, so adding a Shape constant fails to
        // compile until it is mapped here.
        return switch (NameToken.shapeOf(value)) {
            case ITEM -> FeedName.ITEM;
            case KEY -> FeedName.KEY;
            case LITERAL -> FeedName.LITERAL;
        };
    }

    /** How many more stacks a sweep may fill: {@code stackCount - filledSoFar}, never negative. */
    static int sweepBudget(int stackCount, int filledSoFar) {
        // For example, sweepBudget(3, 5) gives 0, not -2.
        return Math.max(0, stackCount - filledSoFar);
    }

    /** What a crafting press began as, decided at press time. */
    enum CraftOrigin {
        NONE,
        GRID_PICK,
        GRID_WITH_CURSOR,
        /** A shift-press on a grid square with no cursor stack: the release quick-moves that square. */
        GRID_QUICK_MOVE,
        HAND_PICK,
        RETURN_TO_HAND
    }

    /**
     * The cursor is checked first, so a shift-press while holding a cursor stack is
     * GRID_WITH_CURSOR, not a quick move.
     */
    static CraftOrigin gridPressOrigin(boolean shiftHeld, boolean cursorHeld) {
        if (cursorHeld) {
            return CraftOrigin.GRID_WITH_CURSOR;
        }
        return shiftHeld ? CraftOrigin.GRID_QUICK_MOVE : CraftOrigin.GRID_PICK;
    }

    /** Whether a press on the hand band returns the held cursor stack to the hand. */
    static boolean handPressTakesTheCursorBack(boolean overHandBand, boolean cursorHeld) {
        return overHandBand && cursorHeld;
    }

    /**
     * What a craft-panel release commits, given what the press began as, the grid cell that was
     * pressed, the cell now under the pointer (-1 for none), whether the release is over the
     * hand band, and the cells already painted by a cursor drag ({@code mask}).
     */
    record CraftRelease(boolean commit, CraftingPointer.Kind kind, int slot, int mask,
                    int button) {
        /**
         * commit is false, so the remaining fields are placeholders and carry no meaning.
         */
        static final CraftRelease NOTHING = new CraftRelease(false, CraftingPointer.Kind.CLICK,
                        0, 0, 0);
    }

    static CraftRelease craftRelease(CraftOrigin origin, int sourceSlot, int targetSlot,
                    boolean overHandBand, boolean cursorHeld, int button, int mask) {
        return switch (origin) {
            case GRID_WITH_CURSOR -> {
                if (targetSlot < 0) {
                    yield handBack(overHandBand, cursorHeld, button);
                }
                // There is one mask bit per grid cell. For example, mask 0b001 with target 2 gives
                // 0b101: two cells, so DISTRIBUTE. A lone target bit gives a plain CLICK on that
                // cell.
                int filled = mask | (1 << targetSlot);
                yield Integer.bitCount(filled) > 1
                        ? new CraftRelease(true, CraftingPointer.Kind.DISTRIBUTE, 0, filled,
                                        button)
                        : new CraftRelease(true, CraftingPointer.Kind.CLICK, targetSlot, 0,
                                        button);
            }
            // Releasing on the square the press began on commits nothing.
            case GRID_PICK -> targetSlot < 0
                    ? handBack(overHandBand, cursorHeld, button)
                    : targetSlot == sourceSlot
                            ? CraftRelease.NOTHING
                            : new CraftRelease(true, CraftingPointer.Kind.CLICK, targetSlot, 0,
                                            button);
            // A grid cell under the pointer takes precedence over the hand band.
            case RETURN_TO_HAND -> targetSlot >= 0
                    ? new CraftRelease(true, CraftingPointer.Kind.CLICK, targetSlot, 0, button)
                    : handBack(overHandBand, cursorHeld, button);
            case GRID_QUICK_MOVE -> {
                if (sourceSlot < 0) {
                    yield CraftRelease.NOTHING;
                }
                // Released on another square: quick-move towards it; otherwise move the whole square.
                yield targetSlot < 0 || targetSlot == sourceSlot
                        ? new CraftRelease(true, CraftingPointer.Kind.QUICK_MOVE, sourceSlot, 0,
                                        0)
                        : new CraftRelease(true, CraftingPointer.Kind.QUICK_MOVE, sourceSlot,
                                        1 << targetSlot, 1);
            }
            // A hand pick released off the grid commits nothing; it never falls back to handBack.
            case HAND_PICK -> targetSlot < 0
                    ? CraftRelease.NOTHING
                    : new CraftRelease(true, CraftingPointer.Kind.CLICK, targetSlot, 0, button);
            // Covers NONE.
            default -> CraftRelease.NOTHING;
        };
    }

    private static CraftRelease handBack(boolean overHandBand, boolean cursorHeld, int button) {
        // A RETURN needs both a held cursor stack and a release over the hand band; either alone
        // commits nothing.
        return overHandBand && cursorHeld
                ? new CraftRelease(true, CraftingPointer.Kind.RETURN, 0, 0, button)
                : CraftRelease.NOTHING;
    }

    /** The surfaces that own the mouse wheel. */
    enum ScrollTarget {
        NONE,
        ACTION_FEED,
        HAND
    }

    /** Which surface a wheel notch scrolls: the action feed takes precedence over the hand. */
    static ScrollTarget wheelTarget(boolean overActionFeed, boolean overHandBand) {
        // Where the feed and the hand band overlap, the feed wins.
        if (overActionFeed) {
            return ScrollTarget.ACTION_FEED;
        }
        if (overHandBand) {
            return ScrollTarget.HAND;
        }
        return ScrollTarget.NONE;
    }

    /** The scroll ceiling for the action feed: the hidden entries are exactly those beyond the window. */
    static int maxFeedOffset(int entries, int capacity) {
        // A capacity of zero or less gives 0. For example, 10 entries with capacity 4 give 6.
        return capacity <= 0 ? 0 : Math.max(0, entries - capacity);
    }

    /** One notch of the action feed, clamped between 0 and {@link #maxFeedOffset}. */
    static int scrollFeedOffset(int current, int notch, int entries, int capacity) {
        // For example, current 5, notch +3, 10 entries and capacity 4 give min(6, 8) = 6.
        return Math.max(0, Math.min(maxFeedOffset(entries, capacity), current + notch));
    }

    /**
     * How many NEW entries arrived at the front between two newest-first feed snapshots. A
     * missing or empty snapshot counts 0; a grown feed whose older entries line up counts the
     * growth; a feed that only lost entries counts 0; otherwise the shift with the largest
     * verified overlap wins, and with no alignment every current entry counts as new.
     */
    static int newEntriesSince(List<String> previousNewestFirst, List<String> currentNewestFirst) {
        // The first snapshot, with nothing before it, reports nothing as new.
        if (previousNewestFirst == null || previousNewestFirst.isEmpty()) {
            return 0;
        }
        if (currentNewestFirst == null || currentNewestFirst.isEmpty()) {
            return 0;
        }
        int grew = currentNewestFirst.size() - previousNewestFirst.size();
        // Fast path. For example, previous [b,a] and current [c,b,a] have grown by 1 and line up
        // at 1, so the result is 1.
        if (grew > 0 && alignedAt(previousNewestFirst, currentNewestFirst, grew)) {
            return grew;
        }
        int aged = previousNewestFirst.size() - currentNewestFirst.size();
        // Covers identical snapshots, where aged is 0.
        if (aged >= 0 && alignedAged(previousNewestFirst, currentNewestFirst, aged)) {
            return 0;
        }
        int best = -1;
        int bestOverlap = 0;
        // Tries every shift. The strict ">" keeps the smallest shift on a tie. For example,
        // previous [b,a,z] and current [d,c,b,a] line up only at k = 2 (overlap 2), so the result
        // is 2.
        for (int k = 1; k <= currentNewestFirst.size(); k++) {
            int overlap = Math.min(previousNewestFirst.size(), currentNewestFirst.size() - k);
            if (overlap > bestOverlap && alignedAt(previousNewestFirst, currentNewestFirst, k)) {
                best = k;
                bestOverlap = overlap;
            }
        }
        return best < 0 ? currentNewestFirst.size() : best;
    }

    /** Whether {@code previous} matches {@code current} from index {@code k} on, over a non-empty overlap. */
    private static boolean alignedAt(List<String> previous, List<String> current, int k) {
        // An empty overlap never counts as a match, so a shift that pushes everything past the end
        // is rejected.
        int overlap = Math.min(previous.size(), current.size() - k);
        if (overlap <= 0) {
            return false;
        }
        for (int i = 0; i < overlap; i++) {
            if (!previous.get(i).equals(current.get(k + i))) {
                return false;
            }
        }
        return true;
    }

    /** Whether {@code current} equals {@code previous} without its last (oldest) {@code aged} entries. */
    private static boolean alignedAged(List<String> previous, List<String> current, int aged) {
        // Requires previous.size() >= current.size() + aged. The caller passes exactly their size
        // difference, so current must be the front of previous.
        for (int i = 0; i < current.size(); i++) {
            if (!previous.get(i).equals(current.get(i))) {
                return false;
            }
        }
        return true;
    }
}
