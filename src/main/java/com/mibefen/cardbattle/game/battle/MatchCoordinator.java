package com.mibefen.cardbattle.game.battle;

import com.mibefen.cardbattle.config.GameConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongSupplier;

/**
 * Server-side match state authority. Invitations and active matches are kept
 * in memory as live runtime state.
 */
public final class MatchCoordinator {
    public static final long INVITATION_TIMEOUT_MILLIS = 120_000L;
    /** Number of remembered final outcomes kept for later lookup. */
    public static final int COMPLETED_OUTCOME_LIMIT = 32;

    private final LongSupplier clock;
    /**
     * Keyed by invitee, so a player holds at most one incoming invitation at a time. Finding an
     * inviter means scanning the values, as isBusy does.
     */
    private final Map<UUID, MatchInvitation> invitationsByInvitee = new HashMap<>();
    /**
     * Both participants map to the same MatchState instance. forget() and the distinct() views
     * depend on that shared entry.
     */
    private final Map<UUID, MatchState> matchesByPlayer = new HashMap<>();
    /**
     * Insertion order lets rememberOutcome evict the earliest recorded match first.
     */
    private final Map<UUID, MatchOutcome> completedOutcomes = new LinkedHashMap<>();

    public MatchCoordinator() {
        this(System::currentTimeMillis);
    }

