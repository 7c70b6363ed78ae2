package com.mibefen.cardbattle.game.card.effect;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Global registry of card behavior.
 *
 * The built-in effects are registered during static initialization.
 */
public final class EffectRegistry {
    /**
     * Registration order is kept for effectIds. A duplicate id in this static block throws during
     * class initialization, so the registry class then fails to load.
     */
    private static final Map<String, CardEffect> EFFECTS = new LinkedHashMap<>();
    static {
        register(new MedkitEffect());
        register(new ReinforcedWallEffect());
    }

    private EffectRegistry() {
    }

    /** Makes an effect globally lookupable by its unique card/effect id. */
    public static synchronized void register(CardEffect effect) {
        Objects.requireNonNull(effect, "effect");
        String id = Objects.requireNonNull(effect.effectId(), "effectId");
        // putIfAbsent keeps the first registration and rejects the second instead of silently
        // replacing it.
        CardEffect previous = EFFECTS.putIfAbsent(id, effect);
        if (previous != null) {
            throw new IllegalStateException("Card effect " + id + " is registered twice: "
                    + previous.getClass().getName() + " and " + effect.getClass().getName());
        }
    }

    /** Returns the effect for a card id, or empty for a card without custom behavior. */
    public static synchronized Optional<CardEffect> find(String cardId) {
        // A null id returns empty instead of reaching the map lookup.
        return cardId == null ? Optional.empty() : Optional.ofNullable(EFFECTS.get(cardId));
    }

    /** Registered ids in registration order. Mutating the returned set is not possible. */
    public static synchronized Set<String> effectIds() {
        // This is a snapshot copy, so later registrations do not show up in a set already
        // returned.
        return Collections.unmodifiableSet(new LinkedHashSet<>(EFFECTS.keySet()));
    }
}
