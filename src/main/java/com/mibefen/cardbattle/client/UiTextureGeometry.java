package com.mibefen.cardbattle.client;

import java.util.ArrayList;
import java.util.List;

/** Pure layout rules for authored client-interface textures. */
public final class UiTextureGeometry {
    private UiTextureGeometry() {}

    public record Source(int x, int y, int width, int height) {}
    public record Dest(int x, int y, int width, int height) {}
    public record Slice(Source source, Dest dest) {}

    /** A cover rectangle; its offsets may be negative where the texture overhangs the canvas. */
    public record Cover(int left, int top, int width, int height) {
        public int right() { return left + width; }
        public int bottom() { return top + height; }
    }

    /** Scale until both axes are covered, then centre the excess for symmetric cropping. */
    public static Cover cover(int textureWidth, int textureHeight, int canvasWidth, int canvasHeight) {
        // Any non-positive dimension yields an empty cover.
        if (textureWidth <= 0 || textureHeight <= 0 || canvasWidth <= 0 || canvasHeight <= 0) {
            return new Cover(0, 0, 0, 0);
        }
        // The larger ratio covers both axes. For example, a 100x50 texture on a 300x300 canvas
        // scales by 6 to 600x300 at left -150, top 0.
        double scale = Math.max((double) canvasWidth / textureWidth,
                (double) canvasHeight / textureHeight);
        // Rounding up avoids a one-pixel gap at the canvas edge.
        int width = (int) Math.ceil(textureWidth * scale);
        int height = (int) Math.ceil(textureHeight * scale);
        // Floor sends an odd excess pixel to the right and bottom.
        return new Cover((int) Math.floor((canvasWidth - width) / 2.0),
                (int) Math.floor((canvasHeight - height) / 2.0), width, height);
    }

    /** Vertical border for a wide frame: 10% of the height, clamped to 2..4 and at most half the height. */
    public static int wideBorder(int destWidth, int destHeight) {
        // For example, height 30 gives 3. Height 3 gives 2 from the clamp, then 1 from the
        // half-height cap.
        int vertical = clamp(2, (int) Math.round(destHeight * 0.10), 4);
        return Math.min(vertical, Math.max(0, destHeight / 2));
    }

    /** Horizontal border for a wide frame: 30% of the height, clamped to 4..14 and at most half the width. */
    public static int wideBorderHorizontal(int destWidth, int destHeight) {
        // For example, height 30 gives 9.
        int horizontal = clamp(4, (int) Math.round(destHeight * 0.30), 14);
        return Math.min(horizontal, Math.max(0, destWidth / 2));
    }

    /** Conservative square/ornate border that preserves the inner artwork. */
    public static int squareBorder(int destWidth, int destHeight) {
        int shorter = Math.min(destWidth, destHeight);
        // For example, a shorter side of 50 gives 6.
        return Math.min(clamp(2, (int) Math.round(shorter * 0.12), 6), Math.max(0, shorter / 2));
    }

    /** Playing-card border with an upper cap. */
    public static int cardBorder(int destWidth, int destHeight, int cap) {
        int shorter = Math.min(destWidth, destHeight);
        // For example, a shorter side of 200 gives 7 if the cap allows it.
        int border = clamp(2, (int) Math.round(shorter * 0.035), cap);
        return Math.min(border, Math.max(0, shorter / 2));
    }

