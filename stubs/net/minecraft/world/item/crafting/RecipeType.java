// Stand-in for the host (Minecraft), not part of the mod: the kind of station a recipe belongs to.
package net.minecraft.world.item.crafting;

public final class RecipeType<T extends Recipe<?>> {
    /** CRAFTING */
    public static final RecipeType<CraftingRecipe> f_44107_ = new RecipeType<>();
    /** SMELTING */
    public static final RecipeType<SmeltingRecipe> f_44108_ = new RecipeType<>();

    private RecipeType() {
    }
}
