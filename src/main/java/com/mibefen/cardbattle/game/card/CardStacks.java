package com.mibefen.cardbattle.game.card;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * How many cards stack in one hand slot.
 *
 * <p>Derived from the max stack size of the card's icon item. An id that does
 * not resolve to an item, or a failing registry lookup, gives
 * {@link #UNKNOWN_LIMIT}.
 */
public final class CardStacks {
    /**
     * A limit of 1 means these cards do not stack.
     */
    public static final int UNKNOWN_LIMIT = 1;

    private CardStacks() {
    }

    /** The limit a catalog card carries. */
    public static int limitOf(CardDefinition definition) {
        return limitOf(definition.iconItem());
    }

    /** The max stack size of the item with this id, looked up in the item registry. */
    public static int limitOf(ResourceLocation itemId) {
        try {
            // Looks the ID up in the item registry.
            Item item = BuiltInRegistries.f_257033_.m_7745_(itemId);
            if (item == null || item == Items.f_41852_) {
                // An ID with no item gives the unknown limit; the registry answers such an ID with air.
                return UNKNOWN_LIMIT;
            }
            int limit = item.m_41459_();
            // A non-positive size is replaced so that every slot holds at least one card.
            return limit > 0 ? limit : UNKNOWN_LIMIT;
        } catch (RuntimeException | LinkageError registryUnavailable) {
            // The registry could not be read; fall back to the unknown limit.
            return UNKNOWN_LIMIT;
        }
    }
}
