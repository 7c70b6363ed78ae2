package com.mibefen.cardbattle.game.battle;

/**
 * A rule refusal that carries a translation key and an optional argument, so the message is
 * rendered in the player's language (chat or action feed) instead of as raw text.
 *
 * <p>It is an IllegalStateException, so every handler that catches IllegalStateException also
 * catches a refusal.
 */
public final class MatchRefusal extends IllegalStateException {
    private final String key;
    private final String argument;

    public MatchRefusal(String key) {
        this(key, "");
    }

    public MatchRefusal(String key, String argument) {
        // The key doubles as the exception message, so logs still show which rule refused.
        super(key);
        this.key = key;
        // A null argument is stored as "", so callers only need isEmpty() to tell whether there is
        // one.
        this.argument = argument == null ? "" : argument;
    }

    /** The translation key of the refusal text. */
    public String key() {
        return key;
    }

    /** The value that fills the key's placeholder, or "" when there is none; never null. */
    public String argument() {
        return argument;
    }
}
