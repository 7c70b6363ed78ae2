// Stand-in for the host (Forge), not part of the mod: what a mod's constructor gets from the loader.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.IEventBus;

public final class FMLJavaModLoadingContext {
    private static FMLJavaModLoadingContext current;

    private final IEventBus modEventBus;

    private FMLJavaModLoadingContext(IEventBus modEventBus) {
        this.modEventBus = modEventBus;
    }

    /** get: the context of the mod the loader is loading. */
    public static FMLJavaModLoadingContext get() {
        if (current == null) {
            throw new IllegalStateException("No mod is being loaded");
        }
        return current;
    }

    /** getModEventBus: the mod's own bus, for its loading events. */
    public IEventBus getModEventBus() {
        return modEventBus;
    }

    /** Starts loading a mod with this fresh bus (stand-in only, for ModLoader). */
    public static void begin(IEventBus modEventBus) {
        current = new FMLJavaModLoadingContext(modEventBus);
    }
}
