/*
 * Fixed table from card id to utility effect, consulted by UtilityCardEffectResolver. Three ids
 * map to passive effects that the resolver refuses, and six map to playable ones.
 */
package com.mibefen.cardbattle.game.card;

import java.util.Map;
import java.util.Optional;

public final class UtilityCardEffects {
    public enum Effect {
        BOAT_PASSIVE, LADDER_PASSIVE, WATER_BUCKET_PASSIVE,
        IRON_BUCKET, LAVA_BUCKET, WOOD_WALL, STONE_WALL, FURNACE, CHEST
    }

    /**
     * Map.of builds an immutable map, so all() hands it out directly, and a null id passed to get
     * throws NullPointerException.
     */
    private static final Map<String, Effect> EFFECTS = Map.of(
            "cardbattle:boat", Effect.BOAT_PASSIVE,
            "cardbattle:ladder", Effect.LADDER_PASSIVE,
            "cardbattle:water_bucket", Effect.WATER_BUCKET_PASSIVE,
            "cardbattle:iron_bucket", Effect.IRON_BUCKET,
            "cardbattle:lava_bucket", Effect.LAVA_BUCKET,
            "cardbattle:wood_wall", Effect.WOOD_WALL,
            "cardbattle:stone_wall", Effect.STONE_WALL,
            "cardbattle:furnace", Effect.FURNACE,
            "cardbattle:chest", Effect.CHEST);

    private UtilityCardEffects() {}

    /**
     * Empty for an id with no entry.
     */
    public static Optional<Effect> get(String cardId) { return Optional.ofNullable(EFFECTS.get(cardId)); }
    public static Map<String, Effect> all() { return EFFECTS; }
}
