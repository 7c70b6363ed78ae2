// Stand-in for the host (Mojang brigadier), not part of the mod: the command tree and the parser of typed lines.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, source -> true, null);

    /** Adds a top-level command; one already registered under that word is merged into. */
    public void register(LiteralArgumentBuilder<S> command) {
        root.addChild(command.build());
    }

    /**
     * Parses a line (without its leading '/') word by word against the tree and runs the command
     * it reaches (stub-only shape). An unknown word, a missing word or a bad argument fails with
     * a CommandSyntaxException whose message says what was wrong.
     */
    public int execute(String line, S source) throws CommandSyntaxException {
        String trimmed = line.strip();
        String[] words = trimmed.isEmpty() ? new String[0] : trimmed.split(" +");
        Map<String, Object> arguments = new HashMap<>();
        return parse(root, words, 0, source, arguments).run(new CommandContext<>(source, arguments));
    }

    /**
     * Follows the words from a node on and returns the command of the node the last word reaches,
     * filling in the parsed arguments. A node whose requirement fails for the source is treated
     * as not there. A literal child that matches the word wins over the argument children;
     * otherwise each argument child is tried in order and the first failure is reported.
     */
    private Command<S> parse(CommandNode<S> node, String[] words, int index, S source,
            Map<String, Object> arguments) throws CommandSyntaxException {
        if (index == words.length) {
            if (node.getCommand() == null) {
                throw unknown(words, index);
            }
            return node.getCommand();
        }
        String word = words[index];
        CommandNode<S> literal = node.getLiteral(word);
        if (literal != null && literal.canUse(source)) {
            return parse(literal, words, index + 1, source, arguments);
        }
        CommandSyntaxException failure = null;
        for (CommandNode<S> child : node.getChildren()) {
            if (child.isLiteral() || !child.canUse(source)) {
                continue;
            }
            Map<String, Object> attempt = new HashMap<>(arguments);
            try {
                attempt.put(child.getName(), child.getType().parse(word));
                Command<S> command = parse(child, words, index + 1, source, attempt);
                arguments.putAll(attempt);
                return command;
            } catch (CommandSyntaxException wrong) {
                if (failure == null) {
                    failure = wrong;
                }
            }
        }
        throw failure != null ? failure : unknown(words, index + 1);
    }

    /** The failure for a line that stops being a command after its first count words. */
    private static CommandSyntaxException unknown(String[] words, int count) {
        return new CommandSyntaxException("Unknown or incomplete command: /"
                + String.join(" ", Arrays.copyOfRange(words, 0, count)));
    }
}
