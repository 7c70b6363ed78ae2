// Stand-in for the host (Minecraft), not part of the mod: a command argument naming one entity or player.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * The word is kept as typed, a name or a UUID; it is looked up when the command asks for the
 * entity, among the alive entities of every level of the source's server. Whether it must be a
 * player is checked by the getter the command uses.
 */
public final class EntityArgument implements ArgumentType<String> {
    private EntityArgument() {
    }

    /** entity: a single entity */
    public static EntityArgument m_91449_() {
        return new EntityArgument();
    }

    /** player: a single player */
    public static EntityArgument m_91466_() {
        return new EntityArgument();
    }

    /** getEntity */
    public static Entity m_91452_(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        Entity found = find(context, name, false);
        if (found == null) {
            throw new CommandSyntaxException("No entity was found");
        }
        return found;
    }

    /** getPlayer: fails when the entity named is not a player. */
    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        if (!(find(context, name, true) instanceof ServerPlayer player)) {
            throw new CommandSyntaxException("No player was found");
        }
        return player;
    }

    @Override
    public String parse(String word) {
        return word;
    }

    /** The first alive entity whose UUID or name (in any case) is the typed word, or null. */
    private static Entity find(CommandContext<CommandSourceStack> context, String name, boolean playersOnly) {
        String word = context.getArgument(name, String.class);
        UUID uuid = uuidOf(word);
        for (Entity entity : candidates(context.getSource().m_81377_())) {
            if (playersOnly && !(entity instanceof ServerPlayer)) {
                continue;
            }
            boolean named = uuid != null ? uuid.equals(entity.m_20148_())
                    : word.equalsIgnoreCase(entity.m_7755_().getString());
            if (named && entity.m_6084_()) {
                return entity;
            }
        }
        return null;
    }

    /** The players of the server, then the entities of each of its levels. */
    private static List<Entity> candidates(MinecraftServer server) {
        List<Entity> entities = new ArrayList<>();
        if (server == null) {
            return entities;
        }
        entities.addAll(server.m_6846_().getPlayers());
        for (ServerLevel level : server.getAllLevels()) {
            entities.addAll(level.getAllEntities());
        }
        return entities;
    }

    private static UUID uuidOf(String word) {
        try {
            return UUID.fromString(word);
        } catch (IllegalArgumentException notAUuid) {
            return null;
        }
    }
}
