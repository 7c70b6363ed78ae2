package com.mibefen.cardbattle.game.map;

import java.util.Locale;
import java.util.function.BiPredicate;
import java.util.random.RandomGenerator;

/**
 * Picks anchors whose sampled surroundings are dry land. Callers supply the dryness predicate.
 */
public final class LandAnchorFinder {
    /** Offsets (blocks from the anchor) tested around each candidate. */
    private static final int[][] SAMPLED_OFFSETS = {
            {0, 0}, {2, 0}, {-2, 0}, {0, 2}, {0, -2},
            {1, 1}, {1, -1}, {-1, 1}, {-1, -1}
    };

    private LandAnchorFinder() {
    }

    /**
     * Chooses a random anchor whose sampled offsets are dry.
     *
     * @param random             randomness for the search
     * @param minInclusive       lowest anchor coordinate (inclusive)
     * @param maxExclusive       highest anchor coordinate (exclusive)
     * @param attempts           candidate anchors to try before accepting the best seen
     * @param isDry              predicate telling whether a position is dry
     * @return an anchor whose sampled offsets are all dry, or else the driest candidate seen
     */
    public static int[] find(RandomGenerator random, int minInclusive, int maxExclusive, int attempts, BiPredicate<Integer, Integer> isDry) {
        // Clamped to 1 so nextInt stays legal for an empty or inverted range. Every candidate is
        // then at minInclusive.
        int span = Math.max(1, maxExclusive - minInclusive);
        // At least one candidate is always tried, so best always ends up as a sampled position.
        int tries = Math.max(1, attempts);
        int[] best = new int[]{minInclusive, minInclusive};
        int fewestWet = Integer.MAX_VALUE;
        for (int attempt = 0; attempt < tries; attempt++) {
            int centreX = minInclusive + random.nextInt(span);
            int centreZ = minInclusive + random.nextInt(span);
            int wet = 0;
            // Nine samples: the centre, four at distance 2 on the axes and four diagonal
            // neighbours. The wet count runs from 0 to 9.
            for (int[] offset : SAMPLED_OFFSETS) {
                if (!isDry.test(centreX + offset[0], centreZ + offset[1])) {
                    wet++;
                }
            }
            // Strict less-than keeps the earliest candidate on ties.
            if (wet < fewestWet) {
                fewestWet = wet;
                best = new int[]{centreX, centreZ};
            }
            // A fully dry candidate ends the search early.
            if (wet == 0) {
                break;
            }
        }
        return best;
    }

    /** @return true for ocean and river biome IDs. */
    public static boolean isWetBiome(String biomeId) {
        // A null ID counts as dry.
        if (biomeId == null) {
            return false;
        }
        // Lowercased with Locale.ROOT so matching does not depend on the default locale. Any ID
        // containing either word counts as wet.
        String path = biomeId.toLowerCase(Locale.ROOT);
        return path.contains("ocean") || path.contains("river");
    }
}
