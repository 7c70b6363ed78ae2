// Stand-in for the host (Mojang brigadier), not part of the mod: a typed command that cannot be parsed or run.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    /** The message is what the player is told (stub-only constructor). */
    public CommandSyntaxException(String message) {
        super(message);
    }
}
