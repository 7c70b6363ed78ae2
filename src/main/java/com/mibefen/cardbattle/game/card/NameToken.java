package com.mibefen.cardbattle.game.card;

/**
 * Classifies a name token as a translation key, an item ID, or plain text.
 */
public final class NameToken {
    public enum Shape {
        /** An item ID (contains a colon). */
        ITEM,
        /** A translation key in the cardbattle namespace. */
        KEY,
        /** A literal name shown verbatim. */
        LITERAL
    }

    private NameToken() {
    }

    public static Shape shapeOf(String token) {
        // A null token is treated as empty text and classed as LITERAL.
        String text = token == null ? "" : token;
        // The key test runs first, so "cardbattle.x:y" is a KEY despite its colon.
        if (text.startsWith(MatchCardCatalog.NAMESPACE + ".")) {
            return Shape.KEY;
        }
        return text.contains(":") ? Shape.ITEM : Shape.LITERAL;
    }
}
