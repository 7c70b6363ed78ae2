// Stand-in for the host (Minecraft), not part of the mod: the vanilla items the mod names in code.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Items {
    /** AIR */
    public static final Item f_41852_ = vanilla("air");
    /** ARROW */
    public static final Item f_42412_ = vanilla("arrow");
    /** TRIDENT */
    public static final Item f_42713_ = vanilla("trident");
    /** TOTEM_OF_UNDYING */
    public static final Item f_42747_ = vanilla("totem_of_undying");

    private Items() {
    }

    // The item registry registers every vanilla item when it is created, so these look-ups
    // always find them.
    private static Item vanilla(String path) {
        return BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("minecraft", path));
    }
}
