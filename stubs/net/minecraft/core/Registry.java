// Stand-in for the host (Minecraft), not part of the mod: a registry of ids and values.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

public interface Registry<T> {
    /** get: the value with this id, or the registry's default (null when it has none). */
    T m_7745_(ResourceLocation id);

    /** containsKey */
    boolean m_7804_(ResourceLocation id);

    /** getKey: the id of this value, or null. */
    ResourceLocation m_7981_(T value);
}
