/*
 * Maps a biome id string to a pool family by case-insensitive substring tests run in a fixed
 * order, where the first match wins. Ids that match no test fall to OTHER. Because the tests are
 * substrings, the order of the checks decides which family an id lands in when it contains more
 * than one keyword.
 */
package com.mibefen.cardbattle.game.gather;

import java.util.Locale;

/** Biome classification used by gather rules to choose the resource pool family. */
public enum GatherPoolType {
    PLAINS,
    FOREST,
    MOUNTAIN,
    SWAMP,
    OCEAN,
    RIVER,
    DESERT_BADLANDS_EMPTY,
    OTHER;

    public static GatherPoolType fromBiomeId(String biomeId) {
        // Lowercasing with Locale.ROOT keeps matching independent of the server's default locale;
        // a null id throws here.
        String id = biomeId.toLowerCase(Locale.ROOT);
        // Checked first, so any id mentioning desert or badlands is treated as empty even if it
        // also contains words that later tests would match.
        if (id.contains("desert") || id.contains("badlands")) return DESERT_BADLANDS_EMPTY;
        // Savanna is sent to PLAINS before the forest and mountain tests can see it.
        if (id.contains("savanna")) return PLAINS;
        // Taiga and jungle ids go to FOREST here, ahead of the plains and mountain tests.
        if (id.contains("taiga") || id.contains("jungle")) return FOREST;
        if (id.contains("plains") || id.contains("meadow")) return PLAINS;
        if (id.contains("mountain") || id.contains("peaks") || id.contains("slopes")
                || id.contains("highlands") || id.contains("windswept_hills")
                || id.contains("stony_peaks") || id.contains("frozen_peaks")) return MOUNTAIN;
        if (id.contains("swamp")) return SWAMP;
        // River comes before ocean, so "frozen_river" gives RIVER.
        if (id.contains("river")) return RIVER;
        if (id.contains("ocean") || id.contains("beach")) return OCEAN;
        // Reached only after the mountain, swamp, river and ocean tests, so "windswept_forest"
        // still gives FOREST.
        if (id.contains("forest") || id.contains("grove")) return FOREST;
        // Underground biome ids share the MOUNTAIN family.
        if (id.contains("caves") || id.contains("dripstone")
                || id.contains("lush") || id.contains("deep_dark")) return MOUNTAIN;
        return OTHER;
    }
}
