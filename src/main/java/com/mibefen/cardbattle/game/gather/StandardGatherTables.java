/*
 * Builds ordinary gather drops from weights and counts read from GameConfig. drawBiomeDrop builds
 * the chosen biome's table afresh on each call and draws from it; when the draw lands on the
 * animal placeholder, it rolls that many animals and merges their stacks. drawMiningDrop runs its
 * own weighted roll over the mining keys and sends the monster slot to a uniform pick among four
 * materials. gatherItemId and gatherKeyForItem map item ids and config keys both ways, so the two
 * must stay inverse. The total-weight methods rebuild the same weights, so callers can see the
 * bound a draw uses.
 */
package com.mibefen.cardbattle.game.gather;

import com.mibefen.cardbattle.config.GameConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.random.RandomGenerator;

/**
 * Standard ordinary-drop tables for the base card-battle game.
 *
 * <p>Biome and mining tables read their counts and weights from the game
 * configuration. A biome's animal entry is resolved into land or water animal
 * drops when it is selected.</p>
 */
public final class StandardGatherTables {
    /**
     * Built once at class initialization, so land-animal counts are fixed then, while biome and
     * mining values are read again on every draw. Its order must match LAND_ANIMAL_KEYS, because
     * drawLandAnimal returns the drop at the index whose weight it chose.
     */
    private static final List<GatherDrop> LAND_ANIMALS = createLandAnimals();
    private static final List<String> LAND_ANIMAL_KEYS = List.of("chicken", "cow", "pig", "sheep");
    private static final List<GatherDrop> WATER_ANIMALS = List.of(
            GatherDrop.of("minecraft:cod", Math.max(1, GameConfig.integer("gather.animal.fish.cod"))));
    private static final List<String> MONSTER_MATERIALS = List.of(
            "minecraft:rotten_flesh", "minecraft:bone", "minecraft:string", "minecraft:gunpowder");

    private StandardGatherTables() {
    }

    private static List<GatherDrop> createLandAnimals() {
        return List.of(
                new GatherDrop(List.of(
                        new GatherDrop.ResourceStack("minecraft:chicken", positive("gather.animal.chicken.meat")),
                        new GatherDrop.ResourceStack("minecraft:feather", positive("gather.animal.chicken.feather")))),
                new GatherDrop(List.of(
                        new GatherDrop.ResourceStack("minecraft:beef", positive("gather.animal.cow.beef")),
                        new GatherDrop.ResourceStack("minecraft:leather", positive("gather.animal.cow.leather")))),
                GatherDrop.of("minecraft:porkchop", positive("gather.animal.pig.porkchop")),
                GatherDrop.of("minecraft:mutton", positive("gather.animal.sheep.mutton")));
    }

    public static GatherDrop drawBiomeDrop(GatherPoolType pool, RandomGenerator random) {
        // The empty pool has no table; biomeTableTotalWeight returns 0 for it instead of throwing.
        if (pool == GatherPoolType.DESERT_BADLANDS_EMPTY) {
            throw new IllegalArgumentException("Desert and badlands carry no ordinary loot");
        }
        GatherDrop selected = biomeTable(pool).draw(random);
        // The placeholder's count is not an item amount but the number of animal rolls, taken from
        // gather.biome.<biome>.animal.count; with a count of 2 in forest, two land animals are
        // rolled and their stacks are summed.
        if (!selected.stacks().isEmpty()
                && selected.stacks().get(0).itemId().equals("cardbattle:animal_material")) {
            int animalDraws = selected.stacks().get(0).count();
            return drawAnimals(pool, animalDraws, random);
        }
        return selected;
    }

    private static final List<String> MINING_KEYS =
            List.of("raw_iron", "coal", "stone", "raw_gold", "diamond", "monster", "flint");
    private static final String MINING_MONSTER_KEY = "monster";

