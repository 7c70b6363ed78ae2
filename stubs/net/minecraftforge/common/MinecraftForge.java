// Stand-in for the host (Forge), not part of the mod: the holder of the FORGE (game) event bus.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

public final class MinecraftForge {
    /** EVENT_BUS: the FORGE bus, for game events (ticks, commands, entities, players). */
    public static final IEventBus EVENT_BUS = new EventBus();

    private MinecraftForge() {
    }
}
