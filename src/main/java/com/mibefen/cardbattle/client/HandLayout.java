/*
 * Spaces hand cards so they fill the area, with a gap that is at least baseGap and at most a third
 * of a card.
 */
package com.mibefen.cardbattle.client;

final class HandLayout {

    private HandLayout() {
    }

    static int gapFor(int areaWidth, int count, int cardWidth, int baseGap) {
        if (count <= 1) {
            return 0;
        }
        // For example, area 300 with 3 cards of width 60 gives 60, which is capped to 20 when
        // baseGap is at most 20.
        int natural = (areaWidth - count * cardWidth) / (count - 1);
        int densityCap = Math.max(baseGap, cardWidth / 3); // gap grows to at most a third of a card width
        return Math.min(Math.max(baseGap, natural), densityCap);
    }

    static int totalWidth(int count, int cardWidth, int gap) {
        if (count <= 0) {
            return 0;
        }
        return (count - 1) * (cardWidth + gap) + cardWidth;
    }
}
