/*
 * Plans a gather action as counts of ordinary and mining draws plus a summed base hunger cost,
 * charging one torch per mining draw. create caps mining draws at the configured maximum and adds
 * the costs, and the constructor enforces non-negative values and the one-torch-per-draw rule.
 */
package com.mibefen.cardbattle.game.gather;

import com.mibefen.cardbattle.config.GameConfig;

/** Deterministic resource consumption plan for a gather action. */
public record GatheringPlan(
        int ordinaryDraws,
        int miningDraws,
        int torchesConsumed,
        double aggregatedBaseHungerCost) {
    public GatheringPlan {
        if (ordinaryDraws < 0 || miningDraws < 0 || torchesConsumed < 0
                || aggregatedBaseHungerCost < 0) {
            throw new IllegalArgumentException("Gather plan values cannot be negative");
        }
        // This plan ties torches to mining draws one to one and does not use any configured
        // torch-per-draw cost.
        if (torchesConsumed != miningDraws) {
            throw new IllegalArgumentException("Each mining draw consumes exactly one torch");
        }
    }

    public static GatheringPlan create(int heldTorches, boolean doOrdinaryDraw,
                                       double ordinaryDrawCost) {
        if (heldTorches < 0 || ordinaryDrawCost < 0) {
            throw new IllegalArgumentException("Invalid gathering inputs");
        }
        // With 5 torches and a configured maximum of 3, this gives 3 mining draws; with 0 torches
        // it gives none.
        int miningDraws = Math.min(heldTorches,
                GameConfig.integer("gather.max_mining_draws"));
        int ordinaryDraws = doOrdinaryDraw ? 1 : 0;
        // With doOrdinaryDraw true, ordinaryDrawCost 2.0 and 3 mining draws, the total is 2.0 + 3
        // × the configured mining cost per draw.
        double totalCost = ordinaryDraws * ordinaryDrawCost
                + miningDraws * GameConfig.decimal("gather.mining_hunger_per_draw");
        return new GatheringPlan(ordinaryDraws, miningDraws, miningDraws, totalCost);
    }
}
