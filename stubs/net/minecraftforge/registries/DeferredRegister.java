// Stand-in for the host (Forge), not part of the mod: entries a mod declares up front and registers
// once it hands over its mod event bus.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;

public final class DeferredRegister<T> {
    private final IForgeRegistry<T> registry;
    private final String modId;
    private final List<Entry<T>> entries = new ArrayList<>();
    private boolean registered;

    private DeferredRegister(IForgeRegistry<T> registry, String modId) {
        this.registry = registry;
        this.modId = modId;
    }

    /** A register for this mod's entries in the given registry. */
    public static <B> DeferredRegister<B> create(IForgeRegistry<B> registry, String modId) {
        return new DeferredRegister<>(registry, modId);
    }

    /** Declares the entry <modId>:<name>; its value is made when the register registers. */
    @SuppressWarnings("unchecked")
    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        if (registered) {
            throw new IllegalStateException("Cannot register new entries to DeferredRegister after it has registered");
        }
        ResourceLocation id = new ResourceLocation(modId, name);
        RegistryObject<I> object = new RegistryObject<>(id);
        entries.add(new Entry<>(id, (RegistryObject<T>) object, supplier));
        return object;
    }

    /**
     * Registers every declared entry right away (in Forge this waits for the registry event on
     * the mod bus, which the stand-in loader would post at once anyway).
     */
    public void register(IEventBus bus) {
        // The item registry lives as long as the JVM, so a later load (the tests start the game
        // more than once) finds the entries already registered and bound.
        if (registered) {
            return;
        }
        registered = true;
        for (Entry<T> entry : entries) {
            T value = entry.supplier().get();
            registry.register(entry.id(), value);
            entry.object().bind(value);
        }
    }

    private record Entry<T>(ResourceLocation id, RegistryObject<T> object, Supplier<? extends T> supplier) {
    }
}
