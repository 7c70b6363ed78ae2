/*
 * Holds an immutable list of positively weighted entries and picks one by drawing a single integer
 * below their sum and walking cumulative ranges.
 */
package com.mibefen.cardbattle.game.gather;

import java.util.List;
import java.util.Objects;
import java.util.random.RandomGenerator;

/**
 * A small immutable weighted table.  Every entry contributes integer weight to
 * one shared denominator, and draws are derived from one uniform whole number.
 */
public final class WeightedGatherTable<T> {
    private final List<Entry<T>> entries;
    private final int totalWeight;

    public WeightedGatherTable(List<Entry<T>> entries) {
        // The list is copied, so later changes to the caller's list cannot shift draws;
        // List.copyOf also rejects null elements.
        this.entries = List.copyOf(Objects.requireNonNull(entries, "entries"));
        if (this.entries.isEmpty()) {
            throw new IllegalArgumentException("Weighted table cannot be empty");
        }
        int sum = 0;
        for (Entry<T> entry : this.entries) {
            // addExact throws ArithmeticException instead of wrapping if the summed weights
            // overflow int.
            sum = Math.addExact(sum, entry.weight());
        }
        if (sum <= 0) {
            throw new IllegalArgumentException("Total weight must be positive");
        }
        this.totalWeight = sum;
    }

    public T draw(RandomGenerator random) {
        // With weights 3 and 5, choices 0 to 2 return the first entry and 3 to 7 the second, so
        // each entry's chance is its weight over the total.
        int choice = random.nextInt(totalWeight);
        for (Entry<T> entry : entries) {
            if (choice < entry.weight()) {
                return entry.value();
            }
            choice -= entry.weight();
        }
        throw new IllegalStateException("Weighted table selection fell through");
    }

    public int totalWeight() {
        return totalWeight;
    }

    public List<Entry<T>> entries() {
        return entries;
    }

    public record Entry<T>(T value, int weight) {
        public Entry {
            Objects.requireNonNull(value, "value");
            // Zero weights are refused here, so callers drop zero-weight items before building a
            // table.
            if (weight <= 0) {
                throw new IllegalArgumentException("Weight must be positive");
            }
        }
    }
}
