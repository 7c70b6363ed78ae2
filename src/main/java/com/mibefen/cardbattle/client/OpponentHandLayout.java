/*
 * Squeezes the opponent's card backs into a row by shrinking the stride between sprites, down to
 * MIN_STRIDE.
 */
package com.mibefen.cardbattle.client;

final class OpponentHandLayout {

    static final int MIN_STRIDE = 3;

    private OpponentHandLayout() {
    }

    static int strideFor(int rowWidth, int count, int spriteWidth, int desiredGap) {
        int desiredStride = spriteWidth + Math.max(0, desiredGap);
        if (count <= 1) {
            return desiredStride;
        }
        int available = Math.max(1, rowWidth - spriteWidth);
        // For example, row 100 with 6 sprites of width 20 and gap 4 has available 80, which fits
        // 16 per stride instead of the desired 24.
        int fitting = available / (count - 1);
        return Math.max(MIN_STRIDE, Math.min(desiredStride, fitting));
    }

    static int totalWidth(int count, int spriteWidth, int stride) {
        if (count <= 0) {
            return 0;
        }
        return (count - 1) * stride + spriteWidth;
    }
}
