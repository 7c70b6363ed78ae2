package com.mibefen.cardbattle.client;

/**
 * Band geometry and colour helpers for the card face. Pure arithmetic — no OpenGL — so the band
 * tiling and the derived sizes can be checked without a renderer.
 *
 * <p>Bands stack from the top edge: header band → art band → value band → effect band. The bands sum
 * to the card exactly (the art band takes whatever the other bands leave).
 */
public final class CardFaceLayout {

    /**
     * Static helpers only; never instantiated.
     */
    private CardFaceLayout() {
    }

    /** Inner padding at the card's left and right edges around the header zones. */
    public static final int PAD = 5;
    /** Gap between the durability badge and the name. */
    public static final int BADGE_GAP = 6;
    /**
     * Size and spacing of the cost icon; the cost box below is fixed at 25 wide, plus a 4px gap
     * before the name.
     */
    public static final int COST_ICON_SIZE = 9;
    public static final int COST_ICON_GAP = 1;
    public static final int COST_BOX_WIDTH = 25;
    public static final int COST_BOX_GAP = 4;
    /** Header rows rendered for the title. */
    public static final int HEADER_LINES = 2;
    /** Inner padding above the first title row and below the art/value divider. */
    public static final int HEADER_PADDING = 6;
    public static final int VALUE_PADDING = 6;

    /** Effect band as a fraction of the card height. */
    public static final double EFFECT_RATIO = 0.28;

    /** Lower and upper bounds of the art sprite's scale. */
    public static final float ART_SCALE_MIN = 1.5f;
    public static final float ART_SCALE_MAX = 3.0f;
    /** Card width that corresponds to an art scale of one. */
    private static final float ART_SCALE_FULL_WIDTH = 200f / 3f;

    /** A horizontal band; {@code [top, bottom)} in card-local units measured from the card's top edge. */
    public record Band(int top, int bottom) {
        public int height() {
            return bottom - top;
        }
    }

    /** A header row's span between the badge and cost zones: {@code [left, right)} in card-local x. */
    public record Span(int left, int right) {
        public int width() {
            return right - left;
        }
    }

    /** The four stacked bands of a card face. */
    public record Face(int width, int height, Band header, Band art, Band value, Band effect) {
        /** Total height the bands occupy — always equal to {@link #height}. */
        public int covered() {
            return header.height() + art.height() + value.height() + effect.height();
        }
    }

    /**
     * Slices a card face of the given size into its four bands. The header and value bands are fixed;
     * the effect band takes a fixed proportion of the card; the art band absorbs the remaining height
     * so a taller card grows the artwork, not the chrome. {@code width} is carried through unchanged.
     */
    public static Face compute(int width, int height) {
        // Negative heights are treated as zero, so every band below is well formed.
        int h = Math.max(0, height);
        int header = 24;
        int value = 15;
        // The effect band follows the card height: 100 tall gives round(28.0) = 28, 88 tall gives
        // round(24.64) = 25.
        int effect = (int) Math.round(h * EFFECT_RATIO);
        int chrome = header + value + effect;
        // Example: h = 40 gives effect 11 and chrome 50, scale 0.8, then header 19, value 12,
        // effect 8. Flooring keeps the shrunk sum at or below h.
        if (chrome > h && chrome > 0) {
            // Shallow card: shrink the fixed chrome proportionally so it fits the card.
            double scale = (double) h / chrome;
            header = (int) Math.floor(header * scale);
            value = (int) Math.floor(value * scale);
            effect = (int) Math.floor(effect * scale);
        }
        // The art band takes the remainder. The chrome never exceeds h at this point, so covered()
        // always equals h and the effect band ends exactly at the bottom edge.
        int artHeight = Math.max(0, h - header - value - effect);
        int artBottom = header + artHeight;
        int valueBottom = artBottom + value;
        return new Face(width, h,
            new Band(0, header),
            new Band(header, artBottom),
            new Band(artBottom, valueBottom),
            new Band(valueBottom, h));
    }

    /**
     * Art scale for a card: grows with the card width, clamped to
     * {@link #ART_SCALE_MIN}..{@link #ART_SCALE_MAX}.
     */
    public static float artScale(int cardWidth) {
        // Width 100 gives 1.5, 150 gives 2.25 and 200 gives 3.0. Narrower or wider cards clamp to
        // the bounds.
        float scale = Math.max(0, cardWidth) / ART_SCALE_FULL_WIDTH;
        return Math.max(ART_SCALE_MIN, Math.min(ART_SCALE_MAX, scale));
    }

    /** Durability badge square size for a card: proportional to the card width, with an 8px minimum. */
    public static int badgeSize(int cardWidth) {
        // Integer maths: width 200 gives 12, width 134 gives 8. Anything narrower also gets the
        // 8px floor.
        return Math.max(8, Math.max(0, cardWidth) * 12 / 200);
    }

    /** The horizontal span a header name may occupy between the badge and cost zones. */
    public static Span nameSpan(int cardWidth) {
        // Width 200: left = 5 + 12 + 6 = 23, right = 200 - 5 - 25 - 4 = 166, so the span is 143
        // wide.
        int left = PAD + badgeSize(cardWidth) + BADGE_GAP;
        int right = Math.max(0, cardWidth) - PAD - COST_BOX_WIDTH - COST_BOX_GAP;
        // Clamped so a very narrow card yields an empty span rather than an inverted one.
        return new Span(left, Math.max(left, right));
    }

    /** Per-kind accent colour. */
    public static int kindColor(String kindName) {
        return CardFaceTheme.kindColor(kindName);
    }

