// Stand-in for the host (Minecraft), not part of the mod: a recipe input that accepts any of some items.
package net.minecraft.world.item.crafting;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class Ingredient implements Predicate<ItemStack> {
    /** Stand-in only: the blank cell of a pattern, which accepts only an empty slot. */
    public static final Ingredient EMPTY = new Ingredient(List.of());

    private final List<Item> items;

    private Ingredient(List<Item> items) {
        this.items = items;
    }

    /** Stand-in only: accepts a stack of any of these items. */
    public static Ingredient of(ItemLike... items) {
        return items.length == 0 ? EMPTY : new Ingredient(List.of(items).stream().map(ItemLike::m_5456_).toList());
    }

    /** isEmpty: accepts no item at all. */
    public boolean m_43947_() {
        return items.isEmpty();
    }

    /** An empty ingredient accepts only an empty stack; any other accepts its items' stacks. */
    @Override
    public boolean test(ItemStack stack) {
        if (stack == null) {
            return false;
        }
        return m_43947_() ? stack.m_41619_() : !stack.m_41619_() && items.contains(stack.m_41720_());
    }
}
