// Stand-in for the host (Minecraft), not part of the mod: item counts gathered for recipe matching.
package net.minecraft.world.entity.player;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class StackedContents {
    private final Map<Item, Integer> counts = new HashMap<>();

    /** accountSimpleStack: adds the stack's count under its item; empty stacks are skipped. */
    public void m_36491_(ItemStack stack) {
        if (!stack.m_41619_()) {
            counts.merge(stack.m_41720_(), stack.m_41613_(), Integer::sum);
        }
    }
}
