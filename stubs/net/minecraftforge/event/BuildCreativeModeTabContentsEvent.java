// Stand-in for the host (Forge), not part of the mod: the mod bus's event that fills a creative tab.
package net.minecraftforge.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.eventbus.api.Event;

/** Posted once per tab; listeners add their items to the tab being built. */
public class BuildCreativeModeTabContentsEvent extends Event {
    private final ResourceKey<CreativeModeTab> tabKey;
    private final List<ItemStack> entries = new ArrayList<>();

    public BuildCreativeModeTabContentsEvent(ResourceKey<CreativeModeTab> tabKey) {
        this.tabKey = tabKey;
    }

    /** getTabKey: the tab being built. */
    public ResourceKey<CreativeModeTab> getTabKey() {
        return tabKey;
    }

    /** accept: adds one of the supplied item (a registry object is resolved now) to the tab. */
    public void accept(Supplier<? extends ItemLike> item) {
        entries.add(new ItemStack(item.get()));
    }

    /** The stacks added so far, in order (stand-in only, for the loader). */
    public List<ItemStack> getEntries() {
        return Collections.unmodifiableList(entries);
    }
}
