package com.mibefen.cardbattle.game.card.effect;

import com.mibefen.cardbattle.config.GameConfig;
import com.mibefen.cardbattle.game.battle.MatchRefusal;

/**
 * Consumes stone from the hand and adds wall layers at the acting player's position.
 *
 * The precheck refuses the play when the stone is missing. The resolution
 * repeats the material check as a defensive invariant and fails if the stone
 * is no longer in the hand.
 */
public final class ReinforcedWallEffect implements CardEffect {
    public static final String CARD_ID = "cardbattle:reinforced_wall";
    public static final String MATERIAL_ID = "minecraft:stone";

    @Override
    public String effectId() {
        return CARD_ID;
    }

    /** Ensures the material is present before consumption. */
    @Override
    public boolean canPlay(EffectContext context) {
        // A shortage refuses by throwing MatchRefusal, never by returning false, so callers must
        // handle the exception.
        if (context.countInHand(MATERIAL_ID) < materialCost()) {
            throw new MatchRefusal("cardbattle.refusal.effect_material_missing", MATERIAL_ID);
        }
        return true;
    }

    /** Removes the material cost and adds {@code card.reinforced_wall.layers}. */
    @Override
    public void resolve(EffectContext context) {
        // The cost is read from config again here. Stone is spent before any layers are added, and
        // a shortage at this point is an IllegalStateException, not a refusal.
        if (!context.spendFromHand(MATERIAL_ID, materialCost())) {
            throw new IllegalStateException("The stone cards left the hand during the play");
        }
        context.addWallLayersHere(GameConfig.integer("card.reinforced_wall.layers"));
    }

    /** Number of material items consumed by one reinforced wall. */
    public static int materialCost() {
        // This is read live on every call, not cached.
        return GameConfig.integer("card.reinforced_wall.stone_cost");
    }
}
