// Stand-in for the host (Forge), not part of the mod: the FORGE bus's tick events.
package net.minecraftforge.event;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.Event;

/** Each tick is posted twice: at its START and at its END. */
public class TickEvent extends Event {
    /** phase */
    public final Phase phase;

    protected TickEvent(Phase phase) {
        this.phase = phase;
    }

    public enum Phase {
        /** START: before the game's own work of the tick. */
        START,
        /** END: after it. */
        END
    }

    /** A tick of the server. */
    public static class ServerTickEvent extends TickEvent {
        private final MinecraftServer server;

        public ServerTickEvent(Phase phase, MinecraftServer server) {
            super(phase);
            this.server = server;
        }

        /** getServer */
        public MinecraftServer getServer() {
            return server;
        }
    }
}
