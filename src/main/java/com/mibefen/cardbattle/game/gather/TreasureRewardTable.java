/*
 * Draws a treasure reward from a weighted table rebuilt from configuration on every call. Random
 * golden or iron armor placeholders are then resolved into one of four concrete pieces.
 * REWARD_KEYS supplies the config key and ITEM_IDS the item at the same index, so the two lists
 * must stay aligned. rollStructureBonus is a separate chance check that does not use the table.
 */
package com.mibefen.cardbattle.game.gather;

import com.mibefen.cardbattle.config.GameConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.random.RandomGenerator;

/**
 * Procedural treasure reward table represented item-by-item.  Configured
 * percentage weights are multiplied by 40 and rounded to integer weights;
 * random armor entries are resolved to a concrete piece when drawn.
 */
public final class TreasureRewardTable {
    private static final String RANDOM_GOLDEN_ARMOR = "cardbattle:random_golden_armor";
    private static final String RANDOM_IRON_ARMOR = "cardbattle:random_iron_armor";
    private static final List<String> GOLDEN_ARMOR_PIECES = List.of(
            "minecraft:golden_helmet", "minecraft:golden_chestplate", "minecraft:golden_leggings", "minecraft:golden_boots");
    private static final List<String> IRON_ARMOR_PIECES = List.of(
            "minecraft:iron_helmet", "minecraft:iron_chestplate", "minecraft:iron_leggings", "minecraft:iron_boots");
    private static final List<String> REWARD_KEYS = List.of("gold_ingot", "iron_ingot", "golden_sword",
            "random_golden_armor", "iron_sword", "random_iron_armor", "golden_carrot",
            "golden_apple", "totem_of_undying", "enchanted_golden_apple", "trident");
    private static final List<String> ITEM_IDS = List.of(
            "minecraft:gold_ingot", "minecraft:iron_ingot", "minecraft:golden_sword",
            RANDOM_GOLDEN_ARMOR, "minecraft:iron_sword", RANDOM_IRON_ARMOR, "minecraft:golden_carrot",
            "minecraft:golden_apple", "minecraft:totem_of_undying",
            "minecraft:enchanted_golden_apple", "minecraft:trident");
    private static final int[] DEFAULT_COUNTS = {10, 10, 1, 1, 1, 1, 3, 1, 1, 1, 1};
    private static final double[] DEFAULT_WEIGHTS = {25.0, 25.0, 15.0, 15.0, 11.5, 5.0, 2.5, 0.325, 0.125, 0.05, 0.5};

    private TreasureRewardTable() {
    }


    private static WeightedGatherTable<GatherDrop> table() {
        List<WeightedGatherTable.Entry<GatherDrop>> entries = new ArrayList<>();
        for (int i = 0; i < ITEM_IDS.size(); i++) {
            String key = REWARD_KEYS.get(i);
            // Counts are at least 1 and negative percents become 0. A percent of 0.05 scales to
            // weight 2, while anything below 0.0125 rounds to 0 and leaves the item out of the
            // table.
            int count = Math.max(1, GameConfig.integer("gather.treasure." + key + ".count"));
            double percent = Math.max(0.0, GameConfig.decimal("gather.treasure." + key + ".weight"));
            int weight = Math.max(0, (int) Math.round(percent * 40.0));
            if (weight > 0) {
                entries.add(new WeightedGatherTable.Entry<>(GatherDrop.of(ITEM_IDS.get(i), count), weight));
            }
        }
        if (entries.isEmpty()) {
            throw new IllegalStateException("All treasure weights are zero");
        }
        return new WeightedGatherTable<>(entries);
    }

    public static boolean rollStructureBonus(RandomGenerator random) {
        // The clamped chance becomes a whole threshold out of scale: with scale 1000 and chance
        // 0.25, nextInt values 0 to 249 succeed. A scale of 1 makes the result all or nothing,
        // because chance 0.4 rounds to 0 and 0.5 rounds to 1.
        int scale = Math.max(1, GameConfig.integer("treasure.roll_scale"));
        double chance = Math.max(0.0, Math.min(1.0, GameConfig.decimal("gather.structure_bonus_chance")));
        return random.nextInt(scale) < (int) Math.round(scale * chance);
    }

    public static GatherDrop drawReward(RandomGenerator random) {
        return expand(table().draw(random), random);
    }

    /**
     * Builds a fresh table, so it reflects the same configuration that drawReward would use at
     * that moment.
     */
    public static int totalWeight() {
        return table().totalWeight();
    }

    /**
     * Armor pieces are chosen uniformly among the four; any other id passes through without
     * consuming a random value.
     */
    static String expandItem(String itemId, RandomGenerator random) {
        if (RANDOM_GOLDEN_ARMOR.equals(itemId)) {
            return GOLDEN_ARMOR_PIECES.get(random.nextInt(GOLDEN_ARMOR_PIECES.size()));
        }
        if (RANDOM_IRON_ARMOR.equals(itemId)) {
            return IRON_ARMOR_PIECES.get(random.nextInt(IRON_ARMOR_PIECES.size()));
        }
        return itemId;
    }

    private static GatherDrop expand(GatherDrop drop, RandomGenerator random) {
        List<GatherDrop.ResourceStack> expanded = new ArrayList<>(drop.stacks().size());
        boolean resolved = false;
        for (GatherDrop.ResourceStack stack : drop.stacks()) {
            String itemId = expandItem(stack.itemId(), random);
            resolved |= !itemId.equals(stack.itemId());
            expanded.add(new GatherDrop.ResourceStack(itemId, stack.count()));
        }
        // When no id changed, the drawn drop itself is returned, so only armor draws create a new
        // GatherDrop.
        return resolved ? new GatherDrop(expanded) : drop;
    }
}
