package com.mibefen.cardbattle.game.battle;

/** Final result of a match. */
public enum MatchOutcome {
    /**
     * Disconnect and concludeDraw always record DRAW. conclude records the match's own outcome.
     */
    FIRST_PLAYER_WINS,
    SECOND_PLAYER_WINS,
    DRAW
}
