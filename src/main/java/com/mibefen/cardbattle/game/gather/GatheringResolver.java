/*
 * Plans a gather that spends every remaining attempt in a chunk at once, returning the drops, draw
 * counts, torches used and summed base hunger cost. Mining draws come first and are limited by
 * torches and a configured cap. Next comes one biome draw per remaining attempt, then an optional
 * treasure bonus, all taken from the given random in that order, so a seeded generator gives a
 * repeatable plan. resolve runs plan and repackages its fields as a Result.
 */
package com.mibefen.cardbattle.game.gather;

import com.mibefen.cardbattle.config.GameConfig;
import com.mibefen.cardbattle.game.map.ChunkSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.random.RandomGenerator;

/** Planning contract for spending all gather attempts in the current Chunk. */
public final class GatheringResolver {
    /**
     * These constants are fixed when the class loads, while plan reads the draw cap and torch cost
     * from config on each call.
     */
    public static final double MINING_DRAW_HUNGER_COST = GameConfig.decimal("gather.mining_hunger_per_draw");
    public static final double STRUCTURE_BONUS_CHANCE = GameConfig.decimal("gather.structure_bonus_chance");
    public static final int MAX_EXTRA_MINING_DRAWS = GameConfig.integer("gather.max_mining_draws");
    public static final int INITIAL_GATHER_ATTEMPTS = GameConfig.integer("gather.initial_attempts");
    public static final double ORDINARY_DRAW_HUNGER_COST = GameConfig.decimal("gather.ordinary_hunger_per_draw");

    private GatheringResolver() {
    }

    /**
     * Needs a known, positive attempt count and a non-negative torch count; otherwise it throws
     * before any random draw.
     */
    public static PlanResult plan(ChunkSnapshot chunk, int torchesBeforeAction, RandomGenerator random) {
        Objects.requireNonNull(chunk, "chunk");
        Objects.requireNonNull(random, "random");
        if (!chunk.gatherInfoKnown()) {
            throw new IllegalStateException("Gather attempt count is unknown");
        }
        if (chunk.remainingGatherAttempts() <= 0) {
            throw new IllegalStateException("No gather attempts remain");
        }
        if (torchesBeforeAction < 0) {
            throw new IllegalArgumentException("Torch count cannot be negative");
        }
        GatherPoolType pool = GatherPoolType.fromBiomeId(chunk.biomeId());
        boolean desertOrBadlands = pool == GatherPoolType.DESERT_BADLANDS_EMPTY;
        // Math.max(1, …) keeps a configured torch cost of 0 from dividing by zero; with 7 torches,
        // 2 per draw and a cap of 3, this gives min(3, 3) = 3 draws.
        int miningDraws = Math.min(GameConfig.integer("gather.max_mining_draws"),
                torchesBeforeAction / Math.max(1, GameConfig.integer("gather.torch_per_mining_draw")));
        List<GatherDrop> drops = new ArrayList<>();
        double totalBaseCost = 0;
        // Unlike GatherRules, mining draws here do not depend on the biome.
        for (int i = 0; i < miningDraws; i++) {
            drops.add(StandardGatherTables.drawMiningDrop(random));
            totalBaseCost += MINING_DRAW_HUNGER_COST;
        }
        // Every remaining attempt becomes one ordinary draw, so the chunk ends with none left.
        int ordinaryDraws = chunk.remainingGatherAttempts();
        for (int i = 0; i < ordinaryDraws; i++) {
            if (!desertOrBadlands) {
                drops.add(StandardGatherTables.drawBiomeDrop(pool, random));
            }
            // Hunger is charged even when desert/badlands yields nothing.
            totalBaseCost += ORDINARY_DRAW_HUNGER_COST;
        }
        // Because of short-circuiting, the bonus roll takes nothing from random unless the chunk
        // has a known treasure structure.
        boolean treasureTriggered = chunk.treasureStructure() && chunk.structureInfoKnown()
                && TreasureRewardTable.rollStructureBonus(random);
        if (treasureTriggered) {
            drops.add(TreasureRewardTable.drawReward(random));
        }
        // With 3 mining draws at 2 torches each, torchesConsumed is 6, matching the check in
        // PlanResult.
        return new PlanResult(chunk.withRemainingGatherAttempts(chunk.remainingGatherAttempts() - ordinaryDraws), pool, List.copyOf(drops),
                ordinaryDraws, miningDraws,
                miningDraws * Math.max(1, GameConfig.integer("gather.torch_per_mining_draw")),
                totalBaseCost, treasureTriggered);
    }

    /** Plans the gather action and returns it as a {@link Result}. */
    public static Result resolve(ChunkSnapshot chunk, int torchesBeforeAction, RandomGenerator random) {
        // Any precondition failure in plan propagates unchanged.
        PlanResult plan = plan(chunk, torchesBeforeAction, random);
        return new Result(plan.updatedChunk(), plan.poolType(), plan.drops(), plan.ordinaryDraws(),
                plan.miningDraws(), plan.torchesConsumed(), plan.aggregatedBaseHungerCost(),
                plan.treasureBonusTriggered());
    }

    public record PlanResult(
            ChunkSnapshot updatedChunk,
            GatherPoolType poolType,
            List<GatherDrop> drops,
            int ordinaryDraws,
            int miningDraws,
            int torchesConsumed,
            double aggregatedBaseHungerCost,
            boolean treasureBonusTriggered
    ) {
        /**
         * Torch consumption is checked against config read at construction time, and a null drops
         * list throws in List.copyOf.
         */
        public PlanResult {
            Objects.requireNonNull(updatedChunk, "updatedChunk");
            Objects.requireNonNull(poolType, "poolType");
            drops = List.copyOf(drops);
            int expectedTorchCount = miningDraws
                    * Math.max(1, GameConfig.integer("gather.torch_per_mining_draw"));
            if (torchesConsumed != expectedTorchCount) {
                throw new IllegalArgumentException("Torch consumption does not match configured cost");
            }
        }
    }

    public record Result(
            ChunkSnapshot updatedChunk,
            GatherPoolType poolType,
            List<GatherDrop> drops,
            int ordinaryDraws,
            int miningDraws,
            int torchesConsumed,
            double aggregatedBaseHungerCost,
            boolean treasureBonusTriggered
    ) {
        /**
         * Unlike PlanResult, this record does not check torch consumption against config.
         */
        public Result {
            Objects.requireNonNull(updatedChunk, "updatedChunk");
            Objects.requireNonNull(poolType, "poolType");
            drops = List.copyOf(drops);
        }
    }
}
