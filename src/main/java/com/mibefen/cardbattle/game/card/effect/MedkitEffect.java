package com.mibefen.cardbattle.game.card.effect;

import com.mibefen.cardbattle.config.GameConfig;
import com.mibefen.cardbattle.game.battle.MatchPlayerState;

/**
 * Heals the acting player once when a medkit is played.
 */
public final class MedkitEffect implements CardEffect {
    public static final String CARD_ID = "cardbattle:medkit";

    @Override
    public String effectId() {
        return CARD_ID;
    }

    /** Playable only while the player is below maximum health. */
    @Override
    public boolean canPlay(EffectContext context) {
        // A player already at maximum health cannot play a medkit. Below it, the full configured
        // amount applies even if that overshoots MAX_HEALTH.
        return context.player().health() < MatchPlayerState.MAX_HEALTH;
    }

    /** Applies {@code card.medkit.heal}. */
    @Override
    public void resolve(EffectContext context) {
        context.heal(GameConfig.decimal("card.medkit.heal"));
    }
}
