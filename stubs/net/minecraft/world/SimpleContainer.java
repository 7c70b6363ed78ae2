// Stand-in for the host (Minecraft), not part of the mod: a plain container of a fixed number of slots.
package net.minecraft.world;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final NonNullList<ItemStack> items;

    public SimpleContainer(int size) {
        this.items = NonNullList.m_122780_(size, ItemStack.f_41583_);
    }

    /** A container holding these stacks, one per slot. */
    public SimpleContainer(ItemStack... stacks) {
        this(stacks.length);
        for (int slot = 0; slot < stacks.length; slot++) {
            items.set(slot, stacks[slot]);
        }
    }

    /** getContainerSize */
    @Override
    public int m_6643_() {
        return items.size();
    }

    /** isEmpty */
    @Override
    public boolean m_7983_() {
        return items.stream().allMatch(ItemStack::m_41619_);
    }

    /** getItem: empty for a slot outside the container. */
    @Override
    public ItemStack m_8020_(int slot) {
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.f_41583_;
    }

    /** removeItem */
    @Override
    public ItemStack m_7407_(int slot, int amount) {
        ItemStack taken = ContainerHelper.m_18969_(items, slot, amount);
        if (!taken.m_41619_()) {
            m_6596_();
        }
        return taken;
    }

    /** removeItemNoUpdate */
    @Override
    public ItemStack m_8016_(int slot) {
        return ContainerHelper.m_18966_(items, slot);
    }

    /** setItem */
    @Override
    public void m_6836_(int slot, ItemStack stack) {
        items.set(slot, stack);
        m_6596_();
    }

    /** setChanged: nothing listens here. */
    @Override
    public void m_6596_() {
    }

    /** stillValid */
    @Override
    public boolean m_6542_(Player player) {
        return true;
    }

    /** clearContent */
    @Override
    public void m_6211_() {
        items.replaceAll(stack -> ItemStack.f_41583_);
        m_6596_();
    }
}
