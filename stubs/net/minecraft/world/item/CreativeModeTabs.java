// Stand-in for the host (Minecraft), not part of the mod: the keys of the vanilla creative tabs.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class CreativeModeTabs {
    private static final ResourceKey<Registry<CreativeModeTab>> REGISTRY =
            ResourceKey.createRegistryKey(new ResourceLocation("minecraft", "creative_mode_tab"));
    private static final List<ResourceKey<CreativeModeTab>> ALL = List.of(
            tab("building_blocks"), tab("colored_blocks"), tab("natural_blocks"), tab("functional_blocks"),
            tab("redstone_blocks"), tab("tools_and_utilities"), tab("combat"), tab("food_and_drinks"),
            tab("ingredients"), tab("spawn_eggs"));

    /** TOOLS_AND_UTILITIES */
    public static final ResourceKey<CreativeModeTab> f_256869_ = ALL.get(5);

    private CreativeModeTabs() {
    }

    /** The vanilla tabs in their creative-inventory order (stand-in only, for the launcher). */
    public static List<ResourceKey<CreativeModeTab>> allTabs() {
        return ALL;
    }

    private static ResourceKey<CreativeModeTab> tab(String path) {
        return ResourceKey.create(REGISTRY, new ResourceLocation("minecraft", path));
    }
}
