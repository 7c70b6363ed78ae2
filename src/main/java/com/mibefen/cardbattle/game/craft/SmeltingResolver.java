/*
 * Turns a requested number of one input item into a smelting result by looking up the furnace
 * recipe for a single unit and scaling its output by the count. Input and fuel ids are resolved
 * through the item registry first, and the fuel must have a positive furnace burn time. Each call
 * charges exactly one fuel item whatever count is offered, and no world or inventory state is
 * changed; the caller gets a Result describing what to take and give.
 */
package com.mibefen.cardbattle.game.craft;

import com.mibefen.cardbattle.config.GameConfig;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraftforge.common.ForgeHooks;

/** Resolves quantified vanilla furnace smelting using one fuel item per turn. */
public final class SmeltingResolver {
    /**
     * Read once when the class loads; smelt re-reads the same key on every call.
     */
    public static final int MAX_INPUT_COUNT = GameConfig.integer("craft.max_batch");

    private SmeltingResolver() {
    }

    public static Result smelt(ServerLevel level, String inputId, int inputCount, String fuelId, int availableFuelCount) {
        // Accepts 1 up to the configured batch limit inclusive, with the limit read at call time;
        // zero and negative counts are rejected here too.
        if (inputCount <= 0 || inputCount > GameConfig.integer("craft.max_batch")) {
            throw new IllegalArgumentException("Input count exceeds configured smelting batch limit");
        }
        if (availableFuelCount < 1) {
            throw new IllegalStateException("One fuel item is required for this turn");
        }

        Item input = item(inputId);
        Item fuel = item(fuelId);
        // Burn time is checked on a one-item stack, so only the item type matters, not how many
        // the caller holds.
        ItemStack fuelStack = new ItemStack(fuel, 1);
        if (ForgeHooks.getBurnTime(fuelStack, RecipeType.f_44108_) <= 0) {
            throw new IllegalArgumentException("Item is not a valid vanilla furnace fuel");
        }

        // The recipe is matched against one unit of input and its output is multiplied afterwards,
        // so it is looked up once rather than once per item.
        SimpleContainer container = new SimpleContainer(1);
        container.m_6836_(0, new ItemStack(input, 1));
        SmeltingRecipe recipe = level.m_7465_()
                .m_44015_(RecipeType.f_44108_, container, level)
                .orElseThrow(() -> new IllegalStateException("No vanilla smelting recipe for " + inputId));
        ItemStack perItemOutput = recipe.m_5874_(container, level.m_9598_());
        if (perItemOutput.m_41619_()) {
            throw new IllegalStateException("Smelting recipe has no output");
        }
        ResourceLocation outputId = BuiltInRegistries.f_257033_.m_7981_(perItemOutput.m_41720_());
        // fuelCount is always 1 even if availableFuelCount is larger; for a recipe yielding 1 per
        // item and inputCount 8, outputCount is 8, and multiplyExact throws ArithmeticException
        // rather than wrapping if the product overflows int.
        return new Result(inputId, inputCount, fuelId, 1, outputId.toString(),
                Math.multiplyExact(perItemOutput.m_41613_(), inputCount));
    }

    private static Item item(String id) {
        Item item = BuiltInRegistries.f_257033_.m_7745_(ResourceLocation.m_135820_(id));
        // Both a null lookup and that Items constant count as an unknown id, so neither can reach
        // the recipe lookup.
        if (item == null || item == Items.f_41852_) {
            throw new IllegalArgumentException("Unknown item: " + id);
        }
        return item;
    }

    public record Result(String inputItemId, int inputCount, String fuelItemId, int fuelCount,
                         String outputItemId, int outputCount) {
    }
}
