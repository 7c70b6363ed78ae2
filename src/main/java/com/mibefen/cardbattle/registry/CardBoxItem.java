/*
 * Item type for the card box, adding nothing beyond a plain Item.
 */
package com.mibefen.cardbattle.registry;

import net.minecraft.world.item.Item;

public class CardBoxItem extends Item {

    public CardBoxItem(Properties properties) {
        super(properties);
    }
}