    public MatchCoordinator(LongSupplier clock) {
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    /** Called after a match leaves the coordinator's active set. */
    private Runnable onMatchEnded = () -> { /* no cleanup */ };

    /**
     * Replaces any earlier callback; only one is held at a time.
     */
    public void onMatchEnded(Runnable cleanup) {
        this.onMatchEnded = Objects.requireNonNull(cleanup, "cleanup");
    }

    /** Removes a match once and runs the end-of-match callback. */
    private void forget(MatchState match) {
        // The identity check makes removal happen once. If this match is already gone, the
        // callback does not run a second time.
        if (matchesByPlayer.get(match.firstPlayer().playerId()) != match) {
            return;
        }
        matchesByPlayer.remove(match.firstPlayer().playerId());
        matchesByPlayer.remove(match.secondPlayer().playerId());
        onMatchEnded.run();
    }

    /** Creates a pending inviter/invitee pairing after both sides are free. */
    public synchronized MatchInvitation invite(UUID inviterId, UUID inviteeId) {
        Objects.requireNonNull(inviterId, "inviterId");
        Objects.requireNonNull(inviteeId, "inviteeId");
        // Timed-out invitations are swept first, so they no longer count as busy below.
        expireInvitations();

        if (inviterId.equals(inviteeId)) {
            throw new IllegalArgumentException("You cannot invite yourself");
        }
        // isBusy checks both roles, so neither side can hold an invitation in either direction
        // while another one is pending.
        if (isBusy(inviterId) || isBusy(inviteeId)) {
            throw new IllegalStateException("Both players must be free of matches and pending invitations");
        }

        // Example: a timeout of 60 seconds at clock 1_000 gives expiresAtMillis 61_000.
        MatchInvitation invitation = new MatchInvitation(
            inviterId,
            inviteeId,
            clock.getAsLong() + GameConfig.integer("invitation.timeout_seconds") * 1000L
        );
        // Safe to put without checking, because the busy check above guarantees no existing entry
        // for this invitee.
        invitationsByInvitee.put(inviteeId, invitation);
        return invitation;
    }

    /** Moves the match onto a random dry-land anchor when wet spawns are to be avoided. */
    private static void applyDryAnchor(MatchState match, net.minecraft.server.level.ServerLevel level) {
        // A null level, or a non-positive avoid_wet_spawns value, leaves the match's position as
        // constructed.
        if (level == null || GameConfig.integer("map.avoid_wet_spawns") <= 0) {
            return;
        }
        int centerMin = GameConfig.integer("map.world_center_min");
        int centerMax = GameConfig.integer("map.world_center_max");
        int[] anchor = com.mibefen.cardbattle.game.map.LandAnchorFinder.find(
            new java.util.Random(),
            centerMin,
            centerMax,
            GameConfig.integer("map.anchor_attempts"),
            (chunkX, chunkZ) -> {
                // Samples the block column at the chunk's centre. For example, chunk (2, -1) is
                // sampled at x 40, z -8.
                var biome = level.m_204166_(new net.minecraft.core.BlockPos(chunkX * 16 + 8, level.m_5736_(), chunkZ * 16 + 8));
                String id = biome.m_203543_()
                    .map(key -> key.m_135782_().toString())
                    .orElse("");
                return !com.mibefen.cardbattle.game.map.LandAnchorFinder.isWetBiome(id);
            }
        );
        match.reanchorOn(anchor[0], anchor[1]);
    }

    /** Creates an immediate live match against a resident villager opponent. */
    public synchronized MatchState startVillagerMatch(UUID playerId, UUID villagerId) {
        return startVillagerMatch(playerId, villagerId, null);
    }

    /** Mutually exclusive on both identities; villagers never enter the invitation table. */
    public synchronized MatchState startVillagerMatch(
        UUID playerId,
        UUID villagerId,
        net.minecraft.server.level.ServerLevel level
    ) {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(villagerId, "villagerId");
        // isBusy runs on both IDs, so a villager already in any match or invitation is refused.
        if (playerId.equals(villagerId)) {
            throw new IllegalArgumentException("Player and villager IDs must differ");
        }
        if (isBusy(playerId) || isBusy(villagerId)) {
            throw new IllegalStateException("Player or villager already belongs to a match/invitation");
        }
        MatchState match = new MatchState(UUID.randomUUID(), playerId, villagerId, true);
        // The anchor is applied before the match is registered, so an exception there leaves
        // neither ID in a match.
        applyDryAnchor(match, level);
        matchesByPlayer.put(playerId, match);
        matchesByPlayer.put(villagerId, match);
        return match;
    }

    /** Accepts the caller's live invitation and atomically creates one match for both players. */
    public synchronized MatchState accept(UUID inviteeId) {
        return accept(inviteeId, null);
    }

    /** Accepts with a dry spawn anchor applied when a level is given. */
    public synchronized MatchState accept(UUID inviteeId, net.minecraft.server.level.ServerLevel level) {
        expireInvitations();

        // Removing before the match is built means an invitation can be accepted only once. An
        // expired one was already swept above and reports as missing.
        MatchInvitation invitation = invitationsByInvitee.remove(inviteeId);
        if (invitation == null) {
            throw new IllegalStateException("There is no pending invitation for you");
        }

        MatchState match = new MatchState(UUID.randomUUID(), invitation.inviterId(), invitation.inviteeId());
        applyDryAnchor(match, level);
        matchesByPlayer.put(invitation.inviterId(), match);
        matchesByPlayer.put(invitation.inviteeId(), match);
        return match;
    }

    /** Declines the caller's live invitation and frees both players immediately. */
    public synchronized UUID decline(UUID inviteeId) {
        // No expiry sweep runs here, so a timed-out invitation that has not yet been swept can
        // still be declined.
        MatchInvitation invitation = invitationsByInvitee.remove(inviteeId);
        if (invitation == null) {
            throw new IllegalStateException("There is no pending invitation for you");
        }
        return invitation.inviterId();
    }

    public synchronized Optional<MatchInvitation> invitationFor(UUID inviteeId) {
        expireInvitations();
        return Optional.ofNullable(invitationsByInvitee.get(inviteeId));
    }

    public synchronized Optional<MatchState> matchFor(UUID playerId) {
        return Optional.ofNullable(matchesByPlayer.get(playerId));
    }

    /** Resolves the villager-opponent match targeted by one resident. */
    public synchronized Optional<MatchState> villagerMatch(UUID villagerId) {
        // Only returns the match when the ID is its villager side. The human player's ID yields
        // empty.
        return matchFor(villagerId)
            .filter(MatchState::villagerOpponent)
            .filter(match -> match.villagerId().equals(villagerId));
    }

    /** Distinct active villager-opponent matches. */
    public synchronized List<MatchState> villagerMatches() {
        // Every match has two map entries, one per participant; distinct() reduces them to one.
        return matchesByPlayer.values().stream()
            .distinct()
            .filter(MatchState::villagerOpponent)
            .toList();
    }

    /** Returns and removes zero or more timed-out invitations. */
    public synchronized List<MatchInvitation> expireInvitations() {
        long now = clock.getAsLong();
        List<MatchInvitation> expired = new ArrayList<>();
        // removeIf on the values view removes the entries from the backing map.
        invitationsByInvitee.values().removeIf(invitation -> {
            if (invitation.isExpired(now)) {
                expired.add(invitation);
                return true;
            }
            return false;
        });
        // Returns an immutable copy, which is empty when nothing expired.
        return List.copyOf(expired);
    }

    /** Cancels the player's invitations and ends their match as a draw. */
    public synchronized DisconnectResult disconnect(UUID playerId) {
        Objects.requireNonNull(playerId, "playerId");

        List<MatchInvitation> cancelled = new ArrayList<>();
        // Cancels invitations where the player is either inviter or invitee.
        invitationsByInvitee.values().removeIf(invitation -> {
            if (invitation.inviterId().equals(playerId) || invitation.inviteeId().equals(playerId)) {
                cancelled.add(invitation);
                return true;
            }
            return false;
        });

        MatchState match = matchesByPlayer.get(playerId);
        Set<UUID> notified = new HashSet<>();
        if (match != null) {
            // The match is finished as a draw before forget() runs the end-of-match callback.
            match.finishAsDraw();
            forget(match);
            // This is recorded even when forget() found the match already removed.
            rememberOutcome(match.matchId(), MatchOutcome.DRAW);
            // Both participants are listed, including the one who disconnected.
            notified.add(match.firstPlayer().playerId());
            notified.add(match.secondPlayer().playerId());
        }
        return new DisconnectResult(List.copyOf(cancelled), Set.copyOf(notified),
            match == null ? Optional.empty() : Optional.of(match.matchId()));
    }

    /** Removes one already-finished match and records it as a draw. */
    public synchronized Optional<MatchOutcome> concludeDraw(MatchState match) {
        // Only FINISHED matches are concluded. Any stored outcome is ignored, and DRAW is
        // recorded.
        if (match == null || match.phase() != MatchPhase.FINISHED) {
            return Optional.empty();
        }
        forget(match);
        rememberOutcome(match.matchId(), MatchOutcome.DRAW);
        return Optional.of(MatchOutcome.DRAW);
    }

    /** Removes one already-finished match and records its final result. */
    public synchronized Optional<MatchOutcome> conclude(UUID playerId) {
        MatchState match = matchesByPlayer.get(playerId);
        // A finished match with no outcome stays registered and returns empty.
        if (match == null || match.phase() != MatchPhase.FINISHED || match.outcome() == null) {
            return Optional.empty();
        }
        forget(match);
        rememberOutcome(match.matchId(), match.outcome());
        return Optional.of(match.outcome());
    }

    /** The distinct active matches; pending invitations are excluded. */
    public synchronized Collection<MatchState> activeMatches() {
        return matchesByPlayer.values().stream().distinct().toList();
    }

    /** Returns a bounded remembered final result by stable match ID. */
    public synchronized Optional<MatchOutcome> completedOutcome(UUID matchId) {
        return Optional.ofNullable(completedOutcomes.get(matchId));
    }

    private void rememberOutcome(UUID matchId, MatchOutcome outcome) {
        completedOutcomes.put(matchId, outcome);
        // With a limit of 32, recording a 33rd match drops the earliest one. Re-recording an
        // existing ID keeps its original position.
        while (completedOutcomes.size() > COMPLETED_OUTCOME_LIMIT) {
            var oldest = completedOutcomes.keySet().iterator();
            oldest.next();
            oldest.remove();
        }
    }

    /** Whether the ID is in a match or part of a pending invitation. */
    public synchronized boolean isBusy(UUID id) {
        // As invitee this is a key lookup. As inviter it is a scan that grows with the number of
        // pending invitations.
        return matchesByPlayer.containsKey(id)
            || invitationsByInvitee.containsKey(id)
            || invitationsByInvitee.values().stream().anyMatch(i -> i.inviterId().equals(id));
    }

    /** Immutable result of a disconnect. */
    public record DisconnectResult(
        List<MatchInvitation> cancelledInvitations,
        Set<UUID> notifiedPlayers,
        Optional<UUID> endedMatchId
    ) {
        public DisconnectResult {
            // Defensive copies make the record immutable. Null collections or null elements are
            // rejected by copyOf.
            cancelledInvitations = List.copyOf(cancelledInvitations);
            notifiedPlayers = Set.copyOf(notifiedPlayers);
            endedMatchId = Objects.requireNonNull(endedMatchId, "endedMatchId");
        }
    }
}
