// Stand-in for the host (Minecraft), not part of the mod: the width-by-height grid a crafting recipe reads.
package net.minecraft.world.inventory;

import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.StackedContents;
import net.minecraft.world.item.ItemStack;

public interface CraftingContainer extends Container {
    /** getWidth */
    int m_39347_();

    /** getHeight */
    int m_39346_();

    /** getItems: the slots row by row. */
    List<ItemStack> m_280657_();

    /** fillStackedContents: counts every slot's stack into the helper. */
    void m_5809_(StackedContents contents);
}
