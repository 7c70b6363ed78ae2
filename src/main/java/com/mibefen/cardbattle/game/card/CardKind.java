/*
 * Six card kinds, each fixed at declaration as playable or not; only RESOURCE and UTILITY_PASSIVE
 * are not playable.
 */
package com.mibefen.cardbattle.game.card;

public enum CardKind {
    RESOURCE(false),
    UTILITY_PASSIVE(false),
    UTILITY_ACTIVE(true),
    ARMOR(true),
    WEAPON(true),
    FOOD(true);

    private final boolean playable;

    CardKind(boolean playable) {
        this.playable = playable;
    }

    public boolean playable() {
        return playable;
    }
}
