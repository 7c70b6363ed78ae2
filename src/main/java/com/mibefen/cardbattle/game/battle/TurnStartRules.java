package com.mibefen.cardbattle.game.battle;

import com.mibefen.cardbattle.config.GameConfig;

/**
 * What happens to the player whose turn begins: hunger comes back, and missing health is healed
 * by spending hunger, unless an overdraft since the last turn start locks the hunger.
 */
public final class TurnStartRules {
    /**
     * hungerLocked reports the overdraft lock; healing and hungerRestored are the health and hunger
     * actually gained, 0 when nothing changed.
     */
    public record TurnStartResult(boolean hungerLocked, double healing, double hungerRestored) {
    }

    private TurnStartRules() {
    }

    /**
     * Applies the turn-start rules in order:
     * <ol>
     *   <li>the pending overdraft penalty is taken (and cleared); while it is set, no hunger is
     *       restored this turn start;</li>
     *   <li>otherwise {@code turn.hunger_restore_per_turn} hunger comes back, capped at max
     *       hunger;</li>
     *   <li>when {@code applyMandatoryHealing} is set, mandatory healing restores missing health,
     *       at most {@code turn.heal_max_per_turn}, and spends {@code turn.hunger_per_health}
     *       hunger per health point, so it never heals more than the hunger held can pay for.</li>
     * </ol>
     * The villager opponent is called with the flag unset: it loses no hunger at turn start, so it
     * gets no mandatory healing either.
     */
    public static TurnStartResult apply(MatchPlayerState next, boolean applyMandatoryHealing) {
        // Always taken, even for the villager, so the one-shot flag never outlives this turn start.
        boolean hungerLocked = next.takeOverdraftPenalty();

        double hungerRestored = 0.0;
        if (!hungerLocked) {
            double before = next.hunger();
            // setHunger caps at max hunger, so a player at 17 of 20 gets 3 back, not 6.
            next.setHunger(before + Math.max(0.0, GameConfig.decimal("turn.hunger_restore_per_turn")));
            hungerRestored = next.hunger() - before;
        }

        double healing = 0.0;
        if (applyMandatoryHealing) {
            double missing = Math.max(0.0, MatchPlayerState.MAX_HEALTH - next.health());
            double cap = Math.max(0.0, GameConfig.decimal("turn.heal_max_per_turn"));
            double hungerPerHealth = GameConfig.decimal("turn.hunger_per_health");
            double heal = Math.min(missing, cap);
            // A ratio of 0 or less makes healing free, so only hunger spent at a positive ratio
            // limits it. With 2 hunger at 0.5 per health, at most 4 health is healed.
            if (hungerPerHealth > 0.0) {
                heal = Math.min(heal, next.hunger() / hungerPerHealth);
            }
            if (heal > 0.0) {
                // setHunger floors at 0, so rounding in the division can never leave a negative pool.
                next.setHunger(next.hunger() - heal * Math.max(0.0, hungerPerHealth));
                double healthBefore = next.health();
                next.setHealth(healthBefore + heal);
                healing = next.health() - healthBefore;
            }
        }
        return new TurnStartResult(hungerLocked, healing, hungerRestored);
    }
}
