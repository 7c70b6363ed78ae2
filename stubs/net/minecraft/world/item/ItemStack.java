// Stand-in for the host (Minecraft), not part of the mod: a count of one item type.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    /** EMPTY: no item; every stack of air or of count 0 behaves like it. */
    public static final ItemStack f_41583_ = new ItemStack((ItemLike) null, 0);

    private final Item item;
    private int count;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
    }

    /** getCount: 0 for an empty stack. */
    public int m_41613_() {
        return m_41619_() ? 0 : count;
    }

    /** isEmpty: no item, air, or a count below 1. */
    public boolean m_41619_() {
        return this == f_41583_ || item == null || item == Items.f_41852_ || count <= 0;
    }

    /** getItem: air for an empty stack. */
    public Item m_41720_() {
        return m_41619_() ? Items.f_41852_ : item;
    }

    /** getMaxStackSize */
    public int m_41741_() {
        return m_41720_().m_41459_();
    }

    /** getHoverName: the translatable "item.<namespace>.<path>" name of the item. */
    public Component m_41786_() {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(m_41720_());
        return Component.m_237115_("item." + id.m_135827_() + "." + id.m_135815_());
    }

    /** A separate stack of the same item and count (stand-in only, for recipes and containers). */
    public ItemStack copy() {
        return m_41619_() ? f_41583_ : new ItemStack(item, count);
    }

    /** Changes the count (stand-in only); the shared empty stack never changes. */
    public void setCount(int count) {
        if (this != f_41583_) {
            this.count = count;
        }
    }

    @Override
    public String toString() {
        return m_41613_() + " " + m_41720_();
    }
}
