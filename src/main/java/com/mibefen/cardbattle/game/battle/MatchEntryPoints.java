/*
 * Starts villager matches and PvP invitations for live players on top of the shared
 * MatchCoordinator, turning its busy-state IllegalStateException into a MatchRefusal that carries
 * a translation key and, when the other side is at fault, that side's name. A villager start
 * checks the villager's level, asks the coordinator for the match, and only then registers the
 * villager anchor, opens the battle screen and sends the start message. An invitation is recorded
 * in the coordinator first; only after that are the chat message to the inviter and the
 * accept/decline buttons to the invitee sent. An IllegalArgumentException from the coordinator,
 * such as equal IDs, is not caught and passes through to the caller.
 */
package com.mibefen.cardbattle.game.battle;

import com.mibefen.cardbattle.config.GameConfig;
import com.mibefen.cardbattle.network.BattleNetwork;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.npc.Villager;

/**
 * Canonical starts of a match, so invitation rules and feedback are shared by
 * every caller.
 */
public final class MatchEntryPoints {
    private MatchEntryPoints() {
    }

    /**
     * Starts a match against the interacted villager. Busy state covers both
     * participants and pending invitations.
     */
    public static MatchState startVillagerMatch(net.minecraft.server.level.ServerPlayer player, Villager villager) {
        // A villager whose level is not a ServerLevel gets the same overworld-only refusal as one
        // in another dimension.
        if (!(villager.m_9236_() instanceof net.minecraft.server.level.ServerLevel level)) {
            throw new MatchRefusal("cardbattle.refusal.villager_match_overworld_only");
        }
        // Matches are overworld-only.
        if (!level.m_46472_().equals(net.minecraft.server.level.ServerLevel.f_46428_)) {
            throw new MatchRefusal("cardbattle.refusal.villager_match_overworld_only");
        }
        MatchState match;
        try {
            // The third argument is passed to the coordinator as the level used for dry-anchor
            // placement of the new match.
            match = MatchServices.matches().startVillagerMatch(
                player.m_20148_(), villager.m_20148_(), player.m_284548_());
        } catch (IllegalStateException busy) {
            // The refusal is chosen after the failure by busyRefusal, which checks the player
            // before the villager.
            throw busyRefusal(player.m_20148_(), villager.m_20148_(), villager.m_7755_().getString());
        }
        // This runs only after the coordinator has accepted the match, so a refused start
        // registers no anchor and opens no screen.
        VillagerMatchAnchor.register(level, villager);
        BattleNetwork.openOrRefresh(player, match);
        player.m_213846_(Component.m_237115_("cardbattle.chat.villager_match_started"));
        return match;
    }

    /** Creates a pending PvP invitation and sends the invitee accept/decline buttons. */
    public static MatchInvitation invitePlayer(
        net.minecraft.server.level.ServerPlayer inviter,
        net.minecraft.server.level.ServerPlayer invitee
    ) {
        MatchInvitation invitation;
        try {
            invitation = MatchServices.matches()
                .invite(inviter.m_20148_(), invitee.m_20148_());
        } catch (IllegalStateException busy) {
            throw busyRefusal(inviter.m_20148_(), invitee.m_20148_(), invitee.m_36316_().getName());
        }

        String inviterName = inviter.m_36316_().getName();
        String inviteeName = invitee.m_36316_().getName();
        inviter.m_213846_(Component.m_237110_("cardbattle.chat.invitation_sent", inviteeName));
        // The coordinator's expiry uses this same setting. Integer division rounds down and the
        // result is at least 1: 300 s shows 5, 90 s shows 1, and 30 s shows 1 instead of 0.
        int minutes = Math.max(1, GameConfig.integer("invitation.timeout_seconds") / 60);
        Component accept = button(
            "cardbattle.chat.accept_button", "cardbattle.chat.accept_hover",
            net.minecraft.ChatFormatting.GREEN, "/cardbattle accept");
        Component decline = button(
            "cardbattle.chat.decline_button", "cardbattle.chat.decline_hover",
            net.minecraft.ChatFormatting.RED, "/cardbattle decline");
        // The line sent is the translated invitation text, then the accept button, a space and the
        // decline button.
        invitee.m_213846_(Component.m_237110_(
            "cardbattle.chat.invitation_received", inviterName, String.valueOf(minutes))
            .m_7220_(accept).m_7220_(Component.m_237113_(" ")).m_7220_(decline));
        return invitation;
    }

    private static Component button(
        String labelKey,
        String hoverKey,
        net.minecraft.ChatFormatting color,
        String command
    ) {
        // The label comes from labelKey and is styled in the given colour. Clicking runs the
        // command text as a chat command, and hovering shows the hoverKey text.
        return Component.m_237115_(labelKey).m_130938_(style -> style
            .m_131140_(color)
            .m_131136_(true)
            .m_131142_(new net.minecraft.network.chat.ClickEvent(
                net.minecraft.network.chat.ClickEvent.Action.RUN_COMMAND, command))
            .m_131144_(new net.minecraft.network.chat.HoverEvent(
                net.minecraft.network.chat.HoverEvent.Action.f_130831_,
                Component.m_237115_(hoverKey))));
    }

    /**
     * The holder is checked first, so if both sides are busy the caller gets the self-busy
     * refusal. For example, an inviter with a pending invitation is told about their own state
     * even when the invitee is also in a match.
     */
    private static MatchRefusal busyRefusal(java.util.UUID holderId, java.util.UUID targetId, String targetName) {
        if (MatchServices.matches().isBusy(holderId)) {
            return new MatchRefusal("cardbattle.refusal.card_box_self_busy");
        }
        return new MatchRefusal("cardbattle.refusal.card_box_target_busy", targetName);
    }
}
