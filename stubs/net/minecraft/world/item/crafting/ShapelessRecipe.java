// Stand-in for the host (Minecraft), not part of the mod: a crafting recipe whose items may lie anywhere.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ShapelessRecipe implements CraftingRecipe {
    private final NonNullList<Ingredient> ingredients;
    private final ItemStack result;

    /** Stand-in only; RecipeManager builds the table. */
    public ShapelessRecipe(NonNullList<Ingredient> ingredients, ItemStack result) {
        this.ingredients = ingredients;
        this.result = result;
    }

    /** Matches when the filled slots can be paired one to one with the ingredients. */
    @Override
    public boolean matches(CraftingContainer grid, Level level) {
        List<ItemStack> filled = new ArrayList<>();
        for (int slot = 0; slot < grid.m_6643_(); slot++) {
            if (!grid.m_8020_(slot).m_41619_()) {
                filled.add(grid.m_8020_(slot));
            }
        }
        return filled.size() == ingredients.size() && pair(filled, 0, new boolean[ingredients.size()]);
    }

    // Backtracking search: the stack at index takes some unused ingredient that accepts it.
    private boolean pair(List<ItemStack> filled, int index, boolean[] used) {
        if (index == filled.size()) {
            return true;
        }
        for (int i = 0; i < ingredients.size(); i++) {
            if (!used[i] && ingredients.get(i).test(filled.get(index))) {
                used[i] = true;
                if (pair(filled, index + 1, used)) {
                    return true;
                }
                used[i] = false;
            }
        }
        return false;
    }

    @Override
    public ItemStack result() {
        return result;
    }

    /** getIngredients */
    @Override
    public NonNullList<Ingredient> m_7527_() {
        return ingredients;
    }
}
