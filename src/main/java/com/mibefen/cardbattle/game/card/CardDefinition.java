package com.mibefen.cardbattle.game.card;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * What a card is, independent of any hand: its id, display name, kind, the item drawn as its icon
 * and, for material cards, the item it stands for in crafting and smelting.
 *
 * <p>materialItemId is null for cards that are not materials, such as weapons, armor, walls and
 * the medkit.
 */
public record CardDefinition(ResourceLocation id, Component name, CardKind kind,
                             ResourceLocation iconItem, ResourceLocation materialItemId) {
    /** True when the card can go into a crafting grid or furnace slot as its material item. */
    public boolean isMaterial() {
        return materialItemId != null;
    }
}
