/*
 * Lists the four attack kinds, which AttackAnimationType maps to hurt animations.
 */
package com.mibefen.cardbattle.game.battle;

public enum AttackKind {
    MELEE,
    BOW,
    TRIDENT_MELEE,
    TRIDENT_THROW
}
