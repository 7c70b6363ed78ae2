// Stand-in for the host (Minecraft), not part of the mod: the client's end of the connection. The
// server runs in the same JVM, so a command "sent" is queued on the server's main thread, where
// the game would handle the command packet, in order with the mod's own packets.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

public class ClientPacketListener {
    private final GameProfile localProfile;

    public ClientPacketListener(GameProfile localProfile) {
        this.localProfile = localProfile;
    }

    /**
     * sendCommand: prints "[command <name>] /<command>", then the server runs it as its player
     * with the local player's UUID.
     */
    public void m_246623_(String command) {
        String tag = "[command " + localProfile.getName() + "] ";
        System.out.println(tag + "/" + command);
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            System.out.println(tag + "not sent: no server is running");
            return;
        }
        server.execute(() -> {
            ServerPlayer player = server.m_6846_().m_11259_(localProfile.getId());
            if (player == null) {
                System.out.println(tag + "dropped: " + localProfile.getName() + " is not on the server");
                return;
            }
            server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
        });
    }
}