    /**
     * Rolls one mining drop.  Each configured weight is multiplied by 40 and
     * rounded to an integer weight.
     */
    public static GatherDrop drawMiningDrop(RandomGenerator random) {
        // Weights are read again on every call; if they all round to 0, total is 0 and nextInt
        // throws IllegalArgumentException before the loop starts.
        int[] weights = new int[MINING_KEYS.size()];
        int total = 0;
        for (int i = 0; i < MINING_KEYS.size(); i++) {
            weights[i] = miningWeight(MINING_KEYS.get(i));
            total += weights[i];
        }
        int choice = random.nextInt(total);
        // Walks cumulative ranges: with raw_iron at 12 and coal at 8, a choice of 15 is not below
        // 12, drops to 3, and selects coal.
        for (int i = 0; i < weights.length; i++) {
            if (choice < weights[i]) {
                String key = MINING_KEYS.get(i);
                if (MINING_MONSTER_KEY.equals(key)) {
                    return monsterMaterialDrop(random);
                }
                // The count comes from gather.mining.<key>.count and is at least 1; the key
                // becomes an item id, so stone yields cobblestone.
                return GatherDrop.of(gatherItemId(key), positive("gather.mining." + key + ".count"));
            }
            choice -= weights[i];
        }
        throw new IllegalStateException("Mining weight table is empty");
    }

    /**
     * Sums the same scaled weights that drawMiningDrop uses, so it equals the bound that method
     * passes to nextInt.
     */
    public static int miningTableTotalWeight() {
        int total = 0;
        for (String key : MINING_KEYS) {
            total += miningWeight(key);
        }
        return total;
    }

    private static int miningWeight(String key) {
        return configuredWeight("gather.mining." + key + ".weight", 40);
    }


    public static int biomeTableTotalWeight(GatherPoolType pool) {
        if (pool == GatherPoolType.DESERT_BADLANDS_EMPTY) {
            return 0;
        }
        return biomeTable(pool).totalWeight();
    }

    /**
     * The switch only chooses which items each biome lists; the numbers given to entry do not
     * reach the result, because table() reads each item's count and weight again from
     * gather.biome.<biome>.<key>. OTHER reuses the plains list and, since the recursive call
     * lowercases PLAINS, the plains config keys too.
     */
    private static WeightedGatherTable<GatherDrop> biomeTable(GatherPoolType pool) {
        // FOREST becomes forest, which is the middle segment of every config key for that biome.
        String biome = pool.name().toLowerCase(Locale.ROOT);
        return switch (pool) {
            case FOREST -> table(biome,
                    entry(biome, "oak_log", 4), entry(biome, "dirt", 6),
                    entry(biome, "stone", 6), entry(biome, "coal", 4),
                    animal(biome)
            );
            case MOUNTAIN -> table(biome,
                    entry(biome, "oak_log", 1), entry(biome, "stone", 8),
                    entry(biome, "gravel", 2), entry(biome, "coal", 6),
                    entry(biome, "ice", 1),
                    animal(biome)
            );
            case PLAINS -> table(biome,
                    entry(biome, "oak_log", 2), entry(biome, "dirt", 12),
                    entry(biome, "flower", 5),
                    animal(biome)
            );
            case SWAMP -> table(biome,
                    entry(biome, "oak_log", 4), entry(biome, "dirt", 3),
                    entry(biome, "gravel", 3), entry(biome, "slime_ball", 3),
                    animal(biome)
            );
            case OCEAN -> table(biome,
                    entry(biome, "kelp", 10), entry(biome, "gravel", 4),
                    entry(biome, "sand", 4),
                    animal(biome)
            );
            case RIVER -> table(biome,
                    entry(biome, "kelp", 5), entry(biome, "sand", 4),
                    entry(biome, "gravel", 4),
                    animal(biome)
            );
            case OTHER -> biomeTable(GatherPoolType.PLAINS);
            default -> throw new IllegalArgumentException("No standard ordinary gather table for " + pool);
        };
    }

    @SafeVarargs
    private static WeightedGatherTable<GatherDrop> table(String biome,
            WeightedGatherTable.Entry<GatherDrop>... schema) {
        List<WeightedGatherTable.Entry<GatherDrop>> entries = new ArrayList<>();
        for (WeightedGatherTable.Entry<GatherDrop> entry : schema) {
            // Only the first stack's item id is taken from each schema entry, and it decides
            // whether the key path is animal or the mapped item key.
            String id = entry.value().stacks().get(0).itemId();
            boolean animal = id.equals("cardbattle:animal_material");
            String path = animal ? "animal" : gatherKeyForItem(id);
            String key = "gather.biome." + biome + "." + path;
            int count = positive(key + ".count");
            // Weights are scaled by 2 and rounded, so 2.5 becomes 5 and anything below 0.25
            // becomes 0; zero-weight items are left out because Entry rejects weights that are not
            // positive.
            int weight = configuredWeight(key + ".weight", 2);
            if (weight > 0) {
                entries.add(new WeightedGatherTable.Entry<>(GatherDrop.of(id, count), weight));
            }
        }
        if (entries.isEmpty()) {
            throw new IllegalArgumentException("All loot weights are zero for biome " + biome);
        }
        return new WeightedGatherTable<>(entries);
    }

