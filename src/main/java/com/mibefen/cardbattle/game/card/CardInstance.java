package com.mibefen.cardbattle.game.card;

import java.util.Objects;
import java.util.UUID;

/** A card in a hand: its definition plus the stack count. */
public record CardInstance(UUID instanceId, CardDefinition definition, int count) {
    /**
     * A stack is never empty. Callers must drop the instance rather than ask for a count of zero.
     */
    public CardInstance {
        Objects.requireNonNull(instanceId, "instanceId");
        Objects.requireNonNull(definition, "definition");
        if (count < 1) {
            throw new IllegalArgumentException("A card stack holds at least one card");
        }
    }

    public static CardInstance create(CardDefinition definition) {
        // Every new stack gets a fresh random instance ID.
        return new CardInstance(UUID.randomUUID(), definition, 1);
    }

    public CardInstance withCount(int newCount) {
        // Keeps the instance ID so the stack stays the same one. A count below 1 still throws.
        return new CardInstance(instanceId, definition, newCount);
    }

    /** Matches by the card's own ID (not the instance ID). */
    public boolean isCard(String cardId) {
        return definition.id().toString().equals(cardId);
    }
}
