package com.mibefen.cardbattle.game.card.effect;

import com.mibefen.cardbattle.game.battle.MatchPlayerState;
import com.mibefen.cardbattle.game.battle.MatchState;
import com.mibefen.cardbattle.game.card.PlayerHand;

import java.util.Objects;
import java.util.UUID;

/**
 * Narrow mutable view passed to one card-effect invocation.
 *
 * Effects receive the match, acting player, the card being played, and its
 * stack count. Relative helpers operate on the acting player rather than
 * letting an effect accidentally heal or spend from the opponent.
 */
public final class EffectContext {
    /**
     * Resolved player and opponent state come from this match on every call, so helpers never hold
     * a stale copy.
     */
    private final MatchState match;
    private final UUID playerId;
    private final String cardId;
    private final int stackCount;

    public EffectContext(MatchState match, UUID playerId, String cardId, int stackCount) {
        this.match = Objects.requireNonNull(match, "match");
        this.playerId = Objects.requireNonNull(playerId, "playerId");
        this.cardId = Objects.requireNonNull(cardId, "cardId");
        // stackCount is stored as given, with no range check.
        this.stackCount = stackCount;
    }

    /** The player playing this card. */
    public UUID playerId() { return playerId; }
    /** The opponent of the acting player. */
    public UUID opponentId() { return match.opponentState(playerId).playerId(); }
    /** Mutable state of the acting player. */
    public MatchPlayerState player() { return match.playerState(playerId); }
    /** Mutable state of the opponent. */
    public MatchPlayerState opponent() { return match.opponentState(playerId); }
    /** Mutable hand of the acting player. */
    public PlayerHand hand() { return match.handOf(playerId); }
    /** Number of copies of an item currently in the acting player's hand. */
    public int countInHand(String itemId) { return hand().countOf(itemId); }

    /** Registered id of the card being played. */
    public String cardId() { return cardId; }
    /** Stack count of the card being played. */
    public int stackCount() { return stackCount; }
    /** Full match, for card rules that cannot be expressed by helpers. */
    public MatchState match() { return match; }

    /** Adds the non-negative part of {@code amount} to the acting player's health. */
    public void heal(double amount) {
        // Negative amounts clamp to 0, so a heal never lowers health. No upper cap is applied
        // here; health 18 with amount 5 is passed to setHealth as 23.
        MatchPlayerState state = player();
        state.setHealth(state.health() + Math.max(0, amount));
    }

    /**
     * Consumes item copies from the acting player's hand.
     *
     * A zero-count request is a harmless no-op. A shortage is non-destructive
     * and returns false.
     */
    public boolean spendFromHand(String itemId, int count) {
        // The count is checked before anything is consumed, so a shortage leaves the hand
        // untouched rather than partly spent.
        if (count <= 0) return true;
        if (countInHand(itemId) < count) return false;
        match.consumeFromHand(playerId, itemId, count);
        return true;
    }

    /** Adds defensive layers at the acting player's current battlefield position. */
    public void addWallLayersHere(int amount) {
        // The amount is passed through unchecked, so clamping or rejecting zero or negative layers
        // is left to addWallLayers.
        match.addWallLayers(match.positionOf(playerId), amount);
    }
}
