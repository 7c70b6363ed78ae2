// Stand-in for the host (Minecraft), not part of the mod: a furnace recipe turning one item into another.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class SmeltingRecipe implements Recipe<Container> {
    private final Ingredient input;
    private final ItemStack result;

    /** A furnace recipe (stand-in only; RecipeManager builds the table). */
    public SmeltingRecipe(Ingredient input, ItemStack result) {
        this.input = input;
        this.result = result;
    }

    /** Matches when the input slot (slot 0) holds the ingredient. */
    @Override
    public boolean matches(Container container, Level level) {
        return container.m_6643_() > 0 && input.test(container.m_8020_(0));
    }

    @Override
    public ItemStack result() {
        return result;
    }

    /** getIngredients */
    @Override
    public NonNullList<Ingredient> m_7527_() {
        return NonNullList.m_122780_(1, input);
    }
}
