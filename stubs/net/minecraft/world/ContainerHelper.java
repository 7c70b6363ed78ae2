// Stand-in for the host (Minecraft), not part of the mod: slot operations on a list of stacks.
package net.minecraft.world;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public final class ContainerHelper {
    private ContainerHelper() {
    }

    /** removeItem: splits up to amount items off the slot's stack; empty for a bad slot or amount. */
    public static ItemStack m_18969_(List<ItemStack> stacks, int slot, int amount) {
        if (slot < 0 || slot >= stacks.size() || amount <= 0 || stacks.get(slot).m_41619_()) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = stacks.get(slot);
        int taken = Math.min(amount, stack.m_41613_());
        ItemStack split = stack.copy();
        split.setCount(taken);
        stack.setCount(stack.m_41613_() - taken);
        return split;
    }

    /** takeItem: empties the slot and returns what it held; empty for a bad slot. */
    public static ItemStack m_18966_(List<ItemStack> stacks, int slot) {
        return slot >= 0 && slot < stacks.size() ? stacks.set(slot, ItemStack.f_41583_) : ItemStack.f_41583_;
    }
}
