/*
 * Picks one of eight fixed offsets at random and mirrors it through the map centre to get two
 * spawn points. SpawnPair then checks that symmetry and the distance between the pair again.
 */
package com.mibefen.cardbattle.game.map;

import com.mibefen.cardbattle.config.GameConfig;

import java.util.List;
import java.util.Objects;
import java.util.random.RandomGenerator;

/** Creates central-symmetric spawn pairs with a configurable Manhattan distance between the pair. */
public final class SpawnPositionGenerator {
    private static final List<MapPosition> ALLOWED_OFFSETS = createOffsets();

    private static List<MapPosition> createOffsets() {
        int distance = GameConfig.integer("map.spawn_manhattan_distance");
        // A multiple of 4 keeps half even, so the diagonal offsets of half/2 are whole numbers and
        // give the same pair distance as the axis offsets.
        if (distance < 2 || distance % 4 != 0) {
            distance = 4;
        }
        int half = distance / 2;
        // With a distance of 8, half is 4: (4, 0) pairs with (-4, 0) and (2, 2) pairs with (-2,
        // -2), and both pairs are 8 apart.
        return List.of(
                new MapPosition(half, 0),
                new MapPosition(-half, 0),
                new MapPosition(0, half),
                new MapPosition(0, -half),
                new MapPosition(half / 2, half / 2),
                new MapPosition(half / 2, -half / 2),
                new MapPosition(-half / 2, half / 2),
                new MapPosition(-half / 2, -half / 2));
    }

    private SpawnPositionGenerator() {
    }

    public static SpawnPair generate(RandomGenerator random) {
        Objects.requireNonNull(random, "random");
        // Each of the eight offsets is equally likely. The second point is the first one negated,
        // so the SpawnPair checks pass for every offset.
        MapPosition first = ALLOWED_OFFSETS.get(random.nextInt(ALLOWED_OFFSETS.size()));
        MapPosition second = new MapPosition(-first.x(), -first.z());
        return new SpawnPair(first, second);
    }

    public record SpawnPair(MapPosition first, MapPosition second) {
        public SpawnPair {
            Objects.requireNonNull(first, "first");
            Objects.requireNonNull(second, "second");
            if (first.x() != -second.x() || first.z() != -second.z()) {
                throw new IllegalArgumentException("Spawn positions must be center-symmetric");
            }
            // The pair distance must equal the distance the offsets were made for: twice the first
            // axis offset, which is map.spawn_manhattan_distance or the fallback of 4.
            if (first.manhattanDistanceTo(second) != 2 * ALLOWED_OFFSETS.get(0).x()) {
                throw new IllegalArgumentException("Spawn positions must have Manhattan distance four");
            }
        }
    }
}
