/*
 * Holds a fixed, copied list of entries and picks one uniformly at random, returning empty when
 * the list is empty.
 */
package com.mibefen.cardbattle.game.gather;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.random.RandomGenerator;

/** Immutable resource table that draws a uniformly random entry when non-empty. */
public final class GatherResourcePool<T> {
    private final List<T> entries;

    public GatherResourcePool(List<T> entries) {
        // List.copyOf rejects a null list and null elements with NullPointerException, and the
        // copy cannot be changed afterwards.
        this.entries = List.copyOf(Objects.requireNonNull(entries, "entries"));
        if (this.entries.stream().anyMatch(Objects::isNull)) {
            throw new IllegalArgumentException("Resource pool cannot contain null entries");
        }
    }

    public Optional<T> draw(RandomGenerator random) {
        Objects.requireNonNull(random, "random");
        if (entries.isEmpty()) return Optional.empty();
        // nextInt(size) gives an index in [0, size), so with 3 entries each has probability 1/3.
        return Optional.of(entries.get(random.nextInt(entries.size())));
    }

    public List<T> entries() {
        return entries;
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }
}
