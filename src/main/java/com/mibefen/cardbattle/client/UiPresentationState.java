package com.mibefen.cardbattle.client;

/** Client-only duel presentation timing; replayed observations cannot re-show a consumed turn banner. */
public final class UiPresentationState {
    public static final long BANNER_MILLIS = 1_400L;
    public static final long FADE_IN_MILLIS = 120L;
    public static final long FADE_OUT_MILLIS = 240L;

    private String matchId;
    private int shownTurn;
    private int pendingTurn;
    private int droppedTurn;
    private long bannerStart;

    /** The match this state tracks. */
    public String matchId() {
        return matchId;
    }

    /** The last turn whose banner was shown. */
    public int shownTurn() {
        return shownTurn;
    }

    public boolean bannerActive(long nowMillis) {
        return alpha(nowMillis) > 0F;
    }

    public float alpha(long nowMillis) {
        // Before any banner has started, bannerStart is 0, so the elapsed time is far past
        // BANNER_MILLIS and alpha is 0.
        return UiTextureGeometry.fadeAlpha(nowMillis - bannerStart, BANNER_MILLIS,
                FADE_IN_MILLIS, FADE_OUT_MILLIS);
    }

    /**
     * Applies a newly observed match state and returns whether this same observation should show.
     * An own turn first observed while not ready becomes pending instead of consumed.
     */
    public boolean onView(String matchId, int turnNumber, boolean ownTurn, boolean ready, long nowMillis) {
        // A different or null match id wipes all tracking. A null match never shows a banner.
        if (matchId == null || !matchId.equals(this.matchId)) {
            reset();
            this.matchId = matchId;
            if (matchId == null) {
                return false;
            }
        }
        if (!ownTurn) {
            pendingTurn = 0;
            // An opponent turn cancels any pending own banner. It also blocks every own turn
            // numbered at or below it from ever showing.
            droppedTurn = Math.max(droppedTurn, turnNumber);
            return false;
        }
        if (turnNumber <= 0) {
            return false;
        }
        if (!ready) {
            // Keeps the highest own turn seen while not ready, so it can show once ready.
            pendingTurn = Math.max(pendingTurn, turnNumber);
            return false;
        }
        int candidate = Math.max(pendingTurn, turnNumber);
        // The candidate must beat both the shown and the dropped turn, so replayed observations
        // return false.
        if (candidate <= Math.max(shownTurn, droppedTurn)) {
            return false;
        }
        shownTurn = candidate;
        pendingTurn = 0;
        bannerStart = nowMillis;
        return true;
    }

    public void reset() {
        matchId = null;
        shownTurn = 0;
        pendingTurn = 0;
        droppedTurn = 0;
        bannerStart = 0L;
    }

    public void onMatchEnded() {
        reset();
    }
}
