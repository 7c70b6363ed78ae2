/*
 * A minimal nine-slot crafting container that CraftingResolver fills and hands to the recipe
 * lookup. It is backed by a fixed list whose slots start as ItemStack.f_41583_. m_6836_ writes
 * straight to the list and then calls m_6596_, whose body is empty.
 */
package com.mibefen.cardbattle.game.craft;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.StackedContents;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;

final class MatchCraftingGrid implements CraftingContainer {
    private final NonNullList<ItemStack> items = NonNullList.m_122780_(9, ItemStack.f_41583_);
    /**
     * Both return 3, matching the nine backing slots.
     */
    public int m_39347_() { return 3; }
    public int m_39346_() { return 3; }
    public List<ItemStack> m_280657_() { return items; }
    public int m_6643_() { return items.size(); }
    public boolean m_7983_() { return items.stream().allMatch(ItemStack::m_41619_); }
    public ItemStack m_8020_(int slot) { return items.get(slot); }
    /**
     * Splitting goes through ContainerHelper.m_18969_ on the backing list, and m_6596_ runs only
     * when the returned stack is not m_41619_.
     */
    public ItemStack m_7407_(int slot, int amount) { ItemStack out = ContainerHelper.m_18969_(items, slot, amount); if (!out.m_41619_()) m_6596_(); return out; }
    public ItemStack m_8016_(int slot) { return ContainerHelper.m_18966_(items, slot); }
    public void m_6836_(int slot, ItemStack stack) { items.set(slot, stack); m_6596_(); }
    public void m_6596_() { }
    /**
     * Accepts every player.
     */
    public boolean m_6542_(Player player) { return true; }
    /**
     * Resets every slot to ItemStack.f_41583_, the value the list starts with.
     */
    public void m_6211_() { items.replaceAll(stack -> ItemStack.f_41583_); }
    public void m_5809_(StackedContents helper) { for (ItemStack stack : items) helper.m_36491_(stack); }
}