    public static int clamp(int min, int value, int max) {
        // An inverted range ignores the value and returns max, floored at 0. A cap of 1 in
        // cardBorder therefore gives 1.
        if (max < min) {
            return Math.max(0, max);
        }
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Builds a nine-slice map. The source insets split the texture, the four destination borders
     * (each at most half the destination size) split the target, and empty slices are skipped.
     */
    public static List<Slice> nineSlice(int textureWidth, int textureHeight,
                                        int insetLeft, int insetTop, int insetRight, int insetBottom,
                                        int destX, int destY, int destWidth, int destHeight,
                                        int borderLeft, int borderTop, int borderRight, int borderBottom) {
        List<Slice> slices = new ArrayList<>(9);
        if (destWidth <= 0 || destHeight <= 0) {
            return slices;
        }
        int srcX0 = 0;
        // Insets are capped at the texture size.
        int srcX1 = Math.min(insetLeft, textureWidth);
        // The middle column never goes negative when the left and right insets overlap.
        int srcX2 = Math.max(srcX1, textureWidth - insetRight);
        int srcX3 = textureWidth;
        int srcY0 = 0;
        int srcY1 = Math.min(insetTop, textureHeight);
        int srcY2 = Math.max(srcY1, textureHeight - insetBottom);
        int srcY3 = textureHeight;

        int dstX0 = destX;
        // Each border is capped at half the destination, and the far edge never crosses the near
        // one.
        int dstX1 = dstX0 + Math.min(borderLeft, destWidth / 2);
        int dstX3 = destX + destWidth;
        int dstX2 = Math.max(dstX1, dstX3 - Math.min(borderRight, destWidth / 2));
        int dstY0 = destY;
        int dstY1 = dstY0 + Math.min(borderTop, destHeight / 2);
        int dstY3 = destY + destHeight;
        int dstY2 = Math.max(dstY1, dstY3 - Math.min(borderBottom, destHeight / 2));

        int[] xs = {srcX0, srcX1, srcX2, srcX3}, ys = {srcY0, srcY1, srcY2, srcY3};
        int[] dxs = {dstX0, dstX1, dstX2, dstX3}, dys = {dstY0, dstY1, dstY2, dstY3};
        for (int column = 0; column < 3; column++) {
            for (int row = 0; row < 3; row++) {
                int sw = xs[column + 1] - xs[column], sh = ys[row + 1] - ys[row];
                int dw = dxs[column + 1] - dxs[column], dh = dys[row + 1] - dys[row];
                // Zero-sized slices are skipped. With all insets 0, only the centre slice remains.
                // Slices are listed column by column.
                if (sw > 0 && sh > 0 && dw > 0 && dh > 0) {
                    slices.add(new Slice(new Source(xs[column], ys[row], sw, sh),
                            new Dest(dxs[column], dys[row], dw, dh)));
                }
            }
        }
        return slices;
    }

    /** Banner destination around the anchor, keeping the texture's aspect and staying within the margins. */
    public static Dest bannerRect(int canvasWidth, int canvasHeight, int margin, int centreX, int centreY,
                                  int textureWidth, int textureHeight) {
        int available = Math.max(0, canvasWidth - 2 * margin);
        // The banner is 44% of the canvas width, at least 180 and at most 520 or the space within
        // the margins. For example, canvas 1000 gives 440. Canvas 300 with margin 20 gives 180.
        int width = Math.min(Math.min(520, available), Math.max(180, (int) Math.round(canvasWidth * 0.44)));
        if (width <= 0) {
            return new Dest(0, 0, 0, 0);
        }
        // A texture with no height gives a zero-height banner.
        int height = textureHeight <= 0 ? 0 : (int) Math.round((double) width * textureHeight / textureWidth);
        height = Math.min(height, Math.max(0, canvasHeight - 2 * margin));
        // If the banner is wider than the space, the upper bound drops to margin and the banner
        // pins to the left margin.
        int left = clamp(margin, centreX - width / 2, Math.max(margin, canvasWidth - margin - width));
        int top = clamp(margin, centreY - height / 2, Math.max(margin, canvasHeight - margin - height));
        return new Dest(left, top, width, height);
    }

    /** Banner opacity: fades in, holds at 1, fades out; 0 outside the banner's lifetime. */
    public static float fadeAlpha(long elapsedMillis, long totalMillis, long fadeInMillis, long fadeOutMillis) {
        // Time before the start or at or after the end gives 0.
        if (elapsedMillis < 0L || elapsedMillis >= totalMillis || totalMillis <= 0L) {
            return 0F;
        }
        if (fadeInMillis > 0L && elapsedMillis < fadeInMillis) {
            return (float) elapsedMillis / fadeInMillis;
        }
        // The fade-out never starts before the fade-in ends, so when the two overlap the fade-in
        // wins during its span.
        long fadeOutStart = Math.max(fadeInMillis, totalMillis - fadeOutMillis);
        if (elapsedMillis >= fadeOutStart && fadeOutMillis > 0L) {
            // For example, with 1400/120/240 at 1280 ms, the alpha is (1400 - 1280) / 240 = 0.5.
            return (float) (totalMillis - elapsedMillis) / fadeOutMillis;
        }
        return 1F;
    }
}
