// Stand-in for the host (Mojang brigadier), not part of the mod: how one word of a command becomes a value.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    /** Parses one space-separated word, or fails with the reason (stub-only shape). */
    T parse(String word) throws CommandSyntaxException;
}
