// Stand-in for the host (Forge), not part of the mod: the furnace fuel values of vanilla items.
package net.minecraftforge.common;

import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;

public final class ForgeHooks {
    // Vanilla 1.20.1 burn times in ticks (200 ticks smelt one item) for the registered fuels.
    private static final Map<String, Integer> BURN_TIMES = Map.ofEntries(
            Map.entry("minecraft:lava_bucket", 20000),
            Map.entry("minecraft:coal", 1600),
            Map.entry("minecraft:charcoal", 1600),
            Map.entry("minecraft:oak_boat", 1200),
            Map.entry("minecraft:oak_log", 300),
            Map.entry("minecraft:oak_planks", 300),
            Map.entry("minecraft:chest", 300),
            Map.entry("minecraft:trapped_chest", 300),
            Map.entry("minecraft:ladder", 300),
            Map.entry("minecraft:bow", 300),
            Map.entry("minecraft:oak_sign", 200),
            Map.entry("minecraft:wooden_sword", 200),
            Map.entry("minecraft:wooden_axe", 200),
            Map.entry("minecraft:stick", 100),
            Map.entry("minecraft:white_wool", 100));

    private ForgeHooks() {
    }

    /** The burn time of one item of the stack in a furnace; 0 for an empty stack or a non-fuel. */
    public static int getBurnTime(ItemStack stack, RecipeType<?> recipeType) {
        if (stack.m_41619_()) {
            return 0;
        }
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        return BURN_TIMES.getOrDefault(String.valueOf(id), 0);
    }
}
