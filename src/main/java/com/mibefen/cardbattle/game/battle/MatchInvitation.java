/*
 * Pending request from one player to another with an absolute expiry time in clock milliseconds;
 * the coordinator keys it by invitee and drops it once isExpired is true.
 */
package com.mibefen.cardbattle.game.battle;

import java.util.Objects;
import java.util.UUID;

/** In-memory request for two players to enter a match. */
public record MatchInvitation(UUID inviterId, UUID inviteeId, long expiresAtMillis) {
    public MatchInvitation {
        Objects.requireNonNull(inviterId, "inviterId");
        Objects.requireNonNull(inviteeId, "inviteeId");
        if (inviterId.equals(inviteeId)) {
            throw new IllegalArgumentException("A player cannot invite themselves");
        }
    }

    public boolean isExpired(long nowMillis) {
        // Expiry includes the exact instant, so an invitation with expiresAtMillis 1000 is already
        // expired at now = 1000.
        return nowMillis >= expiresAtMillis;
    }
}
