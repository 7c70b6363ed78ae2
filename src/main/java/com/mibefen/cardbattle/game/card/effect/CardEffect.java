package com.mibefen.cardbattle.game.card.effect;

/**
 * Server-side behavior attached to one card id.
 *
 * <p>{@link #canPlay(EffectContext)} is checked before a play, and
 * {@link #resolve(EffectContext)} applies the card's effect.
 */
public interface CardEffect {
    /** Unique registered card/effect id. */
    String effectId();

    /** Pre-check for whether the card may be played; it may also refuse by throwing. */
    boolean canPlay(EffectContext context);

    /** Applies the card's effect through the context operations. */
    void resolve(EffectContext context);
}
