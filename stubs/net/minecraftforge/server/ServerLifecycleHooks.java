// Stand-in for the host (Forge), not part of the mod: where the running server can be found.
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    private ServerLifecycleHooks() {
    }

    /** getCurrentServer: the running server, or null when none is running. */
    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /** Sets the running server (stand-in only, for ModLoader.startServer; null when it stops). */
    public static void setCurrentServer(MinecraftServer server) {
        currentServer = server;
    }
}
