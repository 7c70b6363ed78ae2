/*
 * Checks that a match is active and that it is the given player's turn, and computes the final
 * hunger cost for each action type through HungerCostCalculator.
 */
package com.mibefen.cardbattle.game.battle;

import java.util.UUID;

/** Action prerequisites and final cost rules. */
public final class MatchActionRules {
    private MatchActionRules() {
    }

    public static void requireActivePlayer(MatchState match, UUID playerId) {
        if (match.phase() != MatchPhase.ACTIVE) {
            throw new IllegalStateException("This match is already finished");
        }
        if (!match.activePlayerId().equals(playerId)) {
            throw new IllegalStateException("It is not this player's turn");
        }
    }

    /** Free actions cost no hunger. */
    public static double adjustedHungerCost(MatchActionType actionType,
                                            double alreadyAdjustedBaseCost,
                                            int currentChunkWallLayers) {
        return switch (actionType) {
            case GATHER, ATTACK -> HungerCostCalculator.addWallCost(
                    alreadyAdjustedBaseCost, currentChunkWallLayers);
            // PLAY_CARD ignores alreadyAdjustedBaseCost and uses the configured card cost, while
            // DISCARD_RESOURCE uses the passed cost; both add the chunk's wall layers.
            case PLAY_CARD -> HungerCostCalculator.cardPlayCost(currentChunkWallLayers);
            case DISCARD_RESOURCE -> HungerCostCalculator.cardPlayCost(
                    alreadyAdjustedBaseCost, currentChunkWallLayers);
            // This signature carries only one chunk's wall layers, while
            // HungerCostCalculator.movementCost takes both the source and target layers.
            case MOVE -> throw new IllegalArgumentException(
                    "Movement requires source and target wall layers");
            case CRAFT, SMELT, EQUIP -> 0.0;
        };
    }
}
