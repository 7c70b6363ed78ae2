// Stand-in for the host (Minecraft), not part of the mod: a player on the server, with a
// permission level; what the server tells the player is printed with its name and kept in a log.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private final int permissionLevel;
    private final List<String> log = new ArrayList<>();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, int permissionLevel) {
        super(level, profile);
        this.server = server;
        this.permissionLevel = permissionLevel;
    }

    /** getServer */
    @Override
    public MinecraftServer m_20194_() {
        return server;
    }

    /** sendSystemMessage: a chat line. */
    public void m_213846_(Component message) {
        tell("chat", message);
    }

    /** serverLevel */
    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    /** Stand-in only: the operator level, 0 to 4. */
    public int getPermissionLevel() {
        return permissionLevel;
    }

    /**
     * Stand-in only: shows a line of this kind (chat, reply, failure) to the player, with the
     * command that each clickable part runs.
     */
    public void tell(String kind, Component text) {
        String shown = text instanceof MutableComponent chat ? chat.getStringWithClicks() : text.getString();
        System.out.println("[" + m_36316_().getName() + " " + kind + "] " + shown);
        log.add(kind + ": " + shown);
    }

    /** Stand-in only: every line told to the player, oldest first (the live list). */
    public List<String> log() {
        return log;
    }

    /** Stand-in only: a command source acting as this player. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this);
    }
}
