// Stand-in for the host (Forge), not part of the mod: an event bus (the mod bus or the FORGE bus).
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** addListener: the consumer receives the events of the type it takes (and its subtypes). */
    <T extends Event> void addListener(Consumer<T> listener);

    /**
     * register: a Class registers its static @SubscribeEvent methods, any other object its
     * instance @SubscribeEvent methods.
     */
    void register(Object target);

    /** unregister: removes what register or addListener added for this class, object or consumer. */
    void unregister(Object target);

    /** post: hands the event to the listeners in the order they were added; true when canceled. */
    boolean post(Event event);
}
