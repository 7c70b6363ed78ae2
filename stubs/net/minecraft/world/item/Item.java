// Stand-in for the host (Minecraft), not part of the mod: an item type with its max stack size.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {
    private final int maxStackSize;

    public Item(Item.Properties properties) {
        this.maxStackSize = properties.maxStackSize;
    }

    /** getMaxStackSize */
    public int m_41459_() {
        return maxStackSize;
    }

    /** asItem */
    @Override
    public Item m_5456_() {
        return this;
    }

    /** The registry path, as vanilla prints an item. */
    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(this);
        return id == null ? "unregistered_item" : id.m_135815_();
    }

    /** The settings an item is built from; only the stack size matters here. */
    public static class Properties {
        private int maxStackSize = 64;

        public Properties() {
        }

        /** stacksTo */
        public Item.Properties m_41487_(int maxStackSize) {
            this.maxStackSize = maxStackSize;
            return this;
        }
    }
}
