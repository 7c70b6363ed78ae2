package com.mibefen.cardbattle.game.battle;

/** Runtime phase of one card-battle match. */
public enum MatchPhase {
    INVITING,
    ACTIVE,
    /**
     * The coordinator concludes matches only in this phase.
     */
    FINISHED
}
