/*
 * Models pointer actions on a nine-slot grid plus a carried cursor pile as pure functions. Each
 * static method takes a State and returns either a new State or the same instance when the action
 * changes nothing. Piles and States check their own rules when built, so an action that would
 * break a rule throws rather than producing a bad state. Stack limits come from the caller's
 * maxStack function, and a button value of 1 selects the one-item or half variants. Nothing is
 * shared between calls.
 */
package com.mibefen.cardbattle.game.craft;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.ToIntFunction;

/**
 * Deterministic vanilla-like inventory pointer behavior for the server-authoritative
 * crafting panel, working on immutable states rather than accepting an
 * arbitrary client-provided carried stack.
 */
public final class CraftingPointer {
    /**
     * An item id with a count. The constructor rejects counts outside 0..4096 and any pile whose
     * empty id and zero count do not go together.
     */
    public record Pile(String item, int count) {
        public static final Pile EMPTY = new Pile("", 0);
        public Pile {
            Objects.requireNonNull(item);
            if (count < 0 || count > 4096 || (count == 0) != item.isEmpty()) {
                throw new IllegalArgumentException("Invalid crafting pile");
            }
        }
        public boolean empty() { return count == 0; }
        /**
         * A next count of zero returns EMPTY, which keeps the id/count rule; a negative count
         * still throws in the constructor.
         */
        public Pile withCount(int next) { return next == 0 ? EMPTY : new Pile(item, next); }
    }

    /**
     * The slot list is copied into an unmodifiable list, so the with-methods build a fresh State
     * rather than mutating this one.
     */
    public record State(List<Pile> slots, Pile cursor) {
        public State {
            slots = List.copyOf(slots);
            Objects.requireNonNull(cursor);
            if (slots.size() != 9) throw new IllegalArgumentException("Expected nine crafting slots");
        }
        public State withCursor(Pile next) { return new State(slots, next); }
        /**
         * An index outside 0..8 throws from ArrayList.set.
         */
        public State withSlot(int index, Pile next) {
            ArrayList<Pile> out = new ArrayList<>(slots);
            out.set(index, next);
            return new State(out, cursor);
        }
    }

    public enum Kind { PICK_HAND, CLICK, DISTRIBUTE, QUICK_MOVE, RETURN, CLOSE, CRAFT, CRAFT_ALL }

    /**
     * Fills the cursor only when it is empty and the hand stack is not. Button 1 takes half
     * rounded up, so 7 becomes 4; any other button takes all. The hand stack is not part of State
     * and is not reduced here.
     */
    public static State pickHand(State state, Pile handStack, int button) {
        if (!state.cursor().empty() || handStack.empty()) return state;
        int count = button == 1 ? (handStack.count() + 1) / 2 : handStack.count();
        return state.withCursor(handStack.withCount(count));
    }

    public static State click(State state, int slot, int button, ToIntFunction<String> maxStack) {
        Pile pile = state.slots().get(slot);
        Pile cursor = state.cursor();
        // With an empty cursor the click picks up from the slot. Button 1 takes half rounded up,
        // so a pile of 5 leaves 2 in the slot and puts 3 on the cursor, and a pile of 1 moves
        // entirely, leaving EMPTY.
        if (cursor.empty()) {
            if (pile.empty()) return state;
            int moved = button == 1 ? (pile.count() + 1) / 2 : pile.count();
            return state.withSlot(slot, pile.withCount(pile.count() - moved)).withCursor(pile.withCount(moved));
        }
        // Clamped to at least 1, so a zero or negative limit still allows single items.
        int maximum = Math.max(1, maxStack.applyAsInt(cursor.item()));
        // A different item in the slot swaps with the cursor, but only when the cursor pile fits
        // the limit; otherwise nothing changes.
        if (!pile.empty() && !pile.item().equals(cursor.item())) {
            return cursor.count() <= maximum ? state.withSlot(slot, cursor).withCursor(pile) : state;
        }
        // Button 1 places one item, otherwise as many as fit. With a limit of 64, a slot of 60 and
        // a cursor of 10, deposit is 4 and the cursor keeps 6. A full slot gives 0 and returns the
        // state unchanged.
        int deposit = Math.min(button == 1 ? 1 : cursor.count(), Math.max(0, maximum - pile.count()));
        if (deposit == 0) return state;
        return state.withSlot(slot, new Pile(cursor.item(), pile.count() + deposit))
                .withCursor(cursor.withCount(cursor.count() - deposit));
    }

    /**
     * Spreads the cursor over the slots whose bit is set in slotMask (bit i selects slot i),
     * skipping slots that hold another item or are already at the limit.
     */
    public static State distribute(State state, int slotMask, int button, ToIntFunction<String> maxStack) {
        Pile cursor = state.cursor();
        if (cursor.empty()) return state;
        int maximum = Math.max(1, maxStack.applyAsInt(cursor.item()));
        ArrayList<Integer> targets = new ArrayList<>();
        for (int index = 0; index < 9; index++) {
            Pile pile = state.slots().get(index);
            // Targets are capped at the cursor count, so an even split gives each target at least
            // one item.
            if ((slotMask & (1 << index)) != 0 && (pile.empty() || pile.item().equals(cursor.item()))
                    && pile.count() < maximum && targets.size() < cursor.count()) {
                targets.add(index);
            }
        }
        if (targets.isEmpty()) return state;
        // Button 1 gives one item per target. Otherwise the cursor is split evenly, rounded down,
        // so 10 items over 3 targets gives 3 each and leaves 1 on the cursor. Each amount is
        // further cut to the slot's room, and whatever is not placed stays in remaining.
        int each = button == 1 ? 1 : cursor.count() / targets.size();
        int remaining = cursor.count();
        ArrayList<Pile> slots = new ArrayList<>(state.slots());
        for (int slot : targets) {
            Pile pile = slots.get(slot);
            int amount = Math.min(each, maximum - pile.count());
            slots.set(slot, new Pile(cursor.item(), pile.count() + amount));
            remaining -= amount;
        }
        return new State(slots, cursor.withCount(remaining));
    }

    /**
     * Moves items between two grid slots without touching the cursor. The target must be empty or
     * hold the same item. With half set, the count is rounded down, so moving half of a single
     * item moves nothing and returns the state unchanged.
     */
    public static State move(State state, int from, int to, boolean half, ToIntFunction<String> maxStack) {
        if (from == to) return state;
        Pile source = state.slots().get(from);
        Pile target = state.slots().get(to);
        if (source.empty() || (!target.empty() && !target.item().equals(source.item()))) return state;
        int requested = half ? source.count() / 2 : source.count();
        // Room is maxStack for the item minus the target count, floored at zero; unlike click, the
        // limit is not raised to 1.
        int amount = Math.min(requested, Math.max(0, maxStack.applyAsInt(source.item()) - target.count()));
        if (amount <= 0) return state;
        return state.withSlot(from, source.withCount(source.count() - amount))
                .withSlot(to, new Pile(source.item(), target.count() + amount));
    }

    /**
     * Clears the cursor only; the carried pile is not placed in any slot of the returned state.
     */
    public static State returned(State state) { return state.withCursor(Pile.EMPTY); }

    private CraftingPointer() {
    }
}
