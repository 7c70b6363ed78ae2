package com.mibefen.cardbattle.game.battle;

import com.mibefen.cardbattle.config.GameConfig;

/** Centralizes final hunger-cost arithmetic after a card or structure effect has already modified the base cost. */
public final class HungerCostCalculator {
    /** Base hunger cost for movement. */
    public static final double MOVE_BASE_HUNGER_COST = GameConfig.decimal("action.move_base_hunger");

    private HungerCostCalculator() {
    }

    /** Adds wall cost after any subtractive card effect; a negative adjusted cost counts as zero. */
    public static double addWallCost(double adjustedCost, int applicableWallLayers) {
        // Only the adjusted cost is floored, and wall cost is added afterwards, so a card effect
        // cannot cancel it. Negative layer counts add nothing. For example, -2 with 3 layers at
        // 0.5 each gives 0 + 1.5 = 1.5.
        return Math.max(0.0, adjustedCost)
                + Math.max(0, applicableWallLayers) * GameConfig.decimal("action.wall_hunger_per_layer");
    }

    /** Movement pays the wall cost of both the source and the target chunk. */
    public static double movementCost(double adjustedBaseCost, int sourceWallLayers, int targetWallLayers) {
        // Layers are summed before the floor, so a negative count on one side reduces the other.
        return addWallCost(adjustedBaseCost, sourceWallLayers + targetWallLayers);
    }

    /** Configured card cost plus the wall cost of the player's chunk. */
    public static double cardPlayCost(int playerChunkWallLayers) {
        // The configured card cost is read on every call.
        return cardPlayCost(GameConfig.decimal("action.card_hunger"), playerChunkWallLayers);
    }

    /** Uses an already-finalized card cost, then adds the player's chunk wall level. */
    public static double cardPlayCost(double baseCost, int playerChunkWallLayers) {
        return addWallCost(baseCost, playerChunkWallLayers);
    }

    /** Charges one total gather cost plus the wall cost of the player's chunk. */
    public static double gatheringCost(double aggregatedDrawCost, int playerChunkWallLayers) {
        return addWallCost(aggregatedDrawCost, playerChunkWallLayers);
    }
}
