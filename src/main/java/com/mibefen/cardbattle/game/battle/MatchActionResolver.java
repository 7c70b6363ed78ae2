/*
 * Runs one action in a fixed sequence: action-specific costs, then hunger payment with overdraft,
 * then optional extra damage, then the effect. Any step can stop the sequence, and the result
 * records whether the action ran, a totem fired or the player was defeated.
 */
package com.mibefen.cardbattle.game.battle;

/** Applies action-specific effects before spending common action hunger in a stable order. */
public final class MatchActionResolver {
    private MatchActionResolver() {}

    public static ActionResult resolve(MatchPlayerState player, double finalHungerCost,
                                       Runnable action) {
        return resolve(player, finalHungerCost, () -> {}, action);
    }

    public static ActionResult resolve(MatchPlayerState player, double finalHungerCost,
                                       Runnable actionCosts, Runnable action) {
        return resolve(player, finalHungerCost, actionCosts, action, 0.0);
    }

    public static ActionResult resolve(MatchPlayerState player, double finalHungerCost,
                                       Runnable actionCosts, Runnable action,
                                       double additionalDamage) {
        if (additionalDamage < 0.0) {
            throw new IllegalArgumentException("additionalDamage cannot be negative");
        }
        actionCosts.run();
        // Runs after actionCosts; if paying hunger triggers a totem, the action is skipped.
        MatchPlayerState.HungerPaymentResult payment = player.payHungerWithOverdraft(finalHungerCost);
        if (payment.totemTriggered()) {
            return new ActionResult(payment, false, true, false);
        }
        // If health is at or below zero after payment, the player is reported as defeated and the
        // action does not run.
        if (player.health() <= 0.0) {
            return new ActionResult(payment, false, false, true);
        }
        if (additionalDamage > 0.0) {
            player.applyDamage(additionalDamage);
            if (player.health() <= 0.0) {
                // Lethal extra damage gets one totem check; even when a totem is consumed, the
                // action is skipped.
                if (player.consumeTotemForCombat()) {
                    return new ActionResult(payment, false, true, false);
                }
                return new ActionResult(payment, false, false, true);
            }
        }
        action.run();
        return new ActionResult(payment, true, false, false);
    }

    public record ActionResult(MatchPlayerState.HungerPaymentResult payment, boolean actionExecuted,
                               boolean totemTriggered, boolean playerDefeated) {
    }
}
