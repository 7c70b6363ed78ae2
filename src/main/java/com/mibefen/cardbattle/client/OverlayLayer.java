/*
 * Ascending Z depths that stack items, then durability bars, then a dragged card.
 */
package com.mibefen.cardbattle.client;

public final class OverlayLayer {

    public static final float ITEM_LAYER_Z = 150f;
    public static final float DURABILITY_BAR_Z = 200f;
    public static final float DRAGGED_CARD_Z = 250f;

    private OverlayLayer() {
    }
}
