/*
 * Turns a grid of item ids into a Result naming the output, the items to take and the items handed
 * back. craftGrid first checks that the inventory covers every filled slot. It then tries
 * MatchCraftingCatalog's custom recipes by item counts. Only if none matches does it build a
 * MatchCraftingGrid, ask the level's recipe lookup, and keep the first recipe whose output is on
 * the catalog's vanilla allowlist. craft builds such a grid from the inventory for a requested
 * output and delegates to craftGrid. The inventory map is only read, never changed.
 */
package com.mibefen.cardbattle.game.craft;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeType;

/**
 * Resolves a nine-slot item-id grid, first against the custom card recipes and
 * then using Minecraft's recipe manager with each filled slot holding one item.
 */
public final class CraftingResolver {
    private CraftingResolver() {
    }

    /**
     * consumed and containerRemainders map item ids to counts.
     */
    public record Result(String outputItemId, int outputCount, Map<String, Integer> consumed,
                         Map<String, Integer> containerRemainders) {
    }

    /** Crafts according to the vanilla recipe manager, while keeping outputs in the allowlist. */
    public static Result craftGrid(ServerLevel level, Map<String, Integer> inventory, List<String> slots) {
        // Shaped recipes depend on positions, so the list must cover all nine slots, using null or
        // blank ids for empty ones.
        if (slots.size() != 9) throw new IllegalArgumentException("Crafting grid requires exactly 9 slots");
        // Each filled slot counts as one item, so three stick slots need stick=3 in the inventory.
        Map<String, Integer> needed = counts(slots);
        for (Map.Entry<String, Integer> entry : needed.entrySet()) {
            if (inventory.getOrDefault(entry.getKey(), 0) < entry.getValue()) {
                throw new IllegalStateException("Missing ingredient: " + entry.getKey());
            }
        }
        // Custom recipes are matched on counts alone, before any vanilla recipe, and their outputs
        // skip the allowlist check below.
        MatchCraftingCatalog.Result custom = MatchCraftingCatalog.customRecipe(needed);
        if (custom != null) {
            return new Result(custom.outputItemId(), custom.outputCount(), custom.consumed(), custom.remainders());
        }
        // Each filled slot gets a one-item stack at its own index, so the grid keeps the shape of
        // the slot list; item throws here for an unknown id.
        MatchCraftingGrid grid = new MatchCraftingGrid();
        for (int i = 0; i < 9; i++) {
            String id = slots.get(i);
            if (id == null || id.isBlank()) continue;
            grid.m_6836_(i, new ItemStack(item(id), 1));
        }
        // Recipes are taken in the order the lookup returns them. Those whose output is m_41619_
        // or off the allowlist are skipped, and the first remaining recipe decides the result.
        for (CraftingRecipe recipe : level.m_7465_().m_44056_(RecipeType.f_44107_, grid, level)) {
            ItemStack output = recipe.m_5874_(grid, level.m_9598_());
            if (output.m_41619_()) continue;
            String outputId = BuiltInRegistries.f_257033_.m_7981_(output.m_41720_()).toString();
            if (!MatchCraftingCatalog.isAllowedVanillaOutput(outputId)) {
                continue;
            }
            Map<String, Integer> consumed = new HashMap<>();
            boolean[] used = new boolean[9];
            // Assigns each ingredient to the first unused slot whose stack it accepts, so every
            // ingredient consumes exactly one item and no slot is counted twice; ingredients for
            // which m_43947_ is true take no slot.
            for (Ingredient ingredient : recipe.m_7527_()) {
                if (ingredient.m_43947_()) continue;
                int chosen = -1;
                for (int index = 0; index < 9; index++) {
                    if (!used[index] && ingredient.test(grid.m_8020_(index))) {
                        chosen = index;
                        break;
                    }
                }
                // Throws when no free slot satisfies an ingredient, without trying another recipe.
                if (chosen < 0) throw new IllegalStateException("Recipe input allocation failed");
                used[chosen] = true;
                String id = BuiltInRegistries.f_257033_.m_7981_(grid.m_8020_(chosen).m_41720_()).toString();
                consumed.merge(id, 1, Integer::sum);
            }
            // Items the recipe leaves behind in the grid, counted by item id.
            Map<String, Integer> returned = new HashMap<>();
            // Stacks for which m_41619_ is true are dropped, and the rest are summed per id using
            // their m_41613_ value.
            for (ItemStack remainder : recipe.m_7457_(grid)) {
                if (!remainder.m_41619_()) {
                    returned.merge(BuiltInRegistries.f_257033_.m_7981_(remainder.m_41720_()).toString(), remainder.m_41613_(),
                            Integer::sum);
                }
            }
            return new Result(outputId, output.m_41613_(), consumed, Map.copyOf(returned));
        }
        // Reached when no recipe matched or every match was skipped.
        throw new IllegalStateException("No card-game recipe matches this grid");
    }

    /** Fills a grid from the inventory and crafts it, requiring the requested output. */
    public static Result craft(ServerLevel level, Map<String, Integer> inventory, String outputItemId) {
        // Only allowlisted outputs are accepted here, so custom card outputs such as
        // cardbattle:medkit cannot be requested through this method.
        if (!MatchCraftingCatalog.isAllowedVanillaOutput(outputItemId)) {
            throw new IllegalArgumentException("This output is not part of the card-game crafting catalog");
        }
        // Fills slots in the inventory map's iteration order, repeating each id by its count until
        // nine slots are full. For example, {stick=2} puts stick in slots 0 and 1 and leaves the
        // other seven null, which craftGrid treats as empty. Zero or negative counts add nothing.
        String[] grid = new String[9];
        int index = 0;
        for (Map.Entry<String, Integer> entry : inventory.entrySet()) {
            for (int amount = 0, take = Math.min(entry.getValue(), 9 - index); amount < take; amount++) {
                grid[index++] = entry.getKey();
            }
            if (index == 9) break;
        }
        Result result = craftGrid(level, inventory, Arrays.asList(grid));
        // The filled grid may match a recipe for another item, so the result is checked against
        // the request and rejected otherwise.
        if (!result.outputItemId().equals(outputItemId)) throw new IllegalStateException("Grid does not craft requested item");
        return result;
    }

    /**
     * Null and blank ids are skipped, and the returned map cannot be modified.
     */
    private static Map<String, Integer> counts(List<String> ids) {
        Map<String, Integer> counts = new HashMap<>();
        for (String id : ids) {
            if (id != null && !id.isBlank()) counts.merge(id, 1, Integer::sum);
        }
        return Map.copyOf(counts);
    }
    private static Map<String, Integer> countsFromStacks(List<String> ids) {
        Map<String, Integer> counts = new HashMap<>();
        ids.forEach(id -> counts.merge(id, 1, Integer::sum));
        return Map.copyOf(counts);
    }
    /**
     * Resolves a registry id, rejecting both a null lookup and Items.f_41852_ with
     * IllegalArgumentException.
     */
    private static Item item(String id) {
        Item item = BuiltInRegistries.f_257033_.m_7745_(ResourceLocation.m_135820_(id));
        if (item == null || item == Items.f_41852_) throw new IllegalArgumentException("Unknown item: " + id);
        return item;
    }
}
