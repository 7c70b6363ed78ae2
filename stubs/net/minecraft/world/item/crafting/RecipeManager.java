// Stand-in for the host (Minecraft), not part of the mod: the recipe table, a plain copy of the vanilla
// 1.20.1 crafting and smelting recipes the card game can reach with its gathered items.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class RecipeManager {
    private final Map<RecipeType<?>, List<Recipe<?>>> recipes = new LinkedHashMap<>();

    /** The stand-in table: crafting recipes first, then smelting recipes. */
    public RecipeManager() {
        Ingredient log = of("oak_log");
        Ingredient planks = of("oak_planks");
        Ingredient stick = of("stick");
        Ingredient cobblestone = of("cobblestone");
        Ingredient iron = of("iron_ingot");

        // Basic wood and utility items.
        shapeless("oak_planks", 4, log);
        shaped("stick", 4, new String[] {"#", "#"}, '#', planks);
        shaped("torch", 4, new String[] {"X", "#"}, 'X', of("coal", "charcoal"), '#', stick);
        shaped("ladder", 3, new String[] {"# #", "###", "# #"}, '#', stick);
        shaped("oak_boat", 1, new String[] {"# #", "###"}, '#', planks);
        shaped("chest", 1, new String[] {"###", "# #", "###"}, '#', planks);
        shaped("furnace", 1, new String[] {"###", "# #", "###"}, '#', cobblestone);
        shaped("bucket", 1, new String[] {"# #", " # "}, '#', iron);
        shaped("shield", 1, new String[] {"WoW", "WWW", " W "}, 'W', planks, 'o', iron);
        shaped("arrow", 4, new String[] {"X", "#", "Y"}, 'X', of("flint"), '#', stick, 'Y', of("feather"));
        shaped("bow", 1, new String[] {" #X", "# X", " #X"}, '#', stick, 'X', of("string"));

        // Swords and axes of each material.
        Map<String, Ingredient> toolMaterials = new LinkedHashMap<>();
        toolMaterials.put("wooden", planks);
        toolMaterials.put("stone", cobblestone);
        toolMaterials.put("iron", iron);
        toolMaterials.put("golden", of("gold_ingot"));
        toolMaterials.put("diamond", of("diamond"));
        toolMaterials.forEach((material, x) -> {
            shaped(material + "_sword", 1, new String[] {"X", "X", "#"}, 'X', x, '#', stick);
            shaped(material + "_axe", 1, new String[] {"XX", "X#", " #"}, 'X', x, '#', stick);
        });

        // Armour of each material.
        Map<String, Ingredient> armorMaterials = new LinkedHashMap<>();
        armorMaterials.put("leather", of("leather"));
        armorMaterials.put("iron", iron);
        armorMaterials.put("golden", of("gold_ingot"));
        armorMaterials.put("diamond", of("diamond"));
        armorMaterials.forEach((material, x) -> {
            shaped(material + "_helmet", 1, new String[] {"XXX", "X X"}, 'X', x);
            shaped(material + "_chestplate", 1, new String[] {"X X", "XXX", "XXX"}, 'X', x);
            shaped(material + "_leggings", 1, new String[] {"XXX", "X X", "X X"}, 'X', x);
            shaped(material + "_boots", 1, new String[] {"X X", "X X"}, 'X', x);
        });

        // Furnace recipes: ores, food, blocks and charcoal.
        smelting("raw_iron", "iron_ingot");
        smelting("raw_gold", "gold_ingot");
        smelting("raw_copper", "copper_ingot");
        smelting("sand", "glass");
        smelting("cobblestone", "stone");
        smelting("oak_log", "charcoal");
        smelting("kelp", "dried_kelp");
        smelting("beef", "cooked_beef");
        smelting("chicken", "cooked_chicken");
        smelting("porkchop", "cooked_porkchop");
        smelting("mutton", "cooked_mutton");
        smelting("cod", "cooked_cod");
        smelting("salmon", "cooked_salmon");
    }

    /** getRecipeFor: the first recipe of this type that the container's items make. */
    public <C extends Container, T extends Recipe<C>> Optional<T> m_44015_(RecipeType<T> type, C container, Level level) {
        return m_44056_(type, container, level).stream().findFirst();
    }

    /** getRecipesFor: every recipe of this type that the container's items make, in table order. */
    @SuppressWarnings("unchecked")
    public <C extends Container, T extends Recipe<C>> List<T> m_44056_(RecipeType<T> type, C container, Level level) {
        List<T> matches = new ArrayList<>();
        for (Recipe<?> recipe : recipes.getOrDefault(type, List.of())) {
            // Each list only holds recipes of its own type, as add() stores them.
            T typed = (T) recipe;
            if (typed.matches(container, level)) {
                matches.add(typed);
            }
        }
        return matches;
    }

    private <T extends Recipe<?>> void add(RecipeType<T> type, T recipe) {
        recipes.computeIfAbsent(type, unused -> new ArrayList<>()).add(recipe);
    }

    // Rows of equal length; each key character is followed by its ingredient, a space is a blank cell.
    private void shaped(String result, int count, String[] rows, Object... key) {
        Map<Character, Ingredient> ingredients = new LinkedHashMap<>();
        ingredients.put(' ', Ingredient.EMPTY);
        for (int i = 0; i < key.length; i += 2) {
            ingredients.put((Character) key[i], (Ingredient) key[i + 1]);
        }
        int width = rows[0].length();
        NonNullList<Ingredient> pattern = NonNullList.m_122780_(width * rows.length, Ingredient.EMPTY);
        for (int row = 0; row < rows.length; row++) {
            for (int column = 0; column < width; column++) {
                Ingredient ingredient = ingredients.get(rows[row].charAt(column));
                if (ingredient == null) {
                    throw new IllegalArgumentException("Pattern symbol without ingredient in recipe for " + result);
                }
                pattern.set(column + row * width, ingredient);
            }
        }
        add(RecipeType.f_44107_, new ShapedRecipe(width, rows.length, pattern, new ItemStack(item(result), count)));
    }

    private void shapeless(String result, int count, Ingredient... inputs) {
        NonNullList<Ingredient> ingredients = NonNullList.m_122780_(inputs.length, Ingredient.EMPTY);
        for (int i = 0; i < inputs.length; i++) {
            ingredients.set(i, inputs[i]);
        }
        add(RecipeType.f_44107_, new ShapelessRecipe(ingredients, new ItemStack(item(result), count)));
    }

    private void smelting(String input, String result) {
        add(RecipeType.f_44108_, new SmeltingRecipe(of(input), new ItemStack(item(result))));
    }

    private static Ingredient of(String... paths) {
        Item[] items = new Item[paths.length];
        for (int i = 0; i < paths.length; i++) {
            items[i] = item(paths[i]);
        }
        return Ingredient.of(items);
    }

    // A vanilla item by path; the table only names registered items, so air means a typo here.
    private static Item item(String path) {
        Item item = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("minecraft", path));
        if (item == null || item == Items.f_41852_) {
            throw new IllegalStateException("Recipe table names an unregistered item: minecraft:" + path);
        }
        return item;
    }
}
