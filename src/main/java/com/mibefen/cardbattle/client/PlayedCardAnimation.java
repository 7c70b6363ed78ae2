package com.mibefen.cardbattle.client;

/** Timing and glide for the played-card animation, kept free of Minecraft for tests. */
public final class PlayedCardAnimation {
    /** How long the played card stays in place before it flies. */
    public static final long HOLD_MILLIS = 900L;

    /** How long the flight takes. */
    public static final long FLY_MILLIS = 350L;

    /** The hold while a panel is open. */
    public static final long PANEL_HOLD_MILLIS = 250L;

    /** The flight while a panel is open. */
    public static final long PANEL_FLY_MILLIS = 150L;

    public static final int QUEUE_LIMIT = 4;

    /** A screen-space point. */
    public record Point(float x, float y) {}

    private PlayedCardAnimation() {}

    public static long holdMillis(boolean panelOpen) {
        return panelOpen ? PANEL_HOLD_MILLIS : HOLD_MILLIS;
    }

    public static long flyMillis(boolean panelOpen) {
        return panelOpen ? PANEL_FLY_MILLIS : FLY_MILLIS;
    }

    /**
     * This is 1250 ms normally and 400 ms while a panel is open.
     */
    public static long totalMillis(boolean panelOpen) {
        return holdMillis(panelOpen) + flyMillis(panelOpen);
    }

    /** Linear interpolation from {@code from} to {@code to}, with progress clamped to [0, 1]. */
    public static Point glide(Point from, Point to, float progress) {
        // Progress outside [0, 1] pins the point to an end. For example, from (0,0) to (10,20) at
        // 0.5 gives (5,10).
        float clamped = Math.max(0f, Math.min(1f, progress));
        return new Point(from.x() + (to.x() - from.x()) * clamped,
                from.y() + (to.y() - from.y()) * clamped);
    }
}
