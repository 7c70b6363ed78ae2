// Stand-in for the host (Forge), not part of the mod: a registry that mods add their entries to.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<V> {
    /** Adds the value under this id; an id can be registered only once. */
    void register(ResourceLocation key, V value);
}
