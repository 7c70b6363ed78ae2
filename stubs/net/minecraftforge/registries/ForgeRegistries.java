// Stand-in for the host (Forge), not part of the mod: Forge's handles on the game's registries.
package net.minecraftforge.registries;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class ForgeRegistries {
    /** The item registry, BuiltInRegistries.f_257033_. */
    public static final IForgeRegistry<Item> ITEMS = new IForgeRegistry<>() {
        @Override
        public void register(ResourceLocation key, Item value) {
            BuiltInRegistries.f_257033_.register(key, value);
        }
    };

    private ForgeRegistries() {
    }
}
