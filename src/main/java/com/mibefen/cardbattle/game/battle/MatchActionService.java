/*
 * Entry points that tag an action with its MatchActionType and pass it to MatchState.resolveAction
 * with the caller's adjusted base cost and effect. Gather and attack forward the caller's cost.
 * Free actions are limited to CRAFT, SMELT and EQUIP and always pass 0.0. The private resolve
 * checks match, playerId and effect for null before delegating, so a null fails fast with a
 * NullPointerException that names the argument.
 */
package com.mibefen.cardbattle.game.battle;

import java.util.Objects;
import java.util.UUID;

/** Platform-neutral action dispatch. Platform code supplies the already adjusted cost and effect. */
public final class MatchActionService {
    private MatchActionService() {
    }

    public static MatchState.ActionResolution resolveGather(MatchState match, UUID playerId,
                                                    double adjustedBaseCost,
                                                    Runnable gatherEffect) {
        return resolve(match, playerId, MatchActionType.GATHER, adjustedBaseCost, gatherEffect);
    }

    public static MatchState.ActionResolution resolveAttack(MatchState match, UUID playerId,
                                                    double adjustedBaseCost,
                                                    Runnable attackEffect) {
        return resolve(match, playerId, MatchActionType.ATTACK, adjustedBaseCost, attackEffect);
    }

    public static MatchState.ActionResolution resolveFreeAction(MatchState match, UUID playerId,
                                                        MatchActionType type,
                                                        Runnable effect) {
        // Tests the type values directly rather than actionClass(); this accepts exactly the three
        // types that MatchActionType marks FREE.
        if (type != MatchActionType.CRAFT && type != MatchActionType.SMELT
                && type != MatchActionType.EQUIP) {
            throw new IllegalArgumentException("Action is not classified as a free action");
        }
        return resolve(match, playerId, type, 0.0, effect);
    }

    private static MatchState.ActionResolution resolve(MatchState match, UUID playerId,
                                               MatchActionType type, double adjustedBaseCost,
                                               Runnable effect) {
        Objects.requireNonNull(match, "match");
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(effect, "effect");
        return match.resolveAction(playerId, type, adjustedBaseCost, effect);
    }
}
