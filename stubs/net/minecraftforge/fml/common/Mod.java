// Stand-in for the host (Forge), not part of the mod: marks a mod's main class and its subscribers.
package net.minecraftforge.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The loader constructs the class so marked through its no-arg constructor. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
    /** value: the mod id, as declared in META-INF/mods.toml. */
    String value();

    /** The loader registers the static @SubscribeEvent methods of a class so marked on its bus. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @interface EventBusSubscriber {
        /** modid: the mod the class belongs to (empty: the mod being loaded). */
        String modid() default "";

        /** bus: the bus its listeners go on. */
        Bus bus() default Bus.FORGE;

        enum Bus {
            /** FORGE: MinecraftForge.EVENT_BUS, the game's events. */
            FORGE,
            /** MOD: the mod's own bus, the loading events. */
            MOD
        }
    }
}