    /** A darker shade of {@link #kindColor}, used as the kind outline. */
    public static int outlineColor(String kindName) {
        return dimmed(kindColor(kindName));
    }

    /**
     * Scales a colour's R/G/B toward black (a shade, not a hue shift) and makes it opaque, so a
     * light kind accent reads as a dark tone of the same family.
     */
    public static int dimmed(int colour) {
        // Each channel keeps 60%, so 0xCB (203) becomes 122 and the largest value is 153. The
        // input alpha is discarded.
        return 0xFF000000
            | (darken(channel(colour, 16)) << 16)
            | (darken(channel(colour, 8)) << 8)
            | darken(channel(colour, 0));
    }

    /** The kind wash blended onto the card backing at the given opacity (capped at
     *  {@link CardFaceTheme#KIND_WASH_MAX}); passing 0 yields the plain backing colour. */
    public static int washColor(String kindName, float opacity) {
        return CardFaceTheme.wash(kindName, CardFaceTheme.BACKING, opacity);
    }

    /**
     * The stat line's lang key for a card's kind, or {@code null} when the kind carries no stat
     * (only weapons, armour, and food do).
     */
    public static String statKey(String kindName) {
        // Switching on a null String throws, so null is mapped to "" and takes the default.
        return switch (kindName != null ? kindName : "") {
            case "WEAPON" -> "cardbattle.ui.stat.weapon";
            case "ARMOR" -> "cardbattle.ui.stat.armor";
            case "FOOD" -> "cardbattle.ui.stat.food";
            default -> null;
        };
    }

    /** A tenths fixed-point store value as its decimal label ({@code 45 -> "4.5"}, {@code 50 -> "5"}),
     *  where whole values drop the trailing ".0". */
    public static String tenthsLabel(int tenths) {
        // The sign is written apart, so a value above -1 keeps it (-5 gives "-0.5").
        String sign = tenths < 0 ? "-" : "";
        int whole = Math.abs(tenths / 10);
        // Java's remainder keeps the dividend's sign; abs keeps a minus out of the fraction digit
        // (-45 gives "-4.5").
        int frac = Math.abs(tenths % 10);
        return frac == 0 ? sign + whole : sign + whole + "." + frac;
    }

    /** A hundredths fixed-point store value as its decimal label ({@code 150 -> "1.5"}, {@code 100->"1"},
     *  {@code 175 -> "1.75"}, {@code 50 -> "0.5"}); a second decimal is kept when present. */
    public static String hundredthsLabel(int hundredths) {
        // The sign is written apart, so a value above -1 keeps it (-50 gives "-0.5").
        String sign = hundredths < 0 ? "-" : "";
        int whole = Math.abs(hundredths / 100);
        int frac = Math.abs(hundredths % 100);
        if (frac == 0) {
            return sign + whole;
        }
        // A trailing zero is dropped: 150 gives frac 50 and prints "1.5".
        if (frac % 10 == 0) {
            return sign + whole + "." + (frac / 10);
        }
        // A single-digit remainder needs its leading zero: 105 prints "1.05", not "1.5".
        return sign + whole + "." + (frac < 10 ? "0" + frac : Integer.toString(frac));
    }

    /** The cost box's width for a given text width, with 10px of padding. */
    public static int costBadgeWidth(int widestTextWidth) {
        // Negative text widths count as zero, so the box is never narrower than its 10px padding.
        return 10 + Math.max(0, widestTextWidth);
    }

    /** Opaque dark backing colour of the card. */
    public static int backingColor() {
        return CardFaceTheme.BACKING;
    }

    /**
     * How many pixels of row {@code y} a glyph's solid mask fills, as a half-width from the centre,
     * 0 off the glyph, or -1 for the weapon bar.
     */
    public static int glyphHalfWidth(String kindName, int y, int height) {
        // The weapon check runs before the bounds check, so it returns -1 for any row, including
        // out-of-range ones.
        if ("WEAPON".equals(kindName != null ? kindName : "")) {
            return -1; // the bar spans the whole glyph height
        }
        if (height <= 0 || y < 0 || y >= height) {
            return 0;
        }
        double radius = height / 2.0;
        return switch (kindName != null ? kindName : "") {
            case "ARMOR" -> {
                // Shoulders stay full to ~55% drop, then taper.
                double shouldersEnd = height * 0.55;
                double half = y < shouldersEnd
                    ? radius
                    : radius * (1.0 - (y - shouldersEnd) / Math.max(1.0, height - shouldersEnd));
                yield (int) Math.round(half);
            }
            // The width grows with the row, pointing up: height 10 gives 1 at row 0 and 5 at row
            // 9.
            case "FOOD" -> Math.max(0, (int) Math.round((y + 1) * radius / height));
            // Sampling at the row centre (y + 0.5) keeps the diamond symmetric: height 10 gives 1
            // at rows 0 and 9, and 5 at rows 4 and 5.
            case "UTILITY_ACTIVE" -> (int) Math.round(radius - Math.abs(y + 0.5 - radius));
            case "UTILITY_PASSIVE" -> {
                // The clamp keeps rounding error from putting a negative value under the square
                // root at the top and bottom rows.
                double dy = y + 0.5 - radius;
                yield (int) Math.round(Math.sqrt(Math.max(0.0, radius * radius - dy * dy)));
            }
            default -> height / 2; // a full square
        };
    }

    /**
     * The unsigned shift plus mask yields one byte, 0..255, even for the alpha-bearing top bits.
     */
    private static int channel(int argb, int shift) {
        return (argb >>> shift) & 0xFF;
    }

    private static int darken(int channel) {
        return Math.round(channel * 0.6f);
    }

}
