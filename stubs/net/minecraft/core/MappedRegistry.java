// Stand-in for the host (Minecraft), not part of the mod: a registry kept in a map, with an
// optional default value that unknown ids resolve to.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new LinkedHashMap<>();
    private final ResourceLocation defaultId;

    public MappedRegistry() {
        this(null);
    }

    public MappedRegistry(ResourceLocation defaultId) {
        this.defaultId = defaultId;
    }

    public <V extends T> V register(ResourceLocation id, V value) {
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Duplicate registration " + id);
        }
        byId.put(id, value);
        // A value already registered under another id is accepted here, unlike Minecraft, which
        // throws; the reverse lookup then gives the newer id.
        byValue.put(value, id);
        return value;
    }

    public Map<ResourceLocation, T> entries() {
        return byId;
    }

    @Override
    public T m_7745_(ResourceLocation id) {
        T value = id == null ? null : byId.get(id);
        return value != null || defaultId == null ? value : byId.get(defaultId);
    }

    @Override
    public boolean m_7804_(ResourceLocation id) {
        return byId.containsKey(id);
    }

    @Override
    public ResourceLocation m_7981_(T value) {
        ResourceLocation id = byValue.get(value);
        return id != null || defaultId == null ? id : defaultId;
    }
}
