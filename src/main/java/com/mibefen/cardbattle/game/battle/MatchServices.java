package com.mibefen.cardbattle.game.battle;

/**
 * Holds the match coordinator of the running server, so the commands, the tick handler and the
 * network handlers all see the same matches and invitations.
 */
public final class MatchServices {
    /** Created once with the class and kept for as long as the server runs. */
    private static final MatchCoordinator MATCHES = new MatchCoordinator();

    private MatchServices() {
    }

    /** The one coordinator every server-side entry point goes through. */
    public static MatchCoordinator matches() {
        return MATCHES;
    }
}
