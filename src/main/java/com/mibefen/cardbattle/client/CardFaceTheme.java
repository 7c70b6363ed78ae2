/*
 * Holds the card face's fixed ARGB palette and per-kind accent colours, plus the colour arithmetic
 * built on them. kindColor resolves a kind name to its accent; wash caps the opacity and hands the
 * accent and a surface colour to blend, which mixes each channel and returns an opaque colour;
 * panelWash is wash over PANEL, and rule darkens the accent through CardFaceLayout.dimmed.
 */
package com.mibefen.cardbattle.client;

import java.util.Map;

public final class CardFaceTheme {

    public static final int BACKING = 0xFF141B2A;
    public static final int HEADER = 0xFF182132;
    public static final int PANEL = 0xFF1C2637;
    public static final int DIVIDER = 0xFF586C79;
    public static final int TEXT = 0xFFE8EDF4;
    public static final int TEXT_BODY = 0xFFCBD5E1;
    public static final int TEXT_MUTED = 0xFFA9B6C6;
    public static final int COUNT_TEXT = 0xFFE5C27A;
    public static final int COUNT_BACKING = 0xCC0A0E16;
    public static final int ART_EDGE = 0xFF667785;
    public static final int ART_FILL = 0xFF465469;
    public static final int BACK_INNER = 0xFF101728;
    public static final int BACK_MARK_EDGE = 0xFF3D8E98;
    public static final int BACK_MARK_CORE = 0xFFC6A76B;
    public static final int FRAME_FALLBACK = 0xFF33415E;
    public static final int KIND_FALLBACK = 0xFF98A2AE;
    public static final float KIND_WASH_MAX = 0.18f;

    /**
     * Any kind missing from this map, and a null name, resolves to KIND_FALLBACK in kindColor.
     */
    private static final Map<String, Integer> KIND_COLORS = Map.of(
        "RESOURCE", 0xFFA8AA9C,
        "UTILITY_PASSIVE", 0xFF5AB4A3,
        "UTILITY_ACTIVE", 0xFFD2B56F,
        "ARMOR", 0xFF82A8D0,
        "WEAPON", 0xFFCB8276,
        "FOOD", 0xFFCAA071
    );

    private CardFaceTheme() {
    }

    public static int kindColor(String kindName) {
        // The null check comes before the lookup because a Map.of map throws on a null key.
        Integer colour = kindName == null ? null : KIND_COLORS.get(kindName);
        return colour != null ? colour : KIND_FALLBACK;
    }

    /**
     * Scales the colour's own alpha by the opacity clamped to 0..1 and keeps RGB; for example
     * COUNT_BACKING's alpha 0xCC (204) at 0.5 becomes 102.
     */
    public static int alpha(int colourArgb, float opacity) {
        int baseAlpha = (colourArgb >>> 24) & 0xFF;
        int alpha = Math.round(baseAlpha * Math.max(0f, Math.min(1f, opacity)));
        int clamped = Math.max(0, Math.min(255, alpha));
        return (colourArgb & 0x00FFFFFF) | (clamped << 24);
    }

    public static int wash(String kindName, int surfaceArgb, float opacity) {
        // Opacity is capped at KIND_WASH_MAX, so 1.0 washes at only 0.18, and 0 or a negative
        // value returns the surface colour unchanged.
        return blend(kindColor(kindName), surfaceArgb, Math.min(KIND_WASH_MAX, opacity));
    }

    public static int panelWash(String kindName, float opacity) {
        return wash(kindName, PANEL, opacity);
    }

    /**
     * Input alphas are ignored and the result is always opaque; for example a channel of 200 over
     * 20 at 0.5 gives round(100 + 10) = 110.
     */
    public static int blend(int foregroundArgb, int backgroundArgb, float foregroundOpacity) {
        float opacity = Math.max(0f, Math.min(1f, foregroundOpacity));
        int r = mix(foregroundArgb, backgroundArgb, 16, opacity);
        int g = mix(foregroundArgb, backgroundArgb, 8, opacity);
        int b = mix(foregroundArgb, backgroundArgb, 0, opacity);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * The result is the kind accent with each channel scaled to 60%.
     */
    public static int rule(String kindName) {
        return CardFaceLayout.dimmed(kindColor(kindName));
    }

    private static int mix(int foregroundArgb, int backgroundArgb, int shift, float foregroundOpacity) {
        int foreground = (foregroundArgb >>> shift) & 0xFF;
        int background = (backgroundArgb >>> shift) & 0xFF;
        return Math.round(foreground * foregroundOpacity + background * (1f - foregroundOpacity));
    }

}
