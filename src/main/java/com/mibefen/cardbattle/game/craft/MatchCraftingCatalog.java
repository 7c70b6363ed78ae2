/*
 * Holds the fixed item-id sets and count rules that decide what crafting and smelting may produce
 * or use in a match. CraftingResolver calls isAllowedVanillaOutput to filter vanilla results and
 * customRecipe to match card recipes before any vanilla lookup. Custom recipes are shapeless: they
 * see only a map from item id to count. The required counts come from GameConfig.integer on every
 * call rather than being cached here.
 */
package com.mibefen.cardbattle.game.craft;

import com.mibefen.cardbattle.config.GameConfig;

import java.util.Map;
import java.util.Set;

/**
 * Crafting legality gate: the vanilla results playable in the card game, the
 * smeltable items, and the custom card recipes.
 */
public final class MatchCraftingCatalog {
    /**
     * Membership is an exact string match on the full namespaced id, and Set.of makes the set
     * unmodifiable.
     */
    private static final Set<String> VANILLA_GAME_OUTPUTS = Set.of(
            "minecraft:oak_planks", "minecraft:stick", "minecraft:ladder", "minecraft:oak_boat",
            "minecraft:chest", "minecraft:furnace", "minecraft:bucket", "minecraft:shield",
            "minecraft:arrow", "minecraft:bow", "minecraft:torch", "minecraft:flint",
            "minecraft:wooden_sword", "minecraft:stone_sword", "minecraft:iron_sword",
            "minecraft:golden_sword", "minecraft:diamond_sword", "minecraft:wooden_axe",
            "minecraft:stone_axe", "minecraft:iron_axe", "minecraft:golden_axe",
            "minecraft:diamond_axe", "minecraft:leather_helmet", "minecraft:leather_chestplate",
            "minecraft:leather_leggings", "minecraft:leather_boots", "minecraft:iron_helmet",
            "minecraft:iron_chestplate", "minecraft:iron_leggings", "minecraft:iron_boots",
            "minecraft:golden_helmet", "minecraft:golden_chestplate", "minecraft:golden_leggings",
            "minecraft:golden_boots", "minecraft:diamond_helmet", "minecraft:diamond_chestplate",
            "minecraft:diamond_leggings", "minecraft:diamond_boots"
    );

    /** Items which a furnace may convert in the card game. */
    private static final Set<String> SMELTABLE_GAME_ITEMS = Set.of(
            "minecraft:raw_iron", "minecraft:raw_gold", "minecraft:raw_copper", "minecraft:sand",
        "minecraft:cobblestone", "minecraft:beef", "minecraft:chicken", "minecraft:porkchop",
        "minecraft:mutton", "minecraft:cod", "minecraft:rotten_flesh"
    );

    private MatchCraftingCatalog() {
    }

    /** Furnace may convert only the item ids explicitly used by the card game. */
    public static boolean isSmeltableGameItem(String itemId) {
        return SMELTABLE_GAME_ITEMS.contains(itemId);
    }

    /** Whether a vanilla recipe may create this item id in the card game. */
    public static boolean isAllowedVanillaOutput(String itemId) {
        return VANILLA_GAME_OUTPUTS.contains(itemId);
    }

    /**
     * Returns the allowlist itself; as an unmodifiable Set.of instance, it cannot be changed by
     * callers.
     */
    public static Set<String> allowedOutputs() {
        return VANILLA_GAME_OUTPUTS;
    }

    /**
     * Same shape as CraftingResolver.Result; every custom recipe shown here returns an empty
     * remainders map.
     */
    public record Result(String outputItemId, int outputCount, Map<String, Integer> consumed, Map<String, Integer> remainders) {
    }

    /** Custom card recipes which are allowed alongside vanilla recipes, or null if none matches. */
    public static Result customRecipe(Map<String, Integer> grid) {
        // A grid with one kind of item is checked against the single-ingredient recipes in order.
        // Exactly one gravel gives flint. The wall recipes need exactly the configured count: with
        // card.wall.wood_planks_per_wall set to 4, {oak_planks=4} gives one wood_wall, while 3 or
        // 5 planks give null.
        if (grid.size() == 1) {
            if (grid.getOrDefault("minecraft:gravel", 0) == 1) {
                return new Result("minecraft:flint", 1, Map.of("minecraft:gravel", 1), Map.of());
            }
            // A configured count of zero or less disables this recipe rather than matching.
            int planks = GameConfig.integer("card.wall.wood_planks_per_wall");
            if (planks > 0 && grid.getOrDefault("minecraft:oak_planks", 0) == planks) {
                return new Result("cardbattle:wood_wall", 1, Map.of("minecraft:oak_planks", planks), Map.of());
            }
            int stone = GameConfig.integer("card.wall.stone_per_wall");
            if (stone > 0 && grid.getOrDefault("minecraft:stone", 0) == stone) {
                return new Result("cardbattle:stone_wall", 1, Map.of("minecraft:stone", stone), Map.of());
            }
            return null;
        }
        // Two-ingredient recipes need exactly two kinds of item in exactly the configured counts;
        // an empty grid, or one with three or more kinds, falls through to null.
        if (twoParts(grid, "minecraft:paper", "card.medkit.paper_cost", "minecraft:white_wool", "card.medkit.wool_cost")) {
            return new Result("cardbattle:medkit", 1,
                    Map.of("minecraft:paper", GameConfig.integer("card.medkit.paper_cost"),
                            "minecraft:white_wool", GameConfig.integer("card.medkit.wool_cost")), Map.of());
        }
        if (twoParts(grid, "minecraft:oak_planks", "card.reinforced_wall.craft_planks", "minecraft:stone", "card.reinforced_wall.craft_stone")) {
            return new Result("cardbattle:reinforced_wall", 1,
                    Map.of("minecraft:oak_planks", GameConfig.integer("card.reinforced_wall.craft_planks"),
                            "minecraft:stone", GameConfig.integer("card.reinforced_wall.craft_stone")), Map.of());
        }
        return null;
    }

    /**
     * Reads both counts from GameConfig first. A non-positive count for either part rejects the
     * match, and the size check stops a third item kind from slipping through.
     */
    private static boolean twoParts(Map<String, Integer> grid, String first, String firstConfig,
                                    String second, String secondConfig) {
        int firstCount = GameConfig.integer(firstConfig);
        int secondCount = GameConfig.integer(secondConfig);
        if (firstCount <= 0 || secondCount <= 0) return false;
        if (grid.size() != 2) return false;
        return grid.getOrDefault(first, 0) == firstCount && grid.getOrDefault(second, 0) == secondCount;
    }
}
