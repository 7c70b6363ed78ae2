// Stand-in for the host (Minecraft), not part of the mod: a crafting recipe whose items must lie in a pattern.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ShapedRecipe implements CraftingRecipe {
    private final int width;
    private final int height;
    private final NonNullList<Ingredient> pattern;
    private final ItemStack result;

    /** A width-by-height pattern given row by row (stand-in only; RecipeManager builds the table). */
    public ShapedRecipe(int width, int height, NonNullList<Ingredient> pattern, ItemStack result) {
        if (pattern.size() != width * height) {
            throw new IllegalArgumentException("Pattern size does not match " + width + "x" + height);
        }
        this.width = width;
        this.height = height;
        this.pattern = pattern;
        this.result = result;
    }

    /**
     * Matches when the pattern, as given or mirrored left to right, lies anywhere in the grid and
     * every slot outside it is empty.
     */
    @Override
    public boolean matches(CraftingContainer grid, Level level) {
        for (int left = 0; left + width <= grid.m_39347_(); left++) {
            for (int top = 0; top + height <= grid.m_39346_(); top++) {
                if (matchesAt(grid, left, top, false) || matchesAt(grid, left, top, true)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean matchesAt(CraftingContainer grid, int left, int top, boolean mirrored) {
        for (int x = 0; x < grid.m_39347_(); x++) {
            for (int y = 0; y < grid.m_39346_(); y++) {
                int column = x - left;
                int row = y - top;
                Ingredient expected = Ingredient.EMPTY;
                if (column >= 0 && column < width && row >= 0 && row < height) {
                    expected = pattern.get((mirrored ? width - 1 - column : column) + row * width);
                }
                if (!expected.test(grid.m_8020_(x + y * grid.m_39347_()))) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public ItemStack result() {
        return result;
    }

    /** getIngredients: the pattern cell by cell, blank cells as empty ingredients. */
    @Override
    public NonNullList<Ingredient> m_7527_() {
        return pattern;
    }
}
