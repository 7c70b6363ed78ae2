/*
 * Turns a protocol card field into an Identity. Legacy "cardbattle.card." keys are first rewritten
 * to "cardbattle:" ids. Item-shaped ids are then looked up in MatchCardCatalog for their name key,
 * icon and kind, and any other text gets a fallback identity built from the trimmed field.
 */
package com.mibefen.cardbattle.client;

import com.mibefen.cardbattle.game.card.CardDefinition;
import com.mibefen.cardbattle.game.card.MatchCardCatalog;
import com.mibefen.cardbattle.game.card.NameToken;

import java.util.Optional;

/** Resolves a protocol card field to the current and legacy card identity at presentation time. */
public final class PlayedCardIdentity {
    private static final String LEGACY_KEY_PREFIX = "cardbattle.card.";
    private static final String UNKNOWN_ICON = "minecraft:barrier";

    /** The facts a card presentation needs after catalogue lookup. */
    public record Identity(String cardId, String nameKey, String iconItemId, String kind) {}

    private PlayedCardIdentity() {}

    public static Identity of(String field) {
        String text = field == null ? "" : field.trim();
        String cardId = canonicalCardId(text);
        // Only item-shaped ids reach the catalogue; key and literal shapes go straight to the
        // fallback.
        if (NameToken.shapeOf(cardId) != NameToken.Shape.ITEM) {
            return fallback(text);
        }
        try {
            CardDefinition definition = MatchCardCatalog.resolve(cardId);
            return new Identity(cardId, MatchCardCatalog.nameKey(cardId), definition.iconItem().toString(),
                    definition.kind().name());
        } catch (RuntimeException notAnItemId) {
            return fallback(text);
        }
    }

    public static Optional<String> cardNameKey(String field) {
        return MatchCardCatalog.find(canonicalCardId(field == null ? "" : field.trim()))
                .map(definition -> MatchCardCatalog.nameKey(definition.id()));
    }

    public static String canonicalCardId(String field) {
        String text = field == null ? "" : field.trim();
        // For example, "cardbattle.card.zombie" becomes "cardbattle:zombie"; other text is
        // returned trimmed.
        return text.startsWith(LEGACY_KEY_PREFIX) ? "cardbattle:" + text.substring(LEGACY_KEY_PREFIX.length()) : text;
    }

    private static Identity fallback(String field) {
        // Keeps an "item." or legacy key as is; otherwise drops any namespace, so
        // "minecraft:stone" gives "item.minecraft.stone". The icon is the field itself only when
        // it holds a colon and is not a legacy key, else a barrier.
        String nameKey = field.startsWith("item.") || field.startsWith(LEGACY_KEY_PREFIX)
                ? field : "item.minecraft." + field.substring(field.indexOf(':') + 1);
        String icon = field.contains(":") && !field.startsWith(LEGACY_KEY_PREFIX) ? field : UNKNOWN_ICON;
        return new Identity(field, nameKey, icon, "RESOURCE");
    }
}
