// Stand-in for the host (Forge), not part of the mod: the registry of the mods' network channels.
package net.minecraftforge.network;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public final class NetworkRegistry {
    private static final Map<ResourceLocation, SimpleChannel> CHANNELS = new LinkedHashMap<>();

    private NetworkRegistry() {
    }

    /**
     * newSimpleChannel: a new channel with that name. The version is this side's protocol; the
     * predicates say which versions the client and the server accept from the other side.
     */
    public static synchronized SimpleChannel newSimpleChannel(ResourceLocation name,
            Supplier<String> networkProtocolVersion, Predicate<String> clientAcceptedVersions,
            Predicate<String> serverAcceptedVersions) {
        if (CHANNELS.containsKey(name)) {
            throw new IllegalArgumentException("Network channel " + name + " is already registered");
        }
        SimpleChannel channel = new SimpleChannel(name, networkProtocolVersion, clientAcceptedVersions,
                serverAcceptedVersions);
        CHANNELS.put(name, channel);
        return channel;
    }

    /** The channel with that name, or null (stand-in only, for tests). */
    public static synchronized SimpleChannel findChannel(ResourceLocation name) {
        return CHANNELS.get(name);
    }
}