    /**
     * Inverse of gatherItemId: minecraft:cobblestone maps back to stone and minecraft:dandelion to
     * flower; any other id loses its namespace, so minecraft:oak_log gives oak_log.
     */
    private static String gatherKeyForItem(String itemId) {
        if ("minecraft:cobblestone".equals(itemId)) {
            return "stone";
        }
        if ("minecraft:dandelion".equals(itemId)) {
            return "flower";
        }
        return itemId.substring(itemId.indexOf(':') + 1);
    }

    private static String gatherItemId(String key) {
        if ("stone".equals(key)) {
            return "minecraft:cobblestone";
        }
        if ("flower".equals(key)) {
            return "minecraft:dandelion";
        }
        return "minecraft:" + key;
    }

    private static WeightedGatherTable.Entry<GatherDrop> entry(String biome, String itemPath, int count) {
        return new WeightedGatherTable.Entry<>(GatherDrop.of(gatherItemId(itemPath), count), 1);
    }

    private static WeightedGatherTable.Entry<GatherDrop> animal(String biome) {
        return new WeightedGatherTable.Entry<>(
                GatherDrop.of("cardbattle:animal_material", 1), 1);
    }

    /**
     * Math.round takes the nearest whole weight with halves rounding up, and negative configured
     * values clamp to 0.
     */
    private static int configuredWeight(String key, int scale) {
        return Math.max(0, (int) Math.round(GameConfig.decimal(key) * scale));
    }

    /**
     * Counts below 1, including 0 or negative configured values, are raised to 1.
     */
    private static int positive(String key) {
        return Math.max(1, GameConfig.integer(key));
    }

    /**
     * Water pools always roll cod, and every other pool uses the land weights. Stacks are summed
     * by item id in a LinkedHashMap, so the result lists each item once, in the order first seen;
     * two chickens give one chicken stack and one feather stack, each at twice the configured
     * amount.
     */
    private static GatherDrop drawAnimals(GatherPoolType pool, int draws, RandomGenerator random) {
        Map<String, Integer> merged = new LinkedHashMap<>();
        for (int i = 0; i < draws; i++) {
            GatherDrop animal = pool == GatherPoolType.OCEAN || pool == GatherPoolType.RIVER
                    ? WATER_ANIMALS.get(random.nextInt(WATER_ANIMALS.size()))
                    : drawLandAnimal(random);
            for (GatherDrop.ResourceStack stack : animal.stacks()) {
                merged.merge(stack.itemId(), stack.count(), Integer::sum);
            }
        }
        return new GatherDrop(merged.entrySet().stream()
                .map(e -> new GatherDrop.ResourceStack(e.getKey(), e.getValue()))
                .toList());
    }

    private static GatherDrop drawLandAnimal(RandomGenerator random) {
        int total = 0;
        int[] weights = new int[LAND_ANIMAL_KEYS.size()];
        for (int i = 0; i < weights.length; i++) {
            // These are whole numbers used unscaled, unlike the decimal biome and mining weights;
            // index i must name the same animal as LAND_ANIMALS at index i.
            weights[i] = Math.max(0, GameConfig.integer("gather.animal.land_weights." + LAND_ANIMAL_KEYS.get(i)));
            total += weights[i];
        }
        // Without this check, nextInt would receive a bound that is not positive.
        if (total <= 0) {
            throw new IllegalStateException("Land animal weights must have a positive total");
        }
        int choice = random.nextInt(total);
        for (int i = 0; i < weights.length; i++) {
            if (choice < weights[i]) {
                return LAND_ANIMALS.get(i);
            }
            choice -= weights[i];
        }
        throw new IllegalStateException("Land animal weight table invalid");
    }

    private static GatherDrop monsterMaterialDrop(RandomGenerator random) {
        // min is at least 1 and max is raised to min, and nextInt excludes its upper bound; so min
        // 1 and max 3 yield 1, 2 or 3, and a configured max below min always gives min.
        int min = positive("gather.monster_material.min_count");
        int max = Math.max(min, GameConfig.integer("gather.monster_material.max_count"));
        return GatherDrop.of(MONSTER_MATERIALS.get(random.nextInt(MONSTER_MATERIALS.size())),
                random.nextInt(min, max + 1));
    }
}
