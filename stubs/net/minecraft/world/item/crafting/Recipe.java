// Stand-in for the host (Minecraft), not part of the mod: a recipe read from a container's slots.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public interface Recipe<C extends Container> {
    /** Stand-in only (matches): whether the container's items make this recipe. */
    boolean matches(C container, Level level);

    /** Stand-in only: the stack this recipe makes. */
    ItemStack result();

    /** assemble: a new stack of the result. */
    default ItemStack m_5874_(C container, RegistryAccess registryAccess) {
        return result().copy();
    }

    /** getResultItem */
    default ItemStack m_8043_(RegistryAccess registryAccess) {
        return result().copy();
    }

    /** getIngredients: for a shaped recipe, its pattern cell by cell (blank cells are empty). */
    NonNullList<Ingredient> m_7527_();

    /** getRemainingItems: what stays in each slot after crafting; a filled bucket leaves an empty one. */
    default NonNullList<ItemStack> m_7457_(C container) {
        NonNullList<ItemStack> remaining = NonNullList.m_122780_(container.m_6643_(), ItemStack.f_41583_);
        for (int slot = 0; slot < remaining.size(); slot++) {
            ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(container.m_8020_(slot).m_41720_());
            String path = id.m_135815_();
            if (id.m_135827_().equals("minecraft")
                    && (path.equals("water_bucket") || path.equals("lava_bucket") || path.equals("milk_bucket"))) {
                Item bucket = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("minecraft", "bucket"));
                remaining.set(slot, new ItemStack(bucket));
            }
        }
        return remaining;
    }
}
