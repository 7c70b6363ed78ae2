// Stand-in for the host (Forge), not part of the mod: what a packet handler is told about its packet.
package net.minecraftforge.network;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class NetworkEvent {
    private NetworkEvent() {
    }

    /** Handed to a message handler with each packet it receives. */
    public static class Context {
        private final ServerPlayer sender;
        private boolean packetHandled;

        /** A context for one received packet (stand-in only, for SimpleChannel). */
        public Context(ServerPlayer sender) {
            this.sender = sender;
        }

        /**
         * enqueueWork: runs the work on the main thread. Server and client share one main thread
         * here: the running server's queue, or at once when no server is running.
         */
        public void enqueueWork(Runnable work) {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server == null) {
                work.run();
            } else {
                server.execute(work);
            }
        }

        /** getSender: the player who sent a packet to the server; null for a packet to a client. */
        public ServerPlayer getSender() {
            return sender;
        }

        /** setPacketHandled */
        public void setPacketHandled(boolean handled) {
            packetHandled = handled;
        }

        /** Whether the handler said it handled the packet (stand-in only, for SimpleChannel). */
        public boolean getPacketHandled() {
            return packetHandled;
        }
    }
}
