/*
 * Holds the non-empty list of item stacks a gather action yields, with each stack validated when
 * it is built. of is a shorthand for a drop made of a single stack.
 */
package com.mibefen.cardbattle.game.gather;

import java.util.List;
import java.util.Objects;

/** Immutable resource bundle produced by a successful gather action. */
public record GatherDrop(List<GatherDrop.ResourceStack> stacks) {
    public GatherDrop {
        // A null list throws NullPointerException, and the copy keeps later changes to the
        // caller's list from reaching the drop.
        stacks = List.copyOf(Objects.requireNonNull(stacks, "stacks"));
        if (stacks.isEmpty()) {
            throw new IllegalArgumentException("A drop must contain at least one stack");
        }
    }

    public static GatherDrop of(String itemId, int count) {
        return new GatherDrop(List.of(new ResourceStack(itemId, count)));
    }

    public record ResourceStack(String itemId, int count) {
        public ResourceStack {
            Objects.requireNonNull(itemId, "itemId");
            // Blank ids and counts of zero or less are rejected, so every stack is at least one
            // real item.
            if (itemId.isBlank() || count <= 0) {
                throw new IllegalArgumentException("Invalid resource stack");
            }
        }
    }
}
