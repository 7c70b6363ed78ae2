package com.mibefen.cardbattle.client;

/**
 * Geometry and colour of the wear bar drawn over the bottom of a 16 px item icon, as the vanilla
 * item bar: a 13 x 2 px track at (2, 13) of the icon, filled in 13 steps, green when whole and
 * turning through yellow to red as durability falls.
 */
final class DurabilityBar {
    /** Steps of the filled part; also the unscaled track width in pixels. */
    static final int UNITS = 13;
    /** Track edges inside an unscaled 16 px icon. */
    private static final int TRACK_LEFT = 2;
    private static final int TRACK_RIGHT = 15;
    private static final int TRACK_TOP = 13;
    private static final int TRACK_BOTTOM = 15;

    private DurabilityBar() {
    }

    /** Only cards and pieces that wear at all get a bar, whole ones included. */
    static boolean visible(int maxDurability) {
        return maxDurability > 0;
    }

    /**
     * The track under an icon drawn at {@code scale} in {@code iconBox}, clipped to
     * {@code window}. A track clipped away entirely comes back with no width or no height, so
     * nothing is drawn.
     */
    static BattleLayout.Rect track(BattleLayout.Rect iconBox, BattleLayout.Rect window, float scale) {
        // Each edge is scaled from the icon's top-left corner and rounded, so at scale 2 the track
        // is 26 x 4 px at (4, 26).
        int left = Math.max(iconBox.left() + Math.round(TRACK_LEFT * scale), window.left());
        int top = Math.max(iconBox.top() + Math.round(TRACK_TOP * scale), window.top());
        int right = Math.min(iconBox.left() + Math.round(TRACK_RIGHT * scale), window.right());
        int bottom = Math.min(iconBox.top() + Math.round(TRACK_BOTTOM * scale), window.bottom());
        return new BattleLayout.Rect(left, top, Math.max(left, right), Math.max(top, bottom));
    }

    /** Filled steps out of {@link #UNITS}: 13 when whole, 0 when worn out. */
    static int units(int current, int max) {
        if (max <= 0) {
            return 0;
        }
        int clamped = Math.max(0, Math.min(max, current));
        // Rounded to the nearest step, so 1 of 3 fills 4 steps (13 / 3 = 4.33).
        return Math.round(UNITS * (float) clamped / max);
    }

    /** Width in pixels of the filled part of {@code track} for the given steps. */
    static int filledWidth(BattleLayout.Rect track, int units) {
        int steps = Math.max(0, Math.min(UNITS, units));
        return Math.round(Math.max(0, track.width()) * (float) steps / UNITS);
    }

    /**
     * Opaque ARGB colour for the remaining share: hue runs from green (whole) through yellow
     * (half) to red (worn out), at full saturation and brightness.
     */
    static int color(int current, int max) {
        float share = max <= 0 ? 0f : Math.max(0f, Math.min(1f, (float) current / max));
        // A hue of share / 3 of the colour wheel is share * 2 sixths of it. Below one sixth (under
        // half durability) red is full and green climbs; above it green is full and red falls.
        float sixths = share * 2f;
        int red = sixths <= 1f ? 255 : Math.round(255f * (2f - sixths));
        int green = sixths <= 1f ? Math.round(255f * sixths) : 255;
        return 0xFF000000 | red << 16 | green << 8;
    }
}
