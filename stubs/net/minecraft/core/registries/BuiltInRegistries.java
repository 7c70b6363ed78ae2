// Stand-in for the host (Minecraft), not part of the mod: the built-in registries (only items here).
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class BuiltInRegistries {
    /** ITEM: every vanilla item below, then the mods' items; unknown ids give minecraft:air. */
    public static final MappedRegistry<Item> f_257033_ = vanillaItems();

    private BuiltInRegistries() {
    }

    // The vanilla items the mod, its recipes and its gather and treasure tables name, with their
    // real 1.20.1 max stack sizes. Filled here, when the registry is created, so that Items (which
    // only looks them up) and this class never wait on each other during class initialisation.
    private static MappedRegistry<Item> vanillaItems() {
        MappedRegistry<Item> items = new MappedRegistry<>(new ResourceLocation("minecraft", "air"));
        register(items, 64, "air",
                // Gathered resources and monster drops.
                "oak_log", "dirt", "cobblestone", "stone", "gravel", "sand", "ice", "dandelion",
                "slime_ball", "kelp", "coal", "raw_iron", "raw_gold", "raw_copper", "diamond", "flint",
                "feather", "leather", "string", "bone", "gunpowder", "rotten_flesh",
                // Raw and cooked food.
                "beef", "cooked_beef", "chicken", "cooked_chicken", "porkchop", "cooked_porkchop",
                "mutton", "cooked_mutton", "cod", "cooked_cod", "salmon", "cooked_salmon",
                "golden_carrot", "golden_apple", "enchanted_golden_apple", "dried_kelp",
                // Smelted and crafted materials and blocks.
                "iron_ingot", "gold_ingot", "copper_ingot", "charcoal", "glass", "stone_bricks",
                "oak_planks", "stick", "ladder", "torch", "arrow", "chest", "trapped_chest", "furnace",
                "paper", "white_wool", "barrier");
        register(items, 16, "bucket", "ender_pearl", "snowball", "egg", "oak_sign", "honey_bottle");
        register(items, 1, "water_bucket", "lava_bucket", "milk_bucket", "oak_boat", "shield", "bow",
                "trident", "totem_of_undying",
                "wooden_sword", "stone_sword", "iron_sword", "golden_sword", "diamond_sword",
                "wooden_axe", "stone_axe", "iron_axe", "golden_axe", "diamond_axe",
                "leather_helmet", "leather_chestplate", "leather_leggings", "leather_boots",
                "iron_helmet", "iron_chestplate", "iron_leggings", "iron_boots",
                "golden_helmet", "golden_chestplate", "golden_leggings", "golden_boots",
                "diamond_helmet", "diamond_chestplate", "diamond_leggings", "diamond_boots");
        return items;
    }

    private static void register(MappedRegistry<Item> items, int maxStackSize, String... paths) {
        for (String path : paths) {
            items.register(new ResourceLocation("minecraft", path), new Item(new Item.Properties().m_41487_(maxStackSize)));
        }
    }
}
