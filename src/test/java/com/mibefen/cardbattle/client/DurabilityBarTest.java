/*
 * Checks the pure helpers behind the wear bar. track places the bar inside a card rectangle and
 * clips it to a window, units turns remaining and maximum durability into a count out of 13,
 * filledWidth turns units into pixels, and color picks green, yellow or red by the remaining
 * share.
 */
package com.mibefen.cardbattle.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The wear bar under hand cards and equipment. */
class DurabilityBarTest {
    @Test
    void fillAndColourFollowTheRemainingShare() {
        // With a 32-pixel card and scale 2, the track runs from x 4 to 30 on rows 26 to 30, which
        // is 26 pixels wide, so each of the 13 units is 2 pixels.
        BattleLayout.Rect track = DurabilityBar.track(new BattleLayout.Rect(0, 0, 32, 32),
                new BattleLayout.Rect(0, 0, 100, 100), 2f);
        assertEquals(new BattleLayout.Rect(4, 26, 30, 30), track);

        assertEquals(13, DurabilityBar.units(7, 7));
        assertEquals(26, DurabilityBar.filledWidth(track, 13));
        assertEquals(0xFF00FF00, DurabilityBar.color(7, 7));

        // At half wear, 2 of 4 gives 6.5 units, rounded to 7, which is 14 pixels.
        assertEquals(7, DurabilityBar.units(2, 4));
        assertEquals(14, DurabilityBar.filledWidth(track, 7));
        assertEquals(0xFFFFFF00, DurabilityBar.color(2, 4));

        // At 1 of 3, 13 / 3 ≈ 4.33 gives 4 units.
        assertEquals(4, DurabilityBar.units(1, 3));
        assertEquals(0, DurabilityBar.units(0, 3));
        assertEquals(0, DurabilityBar.filledWidth(track, 0));
        assertEquals(0xFFFF0000, DurabilityBar.color(0, 3));
        // Out-of-range durability is clamped.
        assertEquals(13, DurabilityBar.units(9, 3));
        assertEquals(0, DurabilityBar.units(-1, 3));
    }

    @Test
    void onlyWearingCardsShowABarAndItIsClippedToItsWindow() {
        assertTrue(DurabilityBar.visible(1));
        assertFalse(DurabilityBar.visible(0));
        // A zero maximum still yields zero units.
        assertEquals(0, DurabilityBar.units(0, 0));
        BattleLayout.Rect clipped = DurabilityBar.track(new BattleLayout.Rect(0, 0, 32, 32),
                new BattleLayout.Rect(0, 0, 20, 27), 2f);
        // Clipping cuts the right edge to 20 and the bottom to 27, while the left and top stay as
        // they were.
        assertEquals(new BattleLayout.Rect(4, 26, 20, 27), clipped);
        // Clipped away entirely: no height, never a reversed rectangle.
        assertEquals(new BattleLayout.Rect(4, 26, 30, 26), DurabilityBar.track(
                new BattleLayout.Rect(0, 0, 32, 32), new BattleLayout.Rect(0, 0, 32, 20), 2f));
    }
}
