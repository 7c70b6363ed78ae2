/*
 * Maps fourteen food item ids to config keys and reads each item's hunger restore from GameConfig;
 * several items share one key, so raw beef, porkchop, mutton and chicken all restore the same
 * configured amount.
 */
package com.mibefen.cardbattle.game.card;

import com.mibefen.cardbattle.config.GameConfig;

import java.util.Map;

/**
 * Food-card hunger values, read from config per item.
 */
public final class FoodValues {
    private static final Map<String, String> CONFIG_KEYS = Map.ofEntries(
            Map.entry("minecraft:beef", "food.raw_meat_hunger"),
            Map.entry("minecraft:porkchop", "food.raw_meat_hunger"),
            Map.entry("minecraft:mutton", "food.raw_meat_hunger"),
            Map.entry("minecraft:chicken", "food.raw_meat_hunger"),
            Map.entry("minecraft:cooked_beef", "food.cooked_meat_hunger"),
            Map.entry("minecraft:cooked_porkchop", "food.cooked_meat_hunger"),
            Map.entry("minecraft:cooked_mutton", "food.cooked_meat_hunger"),
            Map.entry("minecraft:cooked_chicken", "food.cooked_meat_hunger"),
            Map.entry("minecraft:rotten_flesh", "food.rotten_flesh_hunger"),
            Map.entry("minecraft:cod", "food.raw_fish_hunger"),
            Map.entry("minecraft:salmon", "food.raw_fish_hunger"),
            Map.entry("minecraft:cooked_cod", "food.cooked_fish_hunger"),
            Map.entry("minecraft:cooked_salmon", "food.cooked_fish_hunger"),
            Map.entry("minecraft:golden_carrot", "food.golden_carrot_hunger")
    );

    private FoodValues() {
    }

    /** True for items that are consumable food cards. */
    public static boolean isFood(String itemId) {
        // Membership is by the exact id string, so an id without its namespace, such as "beef", is
        // not food.
        return CONFIG_KEYS.containsKey(itemId);
    }

    /** Configured hunger restore in points, never negative; 0 for a non-food item. */
    public static double hungerRestore(String itemId) {
        String key = CONFIG_KEYS.get(itemId);
        // The key is read from GameConfig on each call, and a negative configured value is
        // clamped, so a key set to -2.5 restores 0.
        return key == null ? 0 : Math.max(0, GameConfig.decimal(key));
    }
}
