// Stand-in for the host (Forge), not part of the mod: a registry entry that exists once its
// DeferredRegister has registered.
package net.minecraftforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation id;
    private T value;

    RegistryObject(ResourceLocation id) {
        this.id = id;
    }

    void bind(T value) {
        this.value = value;
    }

    /** The registered value; fails before the DeferredRegister has registered. */
    @Override
    public T get() {
        if (value == null) {
            throw new NullPointerException("Registry Object not present: " + id);
        }
        return value;
    }

    @Override
    public String toString() {
        return "RegistryObject{" + id + "}";
    }
}
