// Stand-in for the host (Minecraft), not part of the mod: who runs a command, where, and where replies go.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final ServerPlayer player;

    /** The source of a command typed by a player (stub-only constructor). */
    public CommandSourceStack(ServerPlayer player) {
        this.player = player;
    }

    /** getPlayer: the player running the command. */
    public ServerPlayer m_230896_() {
        return player;
    }

    /** getServer */
    public MinecraftServer m_81377_() {
        return player.m_20194_();
    }

    /** getLevel: the level the player is in. */
    public ServerLevel m_81372_() {
        return player.m_284548_();
    }

    /** hasPermission */
    public boolean m_6761_(int level) {
        return player.getPermissionLevel() >= level;
    }

    /** sendSuccess: a reply to the player (nobody else is told here). */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        player.tell("reply", message.get());
    }

    /** sendFailure */
    public void m_81352_(Component message) {
        player.tell("failure", message);
    }
}
