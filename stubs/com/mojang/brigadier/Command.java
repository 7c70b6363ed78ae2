// Stand-in for the host (Mojang brigadier), not part of the mod: what a command node runs.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

@FunctionalInterface
public interface Command<S> {
    /** Runs the command with its parsed arguments; the result is the command's success count. */
    int run(CommandContext<S> context) throws CommandSyntaxException;
}
