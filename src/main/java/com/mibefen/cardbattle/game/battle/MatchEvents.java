/*
 * Connects a card battle game to a Forge server. It registers the "cardbattle" command tree and
 * turns each command into a call on the caller's MatchState, which it finds through MatchServices.
 * It then reports the result or refusal in chat and pushes the table to viewers through
 * BattleNetwork. Each server tick it runs villager turns, splits one time budget for reading
 * overworld terrain across active matches, sends bearings, reopens timed-out hidden tables, and
 * every 60 ticks refreshes changed tables and expires invitations. Villager death, conversion or
 * leaving the level, and player logout end matches as draws or cancel invitations. An operator
 * self test builds scratch matches to check hand, play, crafting, smelting and gathering rules.
 */
package com.mibefen.cardbattle.game.battle;

import com.mibefen.cardbattle.config.GameConfig;
import com.mibefen.cardbattle.game.card.CardInstance;
import com.mibefen.cardbattle.game.card.CardKind;
import com.mibefen.cardbattle.game.card.CardStacks;
import com.mibefen.cardbattle.game.card.MatchCardCatalog;
import com.mibefen.cardbattle.game.card.NameToken;
import com.mibefen.cardbattle.game.card.PlayerHand;
import com.mibefen.cardbattle.game.craft.CraftingResolver;
import com.mibefen.cardbattle.game.gather.GatherDrop;
import com.mibefen.cardbattle.game.map.ChunkSnapshot;
import com.mibefen.cardbattle.game.map.MapPosition;
import com.mibefen.cardbattle.game.map.OverworldSnapshotReader;
import com.mibefen.cardbattle.network.BattleNetwork;
import com.mibefen.cardbattle.registry.CardBoxItem;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingConversionEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registers the static handlers on the FORGE bus for mod id "cardbattle". The private constructor
 * below means the class is only ever used through these statics.
 */
@Mod.EventBusSubscriber(modid = "cardbattle", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MatchEvents {
    /**
     * Counts server ticks toward the 60-tick pass that refreshes changed tables and expires
     * invitations. It goes back to zero each time it reaches 60.
     */
    private static int tickCounter;
    /**
     * Bearings go out every fifth tick, which is about four times a second at the usual 20 ticks
     * per second.
     */
    private static final int BEARING_TICK_INTERVAL = 5;
    /**
     * Counts ticks up to BEARING_TICK_INTERVAL. It is reset to zero on the tick that sends
     * bearings.
     */
    private static int bearingTickCounter;

    /**
     * Advanced once for each match visited in the terrain loop of onServerTick. It is shared by
     * every match, and reaching 10 sends a table refresh.
     */
    private static int mapReadVisitCounter;
    /** Rotates the order in which matches read terrain. */
    private static int mapReadRotation;
    private static final int MAP_CHUNKS_PER_TICK = 2;

    /** Upper bound on batches crafted by one "craftgrid all". */
    private static final int MAX_CRAFT_ALL_BATCHES = 64;

    /**
     * A single reader instance serves every match. Each match passes it to populateOverworldBatch
     * in turn during the tick.
     */
    private static final OverworldSnapshotReader TERRAIN_READER = new OverworldSnapshotReader();

    /**
     * The deadline a match may read terrain until, when several matches share
     * one tick's reading budget.
     *
     * <p>A single reader keeps the whole deadline; otherwise each reader gets
     * an equal share of the time that remains.</p>
     *
     * @param deadlineNanos when the tick's reading must stop
     * @param readers       how many matches are reading maps this tick
     * @return the deadline this match must respect
     */
    static long matchSliceOfTick(long deadlineNanos, int readers) {
        // With one reader there is nothing to split, so the tick deadline is returned unchanged. A
        // zero or negative count also takes this path, which keeps the division below from ever
        // dividing by zero.
        if (readers <= 1) {
            return deadlineNanos;
        }
        // Measured from the current time, so the slice comes out of what is left of the tick, not
        // out of the full budget.
        long remaining = deadlineNanos - System.nanoTime();
        // Once the deadline has already passed, that expired deadline is returned, so the caller
        // is given no further reading time.
        if (remaining <= 0) {
            return deadlineNanos;
        }
        // Example: 8,000,000 ns left with 4 readers gives now plus 2,000,000 ns. The divisor is
        // the full reader count on every call in a tick. So if the first match spends its whole 2
        // ms, the next call sees 6,000,000 ns left and its slice ends 1,500,000 ns out.
        return System.nanoTime() + (remaining / readers);
    }

    private MatchEvents() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // Builds one tree under "cardbattle". Integer arguments carry their own bounds, so
        // Brigadier rejects out-of-range input before any handler runs: move dx and dz take -1..1,
        // craftslot slot takes 0..8, smeltslot slot takes 0..1, and give count takes 1..64. Under
        // craftslot and smeltslot, the words clear, one, take and half sit beside the itemId
        // argument as separate branches. The give and selftest branches carry a requires
        // predicate, and give without a count grants a single card.
        dispatcher.register(Commands.m_82127_("cardbattle")
                .then(Commands.m_82127_("invitevillager")
                        .then(Commands.m_82129_("villager", EntityArgument.m_91449_())
                                .executes(context -> inviteVillager(context.getSource(),
                                        EntityArgument.m_91452_(context, "villager")))))
                .then(Commands.m_82127_("invite")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(context -> invite(context.getSource(),
                                        EntityArgument.m_91474_(context, "player")))))
                .then(Commands.m_82127_("accept")
                        .executes(context -> accept(context.getSource())))
                .then(Commands.m_82127_("decline")
                        .executes(context -> decline(context.getSource())))
                .then(Commands.m_82127_("endturn")
                        .executes(context -> endTurn(context.getSource())))
                .then(Commands.m_82127_("move")
                        .then(Commands.m_82129_("dx", IntegerArgumentType.integer(-1, 1))
                                .then(Commands.m_82129_("dz", IntegerArgumentType.integer(-1, 1))
                                        .executes(context -> move(context.getSource(),
                                                IntegerArgumentType.getInteger(context, "dx"),
                                                IntegerArgumentType.getInteger(context, "dz"))))))
                .then(Commands.m_82127_("craftslot")
                        .then(Commands.m_82129_("slot", IntegerArgumentType.integer(0, 8))
                                .then(Commands.m_82127_("clear")
                                        .executes(context -> craftSlot(context.getSource(),
                                                IntegerArgumentType.getInteger(context, "slot"), null)))
                                .then(Commands.m_82127_("one")
                                        .then(Commands.m_82129_("instance", StringArgumentType.word())
                                                .executes(context -> craftSlotOne(context.getSource(),
                                                        IntegerArgumentType.getInteger(context, "slot"),
                                                        StringArgumentType.getString(context, "instance")))))
                                .then(Commands.m_82127_("take")
                                        .then(Commands.m_82129_("instance", StringArgumentType.word())
                                                .executes(context -> craftSlotTake(context.getSource(),
                                                        IntegerArgumentType.getInteger(context, "slot"),
                                                        StringArgumentType.getString(context, "instance")))))
                                .then(Commands.m_82127_("half")
                                        .executes(context -> craftSlotHalf(context.getSource(),
                                                IntegerArgumentType.getInteger(context, "slot"))))
                                .then(Commands.m_82129_("itemId", ResourceLocationArgument.m_106984_())
                                        .executes(context -> craftSlot(context.getSource(),
                                                IntegerArgumentType.getInteger(context, "slot"),
                                                ResourceLocationArgument.m_107011_(context, "itemId").toString())))))
                .then(Commands.m_82127_("smeltslot")
                        .then(Commands.m_82129_("slot", IntegerArgumentType.integer(0, 1))
                                .then(Commands.m_82127_("clear")
                                        .executes(context -> smeltSlotClear(context.getSource(),
                                                IntegerArgumentType.getInteger(context, "slot"))))
                                .then(Commands.m_82127_("half")
                                        .executes(context -> smeltSlotHalf(context.getSource(),
                                                IntegerArgumentType.getInteger(context, "slot"))))
                                .then(Commands.m_82129_("itemId", ResourceLocationArgument.m_106984_())
                                        .executes(context -> smeltSlot(context.getSource(),
                                                IntegerArgumentType.getInteger(context, "slot"),
                                                ResourceLocationArgument.m_107011_(context, "itemId").toString())))))
                .then(Commands.m_82127_("craftgrid")
                        .executes(context -> craftGrid(context.getSource()))
                        .then(Commands.m_82127_("all")
                                .executes(context -> craftGridAll(context.getSource()))))
                .then(Commands.m_82127_("craftpreview")
                        .executes(context -> craftPreview(context.getSource())))
                .then(Commands.m_82127_("ignite")
                        .executes(context -> ignite(context.getSource())))
                .then(Commands.m_82127_("takeproduct")
                        .executes(context -> takeProduct(context.getSource())))
                .then(Commands.m_82127_("equiparmor")
                        .then(Commands.m_82129_("slot", StringArgumentType.word())
                                .then(Commands.m_82129_("itemId", ResourceLocationArgument.m_106984_())
                                        .executes(context -> equipArmor(context.getSource(),
                                                StringArgumentType.getString(context, "slot"),
                                                ResourceLocationArgument.m_107011_(context, "itemId").toString())))))
                .then(Commands.m_82127_("gather")
                        .executes(context -> gather(context.getSource())))
                .then(Commands.m_82127_("play")
                        .then(Commands.m_82129_("cardId", ResourceLocationArgument.m_106984_())
                                .executes(context -> playCard(context.getSource(),
                                        ResourceLocationArgument.m_107011_(context, "cardId").toString()))))
                .then(Commands.m_82127_("playcard")
                        .then(Commands.m_82129_("instance", StringArgumentType.word())
                                .executes(context -> playCardInstance(context.getSource(),
                                        StringArgumentType.getString(context, "instance")))))
                .then(Commands.m_82127_("hand")
                        .executes(context -> hand(context.getSource())))
                .then(Commands.m_82127_("selftest")
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> selfTest(context.getSource())))
                .then(Commands.m_82127_("status")
                        .executes(context -> status(context.getSource())))
                .then(Commands.m_82127_("open")
                        .executes(context -> openTable(context.getSource())))
                .then(Commands.m_82127_("hide")
                        .executes(context -> hideTable(context.getSource())))
                .then(Commands.m_82127_("cards")
                        .executes(context -> listCards(context.getSource())))
                .then(Commands.m_82127_("give")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82129_("cardId", ResourceLocationArgument.m_106984_())
                                .executes(context -> giveCard(context.getSource(),
                                        ResourceLocationArgument.m_107011_(context, "cardId").toString(), 1))
                                .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, 64))
                                        .executes(context -> giveCard(context.getSource(),
                                                ResourceLocationArgument.m_107011_(context, "cardId").toString(),
                                                IntegerArgumentType.getInteger(context, "count")))))));
    }

    private static int listCards(CommandSourceStack source) {
        // The catalog keys are sorted so the list reads in the same order on every call, whatever
        // order the catalog map iterates in.
        source.m_288197_(() -> Component.m_237110_("cardbattle.command.special_card_ids",
                String.join(", ", MatchCardCatalog.all().keySet().stream().sorted().toList())), false);
        return 1;
    }

    /** Adds catalog cards to the caller's hand, as a test command. */
    private static int giveCard(CommandSourceStack source, String cardId, int count) {
        // Each handler first takes the source's player. A null player is refused before any match
        // lookup, because everything after it is keyed by that player's UUID.
        ServerPlayer player = source.m_230896_();
        if (player == null) {
            source.m_81352_(Component.m_237115_("cardbattle.command.players_only"));
            return 0;
        }
        Optional<MatchState> optionalMatch = MatchServices.matches().matchFor(player.m_20148_());
        if (optionalMatch.isEmpty()) {
            source.m_81352_(Component.m_237115_("cardbattle.command.not_in_match"));
            return 0;
        }
        MatchState match = optionalMatch.get();
        try {
            // The outcome reports how many copies reached the hand and how many overflowed to the
            // discard pile. Refusals arrive as one of the two caught exception types and become a
            // chat error with result 0.
            PlayerHand.AddOutcome outcome = match.grantCards(player.m_20148_(), cardId, count);
            String message = "Added " + cardId + " x" + outcome.added() + " to your hand (test command).";
            if (outcome.discardedAny()) {
                message = message + " " + outcome.discarded() + " were discarded because the hand is full.";
            }
            player.m_213846_(Component.m_237113_(message));
            // refreshBoth pushes to both participants, but MatchState.shouldPushTo still decides
            // for each viewer whether the table is actually sent.
            refreshBoth(source, match);
            return 1;
        } catch (IllegalArgumentException | IllegalStateException exception) {
            source.m_81352_(refusalMessage(exception));
            return 0;
        }
    }

    private static int inviteVillager(CommandSourceStack source, Entity target) {
        ServerPlayer player = source.m_230896_();
        if (player == null) {
            source.m_81352_(Component.m_237115_("cardbattle.command.players_only"));
            return 0;
        }
        // Only a Villager entity is accepted as the target. The pattern variable hands the cast
        // entity straight to startVillagerMatch.
        if (!(target instanceof Villager villager)) {
            source.m_81352_(Component.m_237115_("cardbattle.command.target_must_be_villager"));
            return 0;
        }
        try {
            // Starting the match is left entirely to MatchEntryPoints. Only its refusals reach
            // this handler, and they are shown as a chat error.
            MatchEntryPoints.startVillagerMatch(player, villager);
            return 1;
        } catch (IllegalArgumentException | IllegalStateException exception) {
            source.m_81352_(refusalMessage(exception));
            return 0;
        }
    }

    private static int invite(CommandSourceStack source, ServerPlayer invitee) {
        ServerPlayer inviter = source.m_230896_();
        if (inviter == null) {
            source.m_81352_(Component.m_237115_("cardbattle.command.players_only"));
            return 0;
        }
        try {
            // Sending the invitation is left to MatchEntryPoints. This handler only turns a
            // refusal into an error message and result 0.
            MatchEntryPoints.invitePlayer(inviter, invitee);
            return 1;
        } catch (IllegalArgumentException | IllegalStateException exception) {
            source.m_81352_(refusalMessage(exception));
            return 0;
        }
    }

    private static int accept(CommandSourceStack source) {
        ServerPlayer player = source.m_230896_();
        if (player == null) {
            source.m_81352_(Component.m_237115_("cardbattle.command.players_only"));
            return 0;
        }
        try {
            // Accepting turns the pending invitation into a match or throws IllegalStateException,
            // the only type caught here. The match that comes back supplies both participants' ids
            // below.
            MatchState match = MatchServices.matches().accept(player.m_20148_(), player.m_284548_());
            player.m_213846_(Component.m_237115_("cardbattle.chat.match_created"));

            // Both participants are looked up by id. One who is offline resolves to null and is
            // skipped, while the other still gets the table opened.
            ServerPlayer first = source.m_81377_().m_6846_().m_11259_(match.firstPlayer().playerId());
            ServerPlayer second = source.m_81377_().m_6846_().m_11259_(match.secondPlayer().playerId());
            if (first != null) {
                BattleNetwork.openOrRefresh(first, match);
            }
            if (second != null) {
                BattleNetwork.openOrRefresh(second, match);
            }

            // The start notices are sent after the tables are opened, and notifyPlayer also skips
            // anyone offline.
            notifyPlayer(source, match.firstPlayer().playerId(), "Your card battle has started.");
            notifyPlayer(source, match.secondPlayer().playerId(), "Your card battle has started.");
            return 1;
        } catch (IllegalStateException exception) {
            source.m_81352_(refusalMessage(exception));
            return 0;
        }
    }

    private static int decline(CommandSourceStack source) {
        ServerPlayer player = source.m_230896_();
        if (player == null) {
            source.m_81352_(Component.m_237115_("cardbattle.command.players_only"));
            return 0;
        }
        try {
            // Declining returns the inviter's id so the refusal can be reported to them. An
            // inviter who is offline simply gets no message.
            UUID inviterId = MatchServices.matches().decline(player.m_20148_());
            player.m_213846_(Component.m_237115_("cardbattle.chat.invitation_declined"));
            notifyPlayer(source, inviterId, player.m_36316_().getName() + " declined your invitation.");
            return 1;
        } catch (IllegalStateException exception) {
            source.m_81352_(refusalMessage(exception));
            return 0;
        }
    }

    private static int endTurn(CommandSourceStack source) {
        ServerPlayer player = source.m_230896_();
        if (player == null) {
            source.m_81352_(Component.m_237115_("cardbattle.command.players_only"));
            return 0;
        }
        Optional<MatchState> optionalMatch = MatchServices.matches().matchFor(player.m_20148_());
        if (optionalMatch.isEmpty()) {
            source.m_81352_(Component.m_237115_("cardbattle.command.not_in_match"));
            return 0;
        }
        MatchState match = optionalMatch.get();

        try {
            // In a villager match the first player is the human, so only that player may end a
            // turn by command. The villager's turns are ended by runVillagerTurns.
            if (match.villagerOpponent() && !player.m_20148_().equals(match.firstPlayer().playerId())) {
                source.m_81352_(Component.m_237115_("cardbattle.command.human_turn_only"));
                return 0;
            }
            // The handoff carries the next player's turn-start effects and any cards discarded for
            // overflow. activePlayerId is read after endTurn, so it already names the player whose
            // turn begins.
            MatchState.TurnHandoff handoff = match.endTurn(player.m_20148_());
            TurnStartRules.TurnStartResult startEffects = handoff.startEffects();
            UUID nextPlayerId = match.activePlayerId();
            // The overdraft lock notice goes to the player whose turn is starting, not to the
            // caller. A source without a server leaves the notice unsent.
            if (startEffects.hungerLocked()) {
                ServerPlayer locked = source.m_81377_() == null
                        ? null
                        : source.m_81377_().m_6846_().m_11259_(nextPlayerId);
                if (locked != null) {
                    locked.m_213846_(Component.m_237115_("cardbattle.chat.overdraft_lock"));
                }
            }
            // Tell the player which cards did not fit the hand.
            if (!handoff.discardedOverflow().isEmpty()) {
                player.m_213846_(handOverflowNotice(handoff.discardedOverflow()));
            }
            // The turn-start summary is sent only when some healing or hunger was actually
            // restored, so a turn start with no effect sends nothing.
            if (startEffects.healing() > 0 || startEffects.hungerRestored() > 0) {
                notifyPlayer(source, nextPlayerId, "Turn start: hunger restored "
                        + startEffects.hungerRestored() + ", mandatory food healing restored "
                        + startEffects.healing() + " health.");
            }
            notifyPlayer(source, player.m_20148_(), "You ended your turn.");
            notifyPlayer(source, nextPlayerId, "Your turn has started.");
            // The caller's push is marked ACTION and the next player's push is marked TURN_START,
            // so shouldPushTo can treat the two differently.
            refreshTurnHandoff(source, match, nextPlayerId);
            return 1;
        } catch (IllegalStateException exception) {
            source.m_81352_(refusalMessage(exception));
            return 0;
        }
    }

    private static int move(CommandSourceStack source, int dx, int dz) {
        ServerPlayer player = source.m_230896_();
        if (player == null) {
            source.m_81352_(Component.m_237115_("cardbattle.command.players_only"));
            return 0;
        }
        // dx and dz are each already limited to -1..1, and requiring their absolute values to sum
        // to 1 leaves only the four straight steps. Example: (1,0) passes, while (1,1) sums to 2
        // and (0,0) sums to 0, so both are refused.
        if (Math.abs(dx) + Math.abs(dz) != 1) {
            source.m_81352_(Component.m_237115_("cardbattle.command.move_one_chunk"));
            return 0;
        }
        Optional<MatchState> optionalMatch = MatchServices.matches().matchFor(player.m_20148_());
        if (optionalMatch.isEmpty()) {
            source.m_81352_(Component.m_237115_("cardbattle.command.not_in_match"));
            return 0;
        }
        MatchState match = optionalMatch.get();
        // Checked here, before move is called, so a request made off-turn never reaches
        // MatchState.
        if (!match.activePlayerId().equals(player.m_20148_())) {
            source.m_81352_(Component.m_237115_("cardbattle.refusal.not_your_turn"));
            return 0;
        }
        MapPosition current = match.positionOf(player.m_20148_());
        // The target is one chunk from the player's current map position. Whether it lies on the
        // map is left to move, which refuses by throwing.
        MapPosition target = new MapPosition(current.x() + dx, current.z() + dz);
        try {
            // The result carries the hunger payment and the outcome flags. A refused move throws
            // and is reported in the catch below without any table refresh.
            MatchState.MoveResult result = match.move(player.m_20148_(), target, 0.0);
            MatchPlayerState.HungerPaymentResult payment = result.payment();
            String feedback = "Move cost " + payment.requestedCost()
                    + "; hunger paid " + payment.hungerPaid();
            // Overdraft details are appended only when hunger did not cover the cost. Otherwise
            // the message stays short, for example: Move cost 3; hunger paid 3.
            if (payment.overdrafted()) {
                feedback = feedback + "; unpaid " + payment.unpaidHunger()
                        + " caused " + payment.overdraftDamage() + " damage ("
                        + payment.damageToHealth() + " to health after absorption)";
            }
            // A triggered totem is reported in place of the generic cancelled note. The else
            // branch covers any other move that was not executed.
            if (result.totemTriggered()) {
                feedback = feedback + "; Totem triggered: move cancelled, paid hunger is not refunded.";
            } else if (!result.actionExecuted()) {
                feedback = feedback + "; action cancelled.";
            }
            player.m_213846_(Component.m_237113_(feedback));
            // After a totem the tables are refreshed and the handler returns early, skipping the
            // defeat check.
            if (result.totemTriggered()) {
                refreshBoth(source, match);
                return 1;
            }
            // On a defeat, showMatchOutcome sends the end screens and concludes the match, so no
            // table refresh follows.
            if (result.playerDefeated()) {
                showMatchOutcome(source.m_81377_(), match);
                return 1;
            }
        } catch (IllegalStateException | IllegalArgumentException exception) {
            source.m_81352_(refusalMessage(exception));
            return 0;
        }
        // Reached only when the move neither triggered a totem nor defeated the player. A
        // cancelled move still refreshes the tables here.
        refreshBoth(source, match);
        return 1;
    }

    /**
     * Runs a grid reservation, reporting a refusal or pushing the updated
     * table to both players.
     */
    private static int reserveAndRefresh(CommandSourceStack source, MatchState match, Runnable reservation) {
        // The reservation runs first. The tables are refreshed only if it returns normally, so a
        // refused reservation pushes nothing and returns 0.
        try {
            reservation.run();
        } catch (IllegalArgumentException | IllegalStateException refused) {
            source.m_81352_(refusalMessage(refused));
            return 0;
        }
        refreshBoth(source, match);
        return 1;
    }

    private static int craftSlotTake(CommandSourceStack source, int slot, String instanceId) {
        ServerPlayer player = source.m_230896_();
        if (player == null) {
            return 0;
        }
        Optional<MatchState> optionalMatch = MatchServices.matches().matchFor(player.m_20148_());
        if (optionalMatch.isEmpty()) {
            source.m_81352_(Component.m_237115_("cardbattle.command.not_in_match"));
            return 0;
        }
        MatchState match = optionalMatch.get();
        // UUID.fromString runs inside the Runnable. Malformed instance text therefore throws
        // IllegalArgumentException inside reserveAndRefresh and is reported like any other
        // refusal.
        return reserveAndRefresh(source, match,
                () -> match.reserveStack(player.m_20148_(), slot, UUID.fromString(instanceId)));
    }

    private static int craftSlotOne(CommandSourceStack source, int slot, String instanceId) {
        ServerPlayer player = source.m_230896_();
        if (player == null) {
            return 0;
        }
        Optional<MatchState> optionalMatch = MatchServices.matches().matchFor(player.m_20148_());
        if (optionalMatch.isEmpty()) {
            source.m_81352_(Component.m_237115_("cardbattle.command.not_in_match"));
            return 0;
        }
        MatchState match = optionalMatch.get();
        // Follows the same parsing and refusal path as craftSlotTake. Only the reservation called
        // on MatchState differs.
        return reserveAndRefresh(source, match,
                () -> match.reserveOne(player.m_20148_(), slot, UUID.fromString(instanceId)));
    }

    private static int craftSlotHalf(CommandSourceStack source, int slot) {
        ServerPlayer player = source.m_230896_();
        if (player == null) {
            return 0;
        }
        Optional<MatchState> optional = MatchServices.matches().matchFor(player.m_20148_());
        if (optional.isEmpty()) {
            source.m_81352_(Component.m_237115_("cardbattle.command.not_in_match"));
            return 0;
        }
        MatchState match = optional.get();
        // Unlike reserveAndRefresh, a refusal here is also recorded through failureNote, and the
        // tables are refreshed anyway.
        try {
            match.returnHalfFromCraftingSlot(player.m_20148_(), slot);
            refreshBoth(source, match);
            return 1;
        } catch (IllegalArgumentException | IllegalStateException refused) {
            source.m_81352_(refusalMessage(refused));
            failureNote(match, player, refused);
            refreshBoth(source, match);
            return 0;
        }
    }

    /** Sets a crafting grid slot to an item, or clears the slot. */
    private static int craftSlot(CommandSourceStack source, int slot, String itemId) {
        ServerPlayer player = source.m_230896_();
        if (player == null) {
            return 0;
        }
        Optional<MatchState> optional = MatchServices.matches().matchFor(player.m_20148_());
        if (optional.isEmpty()) {
            return 0;
        }
        MatchState match = optional.get();
        // The clear branch passes null, and an itemId whose text equals clear in any letter case
        // is mapped to null as well. In both cases setCraftingGridSlot receives null, which clears
        // the slot.
        String target = itemId == null || itemId.equalsIgnoreCase("clear") ? null : itemId;
        return reserveAndRefresh(source, match,
                () -> match.setCraftingGridSlot(player.m_20148_(), slot, target));
    }

    /**
     * Shows the recipe that the grid would produce without crafting it.
     */
    private static int craftPreview(CommandSourceStack source) {
        ServerPlayer player = source.m_230896_();
        if (player == null) {
            return 0;
        }
        // A preview only reads the grid. Only the caller's table is refreshed afterwards, and
        // nothing is pushed to the opponent.
        MatchState match = MatchServices.matches().matchFor(player.m_20148_()).orElse(null);
        if (match == null) {
            source.m_81352_(Component.m_237115_("cardbattle.command.not_in_match"));
            return 0;
        }
        Optional<CraftingResolver.Result> preview = match.previewCraftGrid(source.m_81372_(), player.m_20148_());
        // An empty preview means the grid holds no recipe. The player is told, and the command
        // returns 0 without refreshing.
        if (preview.isEmpty()) {
            player.m_213846_(Component.m_237115_("cardbattle.chat.no_recipe_in_grid"));
            return 0;
        }
        CraftingResolver.Result result = preview.get();
        player.m_213846_(Component.m_237110_("cardbattle.chat.recipe_preview",
                result.outputItemId(), String.valueOf(result.outputCount())));
        refreshActor(source, match);
        return 1;
    }

    /**
     * Crafts the grid repeatedly, up to {@link #MAX_CRAFT_ALL_BATCHES} batches.
     */
    private static int craftGridAll(CommandSourceStack source) {
        ServerPlayer player = source.m_230896_();
        if (player == null) {
            return 0;
        }
        Optional<MatchState> optional = MatchServices.matches().matchFor(player.m_20148_());
        if (optional.isEmpty()) {
            return 0;
        }
        try {
            MatchState match = optional.get();
            // The cap limits one command to 64 batches. The returned count is also the command's
            // result, so 0 means no batch was crafted.
            int crafted = match.craftGridAll(source.m_81372_(), player.m_20148_(), MAX_CRAFT_ALL_BATCHES);
            if (crafted == 0) {
                source.m_81352_(Component.m_237113_("Nothing to craft, or the hand cannot hold another batch."));
                return 0;
            }
            player.m_213846_(Component.m_237110_("cardbattle.chat.crafted_batches", String.valueOf(crafted)));
            refreshActor(source, match);
            return crafted;
        } catch (IllegalArgumentException | IllegalStateException exception) {
            source.m_81352_(refusalMessage(exception));
            return 0;
        }
    }

    private static int craftGrid(CommandSourceStack source) {
        ServerPlayer player = source.m_230896_();
        if (player == null) {
            return 0;
        }
        Optional<MatchState> optional = MatchServices.matches().matchFor(player.m_20148_());
        if (optional.isEmpty()) {
            return 0;
        }
        try {
            MatchState match = optional.get();
            // Crafts a single batch. The result supplies the output id and count shown in chat.
            MatchState.CraftResult result = match.craftGrid(source.m_81372_(), player.m_20148_());
            player.m_213846_(Component.m_237110_("cardbattle.chat.crafted_item",
                    result.outputItemId(), String.valueOf(result.outputCount())));
            // Only the crafter's own table is pushed, through refreshActor, not both players'
            // tables.
            refreshActor(source, match);
            return 1;
        } catch (IllegalArgumentException | IllegalStateException exception) {
            source.m_81352_(refusalMessage(exception));
            return 0;
        }
    }

    private static int smeltSlot(CommandSourceStack source, int slot, String itemId) {
        ServerPlayer player = source.m_230896_();
        if (player == null) {
            return 0;
        }
        Optional<MatchState> optional = MatchServices.matches().matchFor(player.m_20148_());
        if (optional.isEmpty()) {
            source.m_81352_(Component.m_237115_("cardbattle.command.not_in_match"));
            return 0;
        }
        try {
            // Slot 0 holds the smelting input and slot 1 holds the fuel, as the self test's
            // furnace checks reserve them.
            optional.get().reserveFurnaceSlot(player.m_20148_(), slot, itemId);
            refreshBoth(source, optional.get());
            return 1;
        } catch (IllegalArgumentException | IllegalStateException refused) {
            source.m_81352_(refusalMessage(refused));
            // A refused reservation is recorded against the caller, and both tables are still
            // refreshed.
            failureNote(optional.get(), player, refused);
            refreshBoth(source, optional.get());
            return 0;
        }
    }

    private static int smeltSlotClear(CommandSourceStack source, int slot) {
        ServerPlayer player = source.m_230896_();
        if (player == null) {
            return 0;
        }
        Optional<MatchState> optional = MatchServices.matches().matchFor(player.m_20148_());
        if (optional.isEmpty()) {
            source.m_81352_(Component.m_237115_("cardbattle.command.not_in_match"));
            return 0;
        }
        // Passing false clears the whole slot, while smeltSlotHalf passes true to send half the
        // slot back to the hand.
        return smeltHalfOrWhole(source, optional.get(), player, slot, false);
    }

    private static int smeltSlotHalf(CommandSourceStack source, int slot) {
        ServerPlayer player = source.m_230896_();
        if (player == null) {
            return 0;
        }
        Optional<MatchState> optional = MatchServices.matches().matchFor(player.m_20148_());
        if (optional.isEmpty()) {
            source.m_81352_(Component.m_237115_("cardbattle.command.not_in_match"));
            return 0;
        }
        return smeltHalfOrWhole(source, optional.get(), player, slot, true);
    }

    /** A whole-slot clear, or half the slot back to hand, with the same reporting. */
    private static int smeltHalfOrWhole(CommandSourceStack source, MatchState match, ServerPlayer player, int slot,
                                        boolean half) {
        try {
            // Both branches share the reporting below, so a refusal from either one is noted and
            // the tables are refreshed.
            if (half) {
                match.returnHalfFromFurnaceSlot(player.m_20148_(), slot);
            } else {
                match.clearFurnaceSlot(player.m_20148_(), slot);
            }
            refreshBoth(source, match);
            return 1;
        } catch (IllegalArgumentException | IllegalStateException refused) {
            source.m_81352_(refusalMessage(refused));
            failureNote(match, player, refused);
            refreshBoth(source, match);
            return 0;
        }
    }

    private static int ignite(CommandSourceStack source) {
        ServerPlayer player = source.m_230896_();
        if (player == null) {
            source.m_81352_(Component.m_237115_("cardbattle.command.players_only"));
            return 0;
        }
        Optional<MatchState> optional = MatchServices.matches().matchFor(player.m_20148_());
        if (optional.isEmpty()) {
            source.m_81352_(Component.m_237115_("cardbattle.command.not_in_match"));
            return 0;
        }
        MatchState match = optional.get();
        try {
            // The result names the input, its count and the fuel for the chat line. Both tables
            // are refreshed on success and on refusal alike.
            MatchState.IgniteResult result = match.igniteFurnace(source.m_81372_(), player.m_20148_());
            player.m_213846_(Component.m_237110_("cardbattle.chat.furnace_lit",
                    result.inputItemId(), String.valueOf(result.inputCount()), result.fuelItemId()));
            refreshBoth(source, match);
            return 1;
        } catch (IllegalArgumentException | IllegalStateException exception) {
            source.m_81352_(refusalMessage(exception));
            refreshBoth(source, match);
            return 0;
        }
    }

    private static int takeProduct(CommandSourceStack source) {
        ServerPlayer player = source.m_230896_();
        if (player == null) {
            source.m_81352_(Component.m_237115_("cardbattle.command.players_only"));
            return 0;
        }
        Optional<MatchState> optional = MatchServices.matches().matchFor(player.m_20148_());
        if (optional.isEmpty()) {
            source.m_81352_(Component.m_237115_("cardbattle.command.not_in_match"));
            return 0;
        }
        MatchState match = optional.get();
        try {
            // The count taken is echoed in chat. The self test expects this call to be refused on
            // the opponent's turn.
            int taken = match.takeFurnaceProduct(player.m_20148_());
            player.m_213846_(Component.m_237110_("cardbattle.chat.furnace_took", String.valueOf(taken)));
            refreshBoth(source, match);
            return 1;
        } catch (IllegalArgumentException | IllegalStateException exception) {
            source.m_81352_(refusalMessage(exception));
            refreshBoth(source, match);
            return 0;
        }
    }

    /**
     * Wears an armor card from the hand, after checking that the item fits
     * the named slot.
     */
    private static int equipArmor(CommandSourceStack source, String slotText, String itemId) {
        ServerPlayer player = source.m_230896_();
        if (player == null) {
            source.m_81352_(Component.m_237115_("cardbattle.command.players_only"));
            return 0;
        }
        Optional<MatchState> optional = MatchServices.matches().matchFor(player.m_20148_());
        if (optional.isEmpty()) {
            source.m_81352_(Component.m_237115_("cardbattle.command.not_in_match"));
            return 0;
        }
        MatchState match = optional.get();
        try {
            // Enum.valueOf throws IllegalArgumentException for an unknown slot name, so a bad slot
            // word lands in the same catch. Locale.ROOT keeps the upper-casing independent of the
            // server's default locale.
            MatchEquipmentSlot slot = MatchEquipmentSlot.valueOf(slotText.toUpperCase(Locale.ROOT));
            // The item's own slot comes from ArmorProfiles. An item with no slot is refused, and
            // so is a slot word that differs from the item's slot, such as a helmet given with a
            // slot other than HEAD. Both refusals happen before any card is played.
            MatchEquipmentSlot natural = ArmorProfiles.slotForItemId(itemId)
                    .orElseThrow(() -> new IllegalArgumentException("No equipment slot for " + itemId));
            if (slot != natural) {
                throw new IllegalArgumentException("Armor item does not fit slot " + slot);
            }
            // Armor is worn by playing its card. The self test checks that doing so fills the
            // item's slot and removes the card from the hand.
            MatchState.PlayCardResult played = match.playCard(player.m_20148_(), itemId, source.m_81372_(),
                    new Random());
            player.m_213846_(Component.m_237113_(played.effectMessage()
                    + " (cost " + played.resolution().finalHungerCost() + ")"));
            refreshBoth(source, match);
            return 1;
        } catch (IllegalArgumentException | IllegalStateException exception) {
            source.m_81352_(refusalMessage(exception));
            return 0;
        }
    }

    /** Reports the outcome of a card play and pushes the updated table. */
    private static void finishPlay(CommandSourceStack source, MatchState match, String message) {
        // A source without a player gets no chat message, but both tables are still refreshed.
        ServerPlayer player = source.m_230896_();
        if (player != null) {
            player.m_213846_(Component.m_237113_(message));
        }
        refreshBoth(source, match);
    }

    /** Records a refused action against the caller. */
    private static void failureNote(MatchState match, ServerPlayer player, RuntimeException refused) {
        // Hands the refusal to the match so it is recorded against this player's id.
        match.noteFailureFor(player.m_20148_(), refused);
    }

    @SubscribeEvent
    public static void onCardBoxInteract(PlayerInteractEvent.EntityInteract event) {
        // Only the main hand is handled, so a card box held in the off hand starts nothing.
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        // Only a held CardBoxItem triggers the match logic. Any other item leaves the interaction
        // untouched.
        if (!(event.getItemStack().m_41720_() instanceof CardBoxItem)) {
            return;
        }
        Entity target = event.getTarget();
        Player holder = event.getEntity();
        boolean villager = target instanceof Villager;
        // A player clicking themself is excluded by comparing ids. Any target that is neither a
        // villager nor another server player falls through to the normal interaction.
        boolean otherPlayer = target instanceof ServerPlayer && !target.m_20148_().equals(holder.m_20148_());
        if (!villager && !otherPlayer) {
            return;
        }
        // The event is cancelled with SUCCESS before the side check below, so the target's own
        // interaction does not run even where the match logic is skipped.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        // Only a ServerPlayer that passes the level check continues. Otherwise the cancel above is
        // the only effect.
        if (holder.m_9236_().m_5776_() || !(holder instanceof ServerPlayer serverPlayer)) {
            return;
        }
        // CardBoxRules decides from the target's kind and whether either party is busy. It returns
        // either a refusal or an action.
        CardBoxRules.Decision decision = CardBoxRules.decide(villager, otherPlayer,
                MatchServices.matches().isBusy(serverPlayer.m_20148_()),
                MatchServices.matches().isBusy(target.m_20148_()));
        if (decision.refused()) {
            serverPlayer.m_213846_(cardBoxRefusal(decision.refusal(), target));
            return;
        }
        try {
            // Each action runs only when the target's type agrees with it. A decision that matches
            // neither branch does nothing.
            if (decision.action() == CardBoxRules.Action.START_VILLAGER_MATCH
                    && target instanceof Villager villagerTarget) {
                MatchEntryPoints.startVillagerMatch(serverPlayer, villagerTarget);
            } else if (decision.action() == CardBoxRules.Action.INVITE_PLAYER
                    && target instanceof ServerPlayer invitee) {
                MatchEntryPoints.invitePlayer(serverPlayer, invitee);
            }
        } catch (MatchRefusal refusal) {
            // Unlike refusalMessage, this passes the refusal's argument as raw text rather than
            // through chatNameOf.
            serverPlayer.m_213846_(refusal.argument().isEmpty()
                    ? Component.m_237115_(refusal.key())
                    : Component.m_237110_(refusal.key(), refusal.argument()));
        }
    }

    /** Names the busy participant when the card box is refused. */
    private static Component cardBoxRefusal(CardBoxRules.Refusal refusal, Entity target) {
        // Any refusal other than SELF_BUSY names the target: a player by profile name, and
        // anything else by its display name.
        if (refusal == CardBoxRules.Refusal.SELF_BUSY) {
            return Component.m_237115_("cardbattle.refusal.card_box_self_busy");
        }
        String name = target instanceof ServerPlayer other
                ? other.m_36316_().getName()
                : target.m_7755_().getString();
        return Component.m_237110_("cardbattle.refusal.card_box_target_busy", name);
    }

    /**
     * Turns a refused action into a chat message: a {@link MatchRefusal} is
     * translated with its argument named for chat, anything else shows its
     * exception message.
     */
    private static Component refusalMessage(RuntimeException refused) {
        // A MatchRefusal is translated from its key, adding its argument when there is one. Any
        // other exception falls through to its message text.
        if (refused instanceof MatchRefusal refusal) {
            return refusal.argument().isEmpty()
                    ? Component.m_237115_(refusal.key())
                    : Component.m_237110_(refusal.key(), chatNameOf(refusal.argument()));
        }
        // String.valueOf turns a null exception message into the text null rather than failing.
        return Component.m_237113_(String.valueOf(refused.getMessage()));
    }

    private static void refreshBoth(CommandSourceStack source, MatchState match) {
        ServerPlayer actor = source.m_230896_();
        // Participants are compared by reference with the command's player, so the actor gets
        // ACTION and the other gets BACKGROUND. From a source with no player, neither participant
        // is the actor.
        ServerPlayer first = source.m_81377_().m_6846_().m_11259_(match.firstPlayer().playerId());
        ServerPlayer second = source.m_81377_().m_6846_().m_11259_(match.secondPlayer().playerId());
        pushTo(match, first, first == actor ? MatchState.PushReason.ACTION : MatchState.PushReason.BACKGROUND);
        pushTo(match, second, second == actor ? MatchState.PushReason.ACTION : MatchState.PushReason.BACKGROUND);
    }

    /**
     * Pushes the table after a turn handoff, marking the player whose turn
     * starts with {@code TURN_START}.
     */
    private static void refreshTurnHandoff(CommandSourceStack source, MatchState match, UUID nextPlayerId) {
        ServerPlayer actor = source.m_230896_();
        ServerPlayer first = source.m_81377_().m_6846_().m_11259_(match.firstPlayer().playerId());
        ServerPlayer second = source.m_81377_().m_6846_().m_11259_(match.secondPlayer().playerId());
        pushTo(match, first, reasonFor(first, actor, nextPlayerId));
        pushTo(match, second, reasonFor(second, actor, nextPlayerId));
    }

    private static MatchState.PushReason reasonFor(ServerPlayer viewer, ServerPlayer actor, UUID nextPlayerId) {
        // The null check comes first, so an offline viewer is never mistaken for a null actor. The
        // actor check outranks the next-player check, so the caller always gets ACTION.
        if (viewer == null) {
            return MatchState.PushReason.BACKGROUND;
        }
        if (viewer == actor) {
            return MatchState.PushReason.ACTION;
        }
        if (viewer.m_20148_().equals(nextPlayerId)) {
            return MatchState.PushReason.TURN_START;
        }
        return MatchState.PushReason.BACKGROUND;
    }

    /** Pushes the table to the player who performed an action, if the match allows it. */
    private static void refreshActor(CommandSourceStack source, MatchState match) {
        ServerPlayer actor = source.m_230896_();
        // A source without a player has no actor to push to, so nothing is sent.
        if (actor == null) {
            return;
        }
        pushTo(match, actor, MatchState.PushReason.ACTION);
    }

    private static void pushTo(MatchState match, ServerPlayer viewer, MatchState.PushReason reason) {
        if (viewer == null) {
            return;
        }
        // shouldPushTo has the final say for each viewer and reason. When it declines, nothing is
        // sent.
        if (match.shouldPushTo(viewer.m_20148_(), reason)) {
            BattleNetwork.openOrRefresh(viewer, match);
        }
    }

    /** Lists, by display name and count, the cards discarded because the hand overflowed. */
    private static Component handOverflowNotice(List<MatchState.ActionEntry> discarded) {
        // Example: the entries minecraft:iron_ingot x5 and minecraft:cobblestone x2 become the two
        // display names joined by a comma, each followed by its count, wrapped in the
        // hand_overflow key.
        MutableComponent names = Component.m_237119_();
        for (int i = 0; i < discarded.size(); i++) {
            MatchState.ActionEntry entry = discarded.get(i);
            if (i > 0) {
                names.m_7220_(Component.m_237113_(", "));
            }
            names.m_7220_(chatNameOf(entry.itemId())).m_7220_(Component.m_237113_(" x" + entry.count()));
        }
        return Component.m_237110_("cardbattle.chat.hand_overflow", names);
    }

    /**
     * Names a card token for a chat message.
     *
     * <p>A translation key is translated, an item id is named through the
     * current item name source, and anything else is shown as it is.</p>
     */
    static Component chatNameOf(String token) {
        // NameToken decides the shape of the token. Only ITEM tokens go through itemNames, so
        // replacing that source changes only how item ids are named.
        return switch (NameToken.shapeOf(token)) {
            case KEY -> Component.m_237115_(token);
            case ITEM -> itemNames.nameOf(token);
            case LITERAL -> Component.m_237113_(token == null ? "" : token);
        };
    }

    /** The registry-backed name look-up. */
    static final ItemNameSource REGISTRY_ITEM_NAMES = MatchEvents::registryItemName;

    /**
     * Where an item token's display name comes from; replaceable through
     * {@link #useItemNames}.
     */
    @FunctionalInterface
    interface ItemNameSource {
        /**
         * Takes an item id token and returns the component to show for it in chat.
         */
        Component nameOf(String itemId);
    }

    /**
     * Starts as the registry lookup and changes only through useItemNames, which refuses null.
     * chatNameOf reads it on every call.
     */
    private static ItemNameSource itemNames = REGISTRY_ITEM_NAMES;

    /**
     * Looks a display name up in the item registry, falling back to the id
     * itself.
     */
    private static Component registryItemName(String itemId) {
        // When the ResourceLocation conversion gives null, the raw id text is shown, so a
        // malformed id still prints something.
        ResourceLocation id = ResourceLocation.m_135820_(itemId);
        if (id == null) {
            return Component.m_237113_(itemId);
        }
        // The registry entry is wrapped in a stack to get its display name. An empty stack falls
        // back to the id text.
        ItemStack stack = new ItemStack(BuiltInRegistries.f_257033_.m_7745_(id));
        return stack.m_41619_() ? Component.m_237113_(itemId) : stack.m_41786_();
    }

    /** Replaces the source of item card names. */
    static void useItemNames(ItemNameSource source) {
        // A null source is refused with a NullPointerException, so itemNames is never null.
        itemNames = Objects.requireNonNull(source, "source");
    }

    private static int gather(CommandSourceStack source) {
        ServerPlayer player = source.m_230896_();
        if (player == null) {
            source.m_81352_(Component.m_237115_("cardbattle.command.players_only"));
            return 0;
        }
        Optional<MatchState> optionalMatch = MatchServices.matches().matchFor(player.m_20148_());
        if (optionalMatch.isEmpty()) {
            source.m_81352_(Component.m_237115_("cardbattle.command.not_in_match"));
            return 0;
        }
        MatchState match = optionalMatch.get();

        try {
            // The discard pile size is read before gathering, so the entries this action adds can
            // be picked out afterwards.
            int discardedBefore = match.discardPileSnapshot().size();
            // The payment carries the hunger cost and the outcome flags. result.gather() may be
            // null, which the drop branches below guard.
            MatchState.GatherActionResult result = match.gather(player.m_20148_(), new Random());
            MatchActionResolver.ActionResult action = result.payment().result();
            // The remaining attempts are read after gathering, so they already include this
            // attempt. -1 is printed when the map has no chunk at the player's position.
            String message = "Gather cost " + result.payment().finalHungerCost()
                    + "; remaining chunk attempts "
                    + match.map().getChunk(match.positionOf(player.m_20148_()))
                    .map(chunk -> chunk.remainingGatherAttempts())
                    .orElse(-1) + ".";
            if (action.totemTriggered()) {
                message = message + " Totem triggered: gathering interrupted; spent resources remain consumed and no drops are granted.";
            } else if (action.playerDefeated()) {
                message = message + " You were defeated by hunger overdraft.";
            } else if (result.gather() != null && result.gather().drops().isEmpty()) {
                message = message + " No resources were gathered.";
            } else if (result.gather() != null) {
                // Drops are flattened to their stacks and listed as id x count, for example
                // minecraft:oak_log x2, minecraft:stick x1.
                String drops = result.gather().drops().stream()
                        .flatMap(drop -> drop.stacks().stream())
                        .map(stack -> stack.itemId() + " x" + stack.count())
                        .collect(Collectors.joining(", "));
                message = message + " You received: " + drops;
            }
            // The overflow note is appended in every branch, including after a totem or a defeat.
            // Spent torches and a used totem reach the discard pile too, but did not overflow.
            int discarded = (int) match.discardPileSnapshot().stream().skip(discardedBefore)
                    .map(card -> card.definition().id().toString())
                    .filter(id -> !id.equals("minecraft:torch") && !id.equals("minecraft:totem_of_undying"))
                    .count();
            // The count is of discard entries beyond the earlier size, not of card copies, which
            // is why the message speaks of card groups.
            if (discarded > 0) {
                message = message + " " + discarded + " card group(s) did not fit the hand and were discarded.";
            }
            player.m_213846_(Component.m_237113_(message));
            // A defeat shows the end screens instead of refreshing the tables, as in move.
            if (action.playerDefeated()) {
                showMatchOutcome(source.m_81377_(), match);
                return 1;
            }
            refreshBoth(source, match);
            return 1;
        } catch (IllegalArgumentException | IllegalStateException exception) {
            source.m_81352_(refusalMessage(exception));
            return 0;
        }
    }

    /** Plays one specific copy by its instance id. */
    private static int playCardInstance(CommandSourceStack source, String instanceId) {
        ServerPlayer player = source.m_230896_();
        if (player == null) {
            source.m_81352_(Component.m_237115_("cardbattle.command.players_only"));
            return 0;
        }
        Optional<MatchState> optionalMatch = MatchServices.matches().matchFor(player.m_20148_());
        if (optionalMatch.isEmpty()) {
            source.m_81352_(Component.m_237115_("cardbattle.command.not_in_match"));
            return 0;
        }
        MatchState match = optionalMatch.get();
        try {
            // The instance id is parsed inside the try, so malformed text becomes an
            // IllegalArgumentException refusal. This plays the one chosen copy instead of naming a
            // card id.
            MatchState.PlayCardResult played = match.playCardInstance(
                    player.m_20148_(), UUID.fromString(instanceId), source.m_81372_(), new Random());
            MatchActionResolver.ActionResult result = played.resolution().result();
            String message = "Card play cost " + played.resolution().finalHungerCost() + ". "
                    + played.effectMessage();
            if (result.totemTriggered()) {
                message += " Totem triggered; action cancelled and hunger is not refunded.";
            } else if (result.playerDefeated()) {
                message += " You were defeated by hunger overdraft.";
            }
            // The player's message and the table refresh come before the defeat and attack
            // follow-ups below.
            finishPlay(source, match, message);
            if (result.playerDefeated()) {
                showMatchOutcome(source.m_81377_(), match);
                return 1;
            }
            // The defender notice depends on the effect message's text. Only a message starting
            // with Attacked with sends the defender their remaining health.
            if (played.effectMessage().startsWith("Attacked with")) {
                ServerPlayer defender = source.m_81377_().m_6846_().m_11259_(match
                        .opponentState(player.m_20148_()).playerId());
                if (defender != null) {
                    defender.m_213846_(Component.m_237110_(
                            "cardbattle.chat.attacked_health",
                            String.valueOf(match.playerState(defender.m_20148_()).health())));
                }
            }
            // A match can finish from the play itself without an overdraft defeat. Checking the
            // phase covers that case.
            if (match.phase() == MatchPhase.FINISHED) {
                showMatchOutcome(source.m_81377_(), match);
            }
            return 1;
        } catch (IllegalArgumentException | IllegalStateException refused) {
            source.m_81352_(refusalMessage(refused));
            return 0;
        }
    }

    private static int playCard(CommandSourceStack source, String cardId) {
        ServerPlayer player = source.m_230896_();
        if (player == null) {
            source.m_81352_(Component.m_237115_("cardbattle.command.players_only"));
            return 0;
        }
        Optional<MatchState> optionalMatch = MatchServices.matches().matchFor(player.m_20148_());
        if (optionalMatch.isEmpty()) {
            source.m_81352_(Component.m_237115_("cardbattle.command.not_in_match"));
            return 0;
        }
        MatchState match = optionalMatch.get();

        try {
            MatchState.PlayCardResult played = match
                    .playCard(player.m_20148_(), cardId, source.m_81372_(), new Random());
            // Cost and effect are read from the resolution. The totem and defeat notes are
            // mutually exclusive, with the totem checked first.
            MatchActionResolver.ActionResult result = played.resolution().result();
            String message = "Card play cost " + played.resolution().finalHungerCost()
                    + ". " + played.effectMessage();
            if (result.totemTriggered()) {
                message = message + " Totem triggered; action cancelled and hunger is not refunded.";
            } else if (result.playerDefeated()) {
                message = message + " You were defeated by hunger overdraft.";
            }
            finishPlay(source, match, message);
            if (result.playerDefeated()) {
                showMatchOutcome(source.m_81377_(), match);
                return 1;
            }
            // Tell the defender their remaining health after an attack.
            if (played.effectMessage().startsWith("Attacked with")) {
                ServerPlayer defender = source.m_81377_().m_6846_().m_11259_(match
                        .opponentState(player.m_20148_()).playerId());
                if (defender != null) {
                    defender.m_213846_(Component.m_237110_(
                            "cardbattle.chat.attacked_health",
                            String.valueOf(match.playerState(defender.m_20148_()).health())));
                }
            }
            // The outcome is shown whenever the phase is FINISHED after the play, even when the
            // player was not defeated by overdraft.
            if (match.phase() != MatchPhase.FINISHED) {
                return 1;
            }
            showMatchOutcome(source.m_81377_(), match);
            return 1;
        } catch (IllegalArgumentException | IllegalStateException exception) {
            source.m_81352_(refusalMessage(exception));
            return 0;
        }
    }

    /** Lists the player's hand as readable resource stacks. */
    private static int hand(CommandSourceStack source) {
        ServerPlayer player = source.m_230896_();
        if (player == null) {
            source.m_81352_(Component.m_237115_("cardbattle.command.players_only"));
            return 0;
        }
        Optional<MatchState> optionalMatch = MatchServices.matches().matchFor(player.m_20148_());
        if (optionalMatch.isEmpty()) {
            source.m_81352_(Component.m_237115_("cardbattle.command.not_in_match"));
            return 0;
        }
        MatchState match = optionalMatch.get();
        // The snapshot has one entry per hand slot, so its size is the number of slots used. A
        // 70-ingot grant, for example, takes at least two slots because no stack may exceed 64.
        List<CardInstance> stacks = match.handOf(player.m_20148_()).snapshot();
        int limit = match.handLimit(player.m_20148_());
        // Example header: Hand 3/15 slots, 0 discarded card(s). The discarded figure is the number
        // of discard pile entries.
        StringBuilder line = new StringBuilder("Hand ").append(stacks.size()).append("/")
                .append(limit).append(" slots, ")
                .append(match.discardPileSnapshot().size()).append(" discarded card(s):");
        if (stacks.isEmpty()) {
            line.append(" (empty)");
        }
        for (CardInstance stack : stacks) {
            line.append("\n - ").append(stack.definition().id()).append(" x").append(stack.count())
                    .append(" [").append(stack.definition().kind()).append(']');
        }
        String text = line.toString();
        // The text is fixed before the supplier is built, so the lambda only wraps a finished
        // string.
        source.m_288197_(() -> Component.m_237113_(text), false);
        return 1;
    }

    /**
     * Runs the built-in rule checks against scratch matches and reports each
     * result to the operator.
     */
    private static int selfTest(CommandSourceStack source) {
        ServerPlayer player = source.m_230896_();
        if (player == null) {
            source.m_81352_(Component.m_237115_("cardbattle.command.players_only"));
            return 0;
        }
        // The caller's UUID becomes the player in every scratch match, and the caller's level is
        // passed to the checks that play, craft or smelt.
        List<String> lines = selfTestLines(player.m_20148_(), source.m_81372_());
        // Lines are classed by their prefix. Example: 20 lines with 1 FAIL and 1 SKIP report 18
        // passed, 1 failed and 1 skipped.
        long failed = lines.stream().filter(line -> line.startsWith("FAIL")).count();
        long skipped = lines.stream().filter(line -> line.startsWith("SKIP")).count();
        player.m_213846_(Component.m_237110_("cardbattle.chat.self_test",
                String.valueOf(lines.size() - failed - skipped), String.valueOf(failed), String.valueOf(skipped)));
        for (String line : lines) {
            player.m_213846_(Component.m_237113_(line));
        }
        // The command result is 1 only when no check failed. Skipped checks do not count against
        // it.
        return failed == 0 ? 1 : 0;
    }

    static List<String> selfTestLines(UUID me, ServerLevel level) {
        List<String> lines = new ArrayList<>();

        // Groups run in this order, and each appends one line per check. A failing check never
        // stops the later ones, because check catches everything.
        stackSizeChecks(lines, me);
        handLimitChecks(lines, me, level);
        playRoutingChecks(lines, me, level);
        craftingChecks(lines, me, level);
        smeltingChecks(lines, me, level);
        gatheringChecks(lines, me);
        return lines;
    }

    private static void stackSizeChecks(List<String> lines, UUID me) {
        check(lines, "no hand stack exceeds its item's vanilla stack size", () -> {
            // Each check builds its own probeMatch, so hands, piles and furnaces from one check
            // never reach the next.
            MatchState materials = probeMatch(me);
            // More than one stack's worth, so a 70-count ingot must split.
            materials.grantCards(me, "minecraft:iron_ingot", 70);
            // A second item with a different stack size puts more than one limit to the test in
            // the same hand.
            materials.grantCards(me, "minecraft:ender_pearl", 20);
            int checked = 0;
            for (CardInstance stack : materials.handOf(me).snapshot()) {
                int limit = CardStacks.limitOf(stack.definition());
                expect(stack.count() <= limit, stack.definition().id() + " holds " + stack.count()
                        + " but its stack size is " + limit);
                checked++;
            }
            // Makes sure the loop actually inspected something, so an empty hand cannot pass.
            expect(checked > 0, "no stacks to inspect");

            // A card with stack size 1 takes one slot per copy.
            MatchState singletons = probeMatch(me);
            // Granted under its minecraft id but counted under its cardbattle id. The check
            // expects three separate slots for three copies.
            singletons.grantCards(me, "minecraft:water_bucket", 3);
            long bucketStacks = singletons.handOf(me).snapshot().stream()
                    .filter(stack -> stack.isCard("cardbattle:water_bucket")).count();
            expect(bucketStacks == 3, "a stack-size-1 card must use one slot per copy, got " + bucketStacks);
        });

        // Runs only when the item registry resolves vanilla ids, and records SKIP otherwise. The
        // expected figures are vanilla stack sizes read through the card catalog.
        checkSkippable(lines, "vanilla stack sizes match the confirmed rule", MatchEvents::registryAvailable, () -> {
            expect(stackLimit("minecraft:iron_ingot") == 64, "iron ingot stack size is not 64");
            expect(stackLimit("minecraft:oak_planks") == 64, "planks stack size is not 64");
            expect(stackLimit("minecraft:torch") == 64, "torch stack size is not 64");
            expect(stackLimit("minecraft:ender_pearl") == 16, "ender pearl stack size is not 16");
            expect(stackLimit("minecraft:snowball") == 16, "snowball stack size is not 16");
            expect(stackLimit("minecraft:bucket") == 16, "empty bucket stack size is not 16");
            expect(stackLimit("minecraft:water_bucket") == 1, "water bucket stack size is not 1");
            expect(stackLimit("minecraft:lava_bucket") == 1, "lava bucket stack size is not 1");
            expect(stackLimit("minecraft:oak_boat") == 1, "boat stack size is not 1");
            expect(stackLimit("minecraft:shield") == 1, "shield stack size is not 1");
            expect(stackLimit("minecraft:iron_sword") == 1, "sword stack size is not 1");
            expect(stackLimit("minecraft:bow") == 1, "bow stack size is not 1");
            expect(stackLimit("minecraft:iron_helmet") == 1, "armor stack size is not 1");
        });

        check(lines, "no card is lost when a grant overflows the hand", () -> {
            MatchState match = probeMatch(me);
            // With the default 15 slots and ingots stacking to 64, at most 960 ingots can stay in
            // the hand, so at least 40 must reach the discard pile. Hand and pile together must
            // still hold all 1,000.
            PlayerHand.AddOutcome outcome = match.grantCards(me, "minecraft:iron_ingot", 1_000);
            // Sums copy counts, not entries, so a discarded stack of 40 counts as 40.
            int discarded = match.discardPileSnapshot().stream()
                    .mapToInt(CardInstance::count).sum();
            int inHand = match.handOf(me).countOf("minecraft:iron_ingot");
            expect(inHand + discarded == 1_000, "ingots went missing: hand=" + inHand + " discarded=" + discarded);
            expect(outcome.added() + outcome.discarded() == 1_000, "the grant outcome did not account for every card");
        });
    }

    private static int stackLimit(String itemIdOrCardId) {
        // The id is mapped to a card id first, so an item id and its card id resolve to the same
        // definition and stack limit.
        return CardStacks.limitOf(MatchCardCatalog.resolve(MatchCardCatalog.cardIdForItem(itemIdOrCardId)));
    }

    private static void handLimitChecks(List<String> lines, UUID me, ServerLevel level) {
        check(lines, "hand limit defaults to 15 resource slots",
                () -> expect(probeMatch(me).handLimit(me) == 15, "limit is not 15"));

        check(lines, "cards beyond the hand limit are discarded on arrival", () -> {
            MatchState match = probeMatch(me);
            // Fifteen distinct probe ids fill the 15 default slots with one group each. The
            // sixteenth id has neither a free slot nor an existing stack to join.
            for (int i = 0; i < 15; i++) {
                match.grantCards(me, "minecraft:probe_" + i, 1);
            }
            expect(match.handOf(me).size() == 15, "the hand should be full");
            // One more distinct group must be discarded, not kept.
            PlayerHand.AddOutcome outcome = match.grantCards(me, "minecraft:probe_extra", 1);
            expect(outcome.added() == 0 && outcome.discarded() == 1, "the over-limit card was not discarded");
            expect(match.discardPileSnapshot().size() == 1, "the discard pile should hold it");
        });

        check(lines, "two chest cards raise the limit to 25", () -> {
            MatchState match = probeMatch(me);
            for (int i = 0; i < 3; i++) {
                // Each chest card is granted and then played straight away, so the hand limit is
                // read only after every play.
                match.grantCards(me, "cardbattle:chest", 1);
                match.playCard(me, "cardbattle:chest", level, new Random());
            }
            expect(match.handLimit(me) == 25, "limit is " + match.handLimit(me));
        });
    }

    private static void playRoutingChecks(List<String> lines, UUID me, ServerLevel level) {
        check(lines, "playing a resource card discards one copy", () -> {
            MatchState match = probeMatch(me);
            // Starts from three copies, so exactly one removed copy leaves two.
            match.grantCards(me, "minecraft:raw_iron", 3);
            match.playCard(me, "minecraft:raw_iron", level, new Random());
            expect(match.handOf(me).countOf("minecraft:raw_iron") == 2, "the discard did not remove exactly one copy");
        });

        check(lines, "passive utility cards cannot be played", () -> {
            MatchState match = probeMatch(me);
            match.grantCards(me, "cardbattle:water_bucket", 1);
            // The rejection must be an IllegalArgumentException, and the card must still be in the
            // hand afterwards.
            expectThrows(IllegalArgumentException.class,
                    () -> match.playCard(me, "cardbattle:water_bucket", level, new Random()),
                    "a passive card was playable");
            expect(match.handOf(me).containsCard("cardbattle:water_bucket"), "the passive card left the hand");
        });

        check(lines, "an active utility card is played and consumed", () -> {
            MatchState match = probeMatch(me);
            // A plains chunk is placed under the player so the wall has a chunk to land on, and
            // the check expects exactly one wall layer there.
            match.map().setChunk(match.positionOf(me), plainsChunk());
            match.grantCards(me, "cardbattle:wood_wall", 1);
            match.playCard(me, "cardbattle:wood_wall", level, new Random());
            expect(match.map().getChunk(match.positionOf(me)).orElseThrow().wallLayers() == 1,
                    "no wall layer was added");
            expect(!match.handOf(me).containsCard("cardbattle:wood_wall"), "the wall card was not consumed");
        });

        check(lines, "an armor card is worn by playing it", () -> {
            MatchState match = probeMatch(me);
            match.grantCards(me, "minecraft:iron_helmet", 1);
            match.playCard(me, "minecraft:iron_helmet", level, new Random());
            // The worn item is read from the HEAD equipment slot. A null there also fails the
            // check.
            MatchEquipment worn = match.playerState(me).equipmentIn(MatchEquipmentSlot.HEAD);
            expect(worn != null && worn.itemId().equals("minecraft:iron_helmet"), "the helmet was not worn");
            // The worn card leaves the hand.
            expect(!match.handOf(me).containsCard("minecraft:iron_helmet"), "the armor card stayed in hand");
        });

        check(lines, "a weapon card attacks once and loses one durability", () -> {
            MatchState match = probeMatch(me);
            UUID foe = match.opponentState(me).playerId();
            // Two swords are granted so that the count after the attack can be compared against 2.
            match.grantCards(me, "minecraft:iron_sword", 2);
            // The attacker is walked onto the foe's chunk before attacking, using the unchecked
            // moves in walkOnto.
            walkOnto(match, me, match.positionOf(foe));
            double before = match.playerState(foe).health();
            CardInstance weapon = match.handOf(me)
                    .weaponInstanceFor("minecraft:iron_sword").orElseThrow();
            // Durability is tracked per instance, so the copy reads its value before the attack by
            // its instance id.
            int durabilityBefore = match.handOf(me).cardDurability(weapon.instanceId());
            match.playCard(me, "minecraft:iron_sword", level, new Random());
            // Health is a double, and the drop must equal exactly 3.0.
            expect(before - match.playerState(foe).health() == 3.0,
                    "expected 3 damage, got " + (before - match.playerState(foe).health()));
            // A weapon card stays in hand after attacking.
            expect(match.handOf(me).countOf("minecraft:iron_sword") == 2, "the weapon card must stay in hand, found "
                    + match.handOf(me).countOf("minecraft:iron_sword"));
            expect(match.handOf(me).cardDurability(weapon.instanceId()) == durabilityBefore - 1,
                    "the attack must spend exactly one point of durability");
        });

        check(lines, "a weapon card that runs out of durability goes to the discard pile", () -> {
            MatchState match = probeMatch(me);
            UUID foe = match.opponentState(me).playerId();
            // A single wooden sword is granted, so once it breaks none may remain in the hand.
            match.grantCards(me, "minecraft:wooden_sword", 1);
            walkOnto(match, me, match.positionOf(foe));
            // Sums copy counts before the play, so the check can demand exactly one more
            // afterwards.
            int discardedBefore = match.discardPileSnapshot().stream()
                    .mapToInt(entry -> entry.count()).sum();
            match.playCard(me, "minecraft:wooden_sword", level, new Random());
            expect(!match.handOf(me).containsCard("minecraft:wooden_sword"),
                    "a wooden sword has a single use and must break");
            // The broken weapon is counted in the discard pile.
            expect(match.discardPileSnapshot().stream()
                            .mapToInt(entry -> entry.count()).sum() == discardedBefore + 1,
                    "the broken weapon must move to the discard pile instead of vanishing");
        });

        check(lines, "a bow card is rejected while no arrow card is held", () -> {
            MatchState match = probeMatch(me);
            match.grantCards(me, "minecraft:bow", 1);
            // A bow with no arrow card must be refused with IllegalStateException, and the refused
            // play must leave the bow in the hand.
            expectThrows(IllegalStateException.class,
                    () -> match.playCard(me, "minecraft:bow", level, new Random()),
                    "the bow was playable without an arrow");
            expect(match.handOf(me).containsCard("minecraft:bow"), "the bow was consumed by a rejected play");
        });
    }

    private static void craftingChecks(List<String> lines, UUID me, ServerLevel level) {
        check(lines, "custom recipe: one plank becomes a wood wall card", () -> {
            MatchState match = probeMatch(me);
            match.grantCards(me, "minecraft:oak_planks", 1);
            // The plank goes into slot 0 of the grid. The check expects the card output, with the
            // plank used up.
            match.setCraftingGridSlot(me, 0, "minecraft:oak_planks");
            MatchState.CraftResult result = match.craftGrid(level, me);
            expect("cardbattle:wood_wall".equals(result.outputItemId()),
                    "output was " + result.outputItemId());
            expect(match.handOf(me).countOf("cardbattle:wood_wall") == 1, "the wall card is not in the hand");
            expect(match.handOf(me).materialCount("minecraft:oak_planks") == 0, "the plank was not consumed");
        });

        check(lines, "vanilla recipe: one oak log becomes plank cards", () -> {
            MatchState match = probeMatch(me);
            match.grantCards(me, "minecraft:oak_log", 1);
            match.setCraftingGridSlot(me, 0, "minecraft:oak_log");
            // The output id is checked directly, while the plank count is checked against whatever
            // count the recipe reports.
            MatchState.CraftResult result = match.craftGrid(level, me);
            expect("minecraft:oak_planks".equals(result.outputItemId()),
                    "output was " + result.outputItemId());
            // The output count comes from the recipe, so compare against it.
            expect(match.handOf(me).countOf("minecraft:oak_planks") == result.outputCount(),
                    "expected " + result.outputCount() + " plank cards, got "
                            + match.handOf(me).countOf("minecraft:oak_planks"));
        });
    }

    private static void smeltingChecks(List<String> lines, UUID me, ServerLevel level) {
        check(lines, "smelting is locked until a furnace card is played", () -> {
            MatchState match = probeMatch(me);
            match.grantCards(me, "minecraft:raw_iron", 1);
            match.grantCards(me, "minecraft:coal", 1);
            match.reserveFurnaceSlot(me, 0, "minecraft:raw_iron");
            match.reserveFurnaceSlot(me, 1, "minecraft:coal");
            // Reservation is allowed without a furnace card, and only ignition must be refused.
            expectThrows(IllegalStateException.class, () -> match.igniteFurnace(level, me),
                    "the furnace was lit without a furnace card");
        });

        // Trace: 3 raw iron and 1 coal are reserved and ignited, and the product stays at 0 until
        // endTurn. It then settles to 3 iron ingots with both slots empty. Taking is refused on
        // the opponent's turn and succeeds once the turn comes back.
        check(lines, "smelting settles into three iron ingot cards when the turn is handed over", () -> {
            MatchState match = probeMatch(me);
            match.grantCards(me, "cardbattle:furnace", 1);
            match.playCard(me, "cardbattle:furnace", level, new Random());
            match.grantCards(me, "minecraft:raw_iron", 3);
            match.grantCards(me, "minecraft:coal", 1);
            match.reserveFurnaceSlot(me, 0, "minecraft:raw_iron");
            match.reserveFurnaceSlot(me, 1, "minecraft:coal");
            match.igniteFurnace(level, me);
            // Nothing is ready until the turn is handed over.
            expect(match.furnaceProductCount(me) == 0, "the product appeared before the turn was handed over");
            // Reserved cards no longer count as hand material.
            expect(match.handOf(me).materialCount("minecraft:raw_iron") == 0, "the raw iron left the hand when it was reserved");
            expect(match.handOf(me).materialCount("minecraft:coal") == 0, "the fuel left the hand when it was reserved");

            // Ignition does not yet consume the input or the fuel.
            expect(match.furnaceInputCount(me) == 3, "the input was consumed at ignition");
            expect(match.furnaceFuelCount(me) == 1, "the fuel was consumed at ignition");

            match.endTurn(me);
            expect("minecraft:iron_ingot".equals(match.furnaceProductItemId(me)),
                    "product was " + match.furnaceProductItemId(me));
            expect(match.furnaceProductCount(me) == 3, "count was " + match.furnaceProductCount(me));
            expect(match.furnaceInputCount(me) == 0 && match.furnaceFuelCount(me) == 0,
                    "the settlement must consume exactly one fuel and the locked batch");

            // The product cannot be taken on the opponent's turn.
            expectThrows(IllegalStateException.class, () -> match.takeFurnaceProduct(me),
                    "the product was takeable on the opponent's turn");
            match.endTurn(match.activePlayerId()); // hand the turn back to me
            match.takeFurnaceProduct(me);
            expect(match.handOf(me).countOf("minecraft:iron_ingot") == 3, "the ingots are not hand cards");
        });

        // Trace: 2 raw iron settle into a product of 2. One more raw iron with the remaining coal
        // settles to 3. Sand would make a different product, so ignition is refused and the count
        // stays at 3.
        check(lines, "a waiting product stacks the same kind and refuses a different one", () -> {
            MatchState match = probeMatch(me);
            match.grantCards(me, "cardbattle:furnace", 1);
            match.playCard(me, "cardbattle:furnace", level, new Random());
            match.grantCards(me, "minecraft:raw_iron", 2);
            match.grantCards(me, "minecraft:coal", 3);
            match.reserveFurnaceSlot(me, 0, "minecraft:raw_iron");
            match.reserveFurnaceSlot(me, 1, "minecraft:coal");
            match.igniteFurnace(level, me);
            match.endTurn(me);
            expect(match.furnaceProductCount(me) == 2, "the first batch did not settle: " + match.furnaceProductCount(me));

            // The opponent ends their turn here so the probe player can reserve and ignite again.
            match.endTurn(match.activePlayerId());
            match.grantCards(me, "minecraft:raw_iron", 1);
            match.reserveFurnaceSlot(me, 0, "minecraft:raw_iron");
            match.reserveFurnaceSlot(me, 1, "minecraft:coal");
            match.igniteFurnace(level, me);
            match.endTurn(me);
            expect(match.furnaceProductCount(me) == 3, "the second batch did not stack: " + match.furnaceProductCount(me));

            match.endTurn(match.activePlayerId());
            match.grantCards(me, "minecraft:sand", 1);
            match.reserveFurnaceSlot(me, 0, "minecraft:sand");
            match.reserveFurnaceSlot(me, 1, "minecraft:coal");
            expectThrows(IllegalStateException.class, () -> match.igniteFurnace(level, me),
                    "a different product was allowed to overwrite the waiting one");
            expect(match.furnaceProductCount(me) == 3, "the waiting product was disturbed: " + match.furnaceProductCount(me));
        });
    }

    private static void gatheringChecks(List<String> lines, UUID me) {
        check(lines, "gathering turns its drops into hand cards", () -> {
            MatchState match = probeMatch(me);
            match.map().setChunk(match.positionOf(me), plainsChunk());
            // Gathering runs on the plains chunk placed above. A fresh Random means the drops can
            // vary between runs.
            MatchState.GatherActionResult result = match.gather(me, new Random());
            expect(result.payment().result().actionExecuted(), "the gather action did not execute");

            // Planned drops are merged by item id, so each id's total can be compared with the
            // hand.
            Map<String, Integer> expected = new HashMap<>();
            for (GatherDrop drop : result.gather().drops()) {
                for (GatherDrop.ResourceStack stack : drop.stacks()) {
                    expected.merge(stack.itemId(), stack.count(), Integer::sum);
                }
            }
            expect(!expected.isEmpty(), "no drops were planned");

            int gathered = 0;
            int inHand = 0;
            for (Map.Entry<String, Integer> entry : expected.entrySet()) {
                gathered += entry.getValue();
                // Math.min caps each id's hand count at the amount gathered, so no id can count
                // more than it contributed.
                inHand += Math.min(entry.getValue(), match.handOf(me).materialCount(entry.getKey()));
            }
            int discarded = match.discardPileSnapshot().stream()
                    .mapToInt(CardInstance::count).sum();
            // Every gathered card is either in the hand or in the discard pile.
            expect(inHand + discarded == gathered,
                    "accounting mismatch: hand=" + inHand + " discarded=" + discarded + " gathered=" + gathered);
        });
    }

    private static MatchState probeMatch(UUID me) {
        // Gives a fresh match with random UUIDs for the other two ids, so each check starts from
        // an untouched state.
        return new MatchState(UUID.randomUUID(), me, UUID.randomUUID());
    }

    /** A plains chunk for probe matches. */
    private static ChunkSnapshot plainsChunk() {
        // The same fixed chunk is used by every check that needs terrain under the player.
        return new ChunkSnapshot("minecraft:plains", 5, 0, false, false);
    }

    /** True once the item registry is bootstrapped and resolves vanilla ids. */
    private static boolean registryAvailable() {
        // Any RuntimeException or LinkageError from touching the registry is read as not
        // bootstrapped, which turns the check into a SKIP instead of a FAIL.
        try {
            return BuiltInRegistries.f_257033_
                    .m_7804_(new ResourceLocation("minecraft:dirt"));
        } catch (RuntimeException | LinkageError notBootstrapped) {
            return false;
        }
    }

    /**
     * Catching Throwable turns even an Error inside a check into a FAIL line with its text, and
     * the remaining checks still run.
     */
    private static void check(List<String> lines, String name, Runnable body) {
        try {
            body.run();
            lines.add("PASS " + name);
        } catch (Throwable failure) {
            lines.add("FAIL " + name + " -> " + failure);
        }
    }

    /**
     * Runs a check only where it is applicable, and records a SKIP line when
     * it is not.
     */
    private static void checkSkippable(List<String> lines, String name,
                                       BooleanSupplier applicable, Runnable body) {
        // The condition is tested before the body runs, so a check that needs the game never
        // touches the registry outside it.
        if (!applicable.getAsBoolean()) {
            lines.add("SKIP " + name + " (needs a live game)");
            return;
        }
        check(lines, name, body);
    }

    /**
     * Failures are raised as IllegalStateException, so check records them with this message.
     */
    private static void expect(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * Passes only when an exception of the given type is thrown. A different RuntimeException is
     * wrapped with the message. A normal return reaches the throw after the try, which the catch
     * cannot intercept.
     */
    private static void expectThrows(Class<? extends RuntimeException> type, Runnable body, String message) {
        try {
            body.run();
        } catch (RuntimeException failure) {
            if (type.isInstance(failure)) {
                return;
            }
            throw new IllegalStateException(message + " (unexpected " + failure + ")");
        }
        throw new IllegalStateException(message);
    }

    /** Moves the probe player one chunk at a time onto the target chunk. */
    private static void walkOnto(MatchState match, UUID player, MapPosition target) {
        // Steps along x until aligned, then along z, one chunk at a time. Example: (0,0) to (2,-1)
        // goes through (1,0), (2,0) and (2,-1). The guard allows 65 steps before giving up.
        int guard = 0;
        while (!match.positionOf(player).equals(target)) {
            if (guard++ > 64) {
                throw new IllegalStateException("probe player could not reach the target chunk");
            }
            MapPosition current = match.positionOf(player);
            int dx = Integer.signum(target.x() - current.x());
            int dz = dx != 0 ? 0 : Integer.signum(target.z() - current.z());
            MapPosition next = new MapPosition(current.x() + dx, current.z() + dz);
            // A false result aborts the walk with an exception, which the enclosing check turns
            // into a FAIL.
            if (!match.moveUnchecked(player, next)) {
                throw new IllegalStateException("probe move was rejected");
            }
        }
    }

    private static int openTable(CommandSourceStack source) {
        ServerPlayer player = source.m_230896_();
        if (player == null) {
            source.m_81352_(Component.m_237115_("cardbattle.command.players_only"));
            return 0;
        }
        Optional<MatchState> optional = MatchServices.matches().matchFor(player.m_20148_());
        if (optional.isEmpty()) {
            source.m_81352_(Component.m_237115_("cardbattle.command.not_in_match"));
            return 0;
        }
        MatchState match = optional.get();
        // Pushes with the REQUEST reason. shouldPushTo can still decline, and the command reports
        // success either way.
        if (match.shouldPushTo(player.m_20148_(), MatchState.PushReason.REQUEST)) {
            BattleNetwork.openOrRefresh(player, match);
        }
        return 1;
    }

    /**
     * Leaves the table without ending anything, returning the crafting
     * pointer first.
     */
    private static int hideTable(CommandSourceStack source) {
        ServerPlayer player = source.m_230896_();
        if (player == null) {
            return 0;
        }
        Optional<MatchState> optional = MatchServices.matches().matchFor(player.m_20148_());
        optional.ifPresent(match -> {
            // The crafting pointer is returned before the viewing flag is cleared.
            match.returnCraftingPointer(player.m_20148_());
            match.setViewingTable(player.m_20148_(), false);
        });
        // Returns 0 without a message when the player is in no match.
        return optional.isPresent() ? 1 : 0;
    }

    private static int status(CommandSourceStack source) {
        ServerPlayer player = source.m_230896_();
        if (player == null) {
            source.m_81352_(Component.m_237115_("cardbattle.command.players_only"));
            return 0;
        }

        // A pending invitation takes priority, and match details are shown only when there is
        // none.
        Optional<MatchInvitation> invitation = MatchServices.matches().invitationFor(player.m_20148_());
        if (invitation.isPresent()) {
            source.m_288197_(() -> Component.m_237115_("cardbattle.command.pending_invitation"), false);
            return 1;
        }

        Optional<MatchState> match = MatchServices.matches().matchFor(player.m_20148_());
        if (match.isEmpty()) {
            source.m_288197_(() -> Component.m_237115_("cardbattle.command.not_in_match"), false);
            return 1;
        }

        MatchState state = match.get();
        // The arguments are the turn number, whose turn it is, slots used, hand limit and total
        // card count.
        source.m_288197_(() -> Component.m_237110_("cardbattle.command.match_status",
                String.valueOf(state.turnNumber()),
                state.activePlayerId().equals(player.m_20148_())
                        ? Component.m_237115_("cardbattle.ui.feed.you")
                        : Component.m_237115_("cardbattle.ui.feed.opponent"),
                String.valueOf(state.handOf(player.m_20148_()).size()),
                String.valueOf(state.handLimit(player.m_20148_())),
                String.valueOf(state.handOf(player.m_20148_()).cardCount())), false);
        return 1;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so everything below runs once per server tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        MinecraftServer server = event.getServer();
        // The configured count is clamped to at least 1, so a zero or negative setting still reads
        // some terrain.
        int mapChunksPerTick = Math.max(1, GameConfig.integer("map.read_chunks_per_tick"));

        // Villager turns run first, before this tick's terrain reading and refreshes.
        runVillagerTurns(server);

        // Terrain reads share one time budget per tick. Every active match
        // gets an equal slice of it, in an order that rotates each tick, and
        // viewers are refreshed every tenth read or once a map is complete.
        long readDeadlineNanos = System.nanoTime() + MatchState.readBudgetNanos();
        // MatchState.readBudgetNanos sets the whole tick's reading deadline. The list is a copy,
        // so indexes from readOrder point into a fixed order for this tick.
        List<MatchState> readers = new ArrayList<>(MatchServices.matches().activeMatches());
        // mapReadRotation advances once per tick and is passed to readOrder together with the
        // match count.
        for (int index : MatchState.readOrder(readers.size(), mapReadRotation++)) {
            MatchState match = readers.get(index);
            long matchBudgetEnd = matchSliceOfTick(readDeadlineNanos, readers.size());
            // A map that is already complete is not read again, but it still passes through the
            // refresh check below.
            if (!match.terrainReadComplete()) {
                match.populateOverworldBatch(server.m_129783_(), TERRAIN_READER,
                        mapChunksPerTick, matchBudgetEnd);
            }
            // mapReadVisitCounter is shared by all matches and advances once per match visited, not
            // once per tick. With 5 active matches it reaches 10 every second tick. A match whose
            // terrain is complete takes this branch on every visit and resets the shared counter
            // each time.
            if (++mapReadVisitCounter >= 10 || match.terrainReadComplete()) {
                // Both participants are refreshed only if they are viewing the table.
                mapReadVisitCounter = 0;
                ServerPlayer first = server.m_6846_().m_11259_(match.firstPlayer().playerId());
                ServerPlayer second = server.m_6846_().m_11259_(match.secondPlayer().playerId());
                BattleNetwork.refreshIfViewing(first, match);
                BattleNetwork.refreshIfViewing(second, match);
                // terrainNoticeSent means the loaded notice goes out once per match.
                if (match.terrainReadComplete() && !match.terrainNoticeSent()) {
                    match.setTerrainNoticeSent();
                    notifyPlayer(server, match.firstPlayer().playerId(), "Match map terrain snapshots loaded.");
                    notifyPlayer(server, match.secondPlayer().playerId(), "Match map terrain snapshots loaded.");
                }
            }
        }

        // Bearings are sent more often than the full table refreshes below.
        if (++bearingTickCounter >= BEARING_TICK_INTERVAL) {
            bearingTickCounter = 0;
            // Bearings are sent only to participants who are online, because null lookups are
            // skipped.
            for (MatchState live : MatchServices.matches().activeMatches()) {
                ServerPlayer liveFirst = server.m_6846_().m_11259_(live.firstPlayer().playerId());
                ServerPlayer liveSecond = server.m_6846_().m_11259_(live.secondPlayer().playerId());
                if (liveFirst != null) {
                    BattleNetwork.sendBearing(liveFirst, live);
                }
                if (liveSecond != null) {
                    BattleNetwork.sendBearing(liveSecond, live);
                }
            }
        }

        // Reopen the table for players whose hide has timed out.
        for (MatchState match : MatchServices.matches().activeMatches()) {
            // tickHideTimeouts is called every tick for every active match and returns the players
            // whose hide has run out. Offline players are skipped.
            for (UUID expired : match.tickHideTimeouts()) {
                ServerPlayer player = server.m_6846_().m_11259_(expired);
                if (player != null) {
                    BattleNetwork.openOrRefresh(player, match);
                }
            }
        }

        // The rest runs on every 60th tick, about every three seconds at 20 ticks per second.
        if (++tickCounter < 60) {
            return;
        }
        tickCounter = 0;

        for (MatchState live : MatchServices.matches().activeMatches()) {
            ServerPlayer liveFirst = server.m_6846_().m_11259_(live.firstPlayer().playerId());
            ServerPlayer liveSecond = server.m_6846_().m_11259_(live.secondPlayer().playerId());
            // Unlike the refreshIfViewing calls in the terrain loop, these refresh only when the
            // table has changed.
            BattleNetwork.refreshIfChanged(liveFirst, live);
            BattleNetwork.refreshIfChanged(liveSecond, live);
        }

        // Both the inviter and the invitee are told when an invitation expires.
        for (MatchInvitation invitation : MatchServices.matches().expireInvitations()) {
            notifyPlayer(event.getServer(), invitation.inviterId(), "Your card battle invitation expired.");
            notifyPlayer(event.getServer(), invitation.inviteeId(), "The card battle invitation expired.");
        }
    }

    @SubscribeEvent
    public static void onVillagerDeath(LivingDeathEvent event) {
        // Any villager death goes to endTrackedVillagerMatch, which ignores villagers that are not
        // tracked.
        if (!(event.getEntity() instanceof Villager villager)) {
            return;
        }
        endTrackedVillagerMatch(villager, "Villager opponent died; the match is a draw.");
    }

    @SubscribeEvent
    public static void onVillagerConversion(LivingConversionEvent.Pre event) {
        // The Pre event fires before the conversion, while the villager is still the tracked
        // entity.
        if (!(event.getEntity() instanceof Villager villager)) {
            return;
        }
        endTrackedVillagerMatch(villager, "Villager opponent transformed; the match is a draw.");
    }

    @SubscribeEvent
    public static void onVillagerLeaveLevel(EntityLeaveLevelEvent event) {
        // Leaving the level, for any reason, ends a tracked villager's match as a draw.
        if (!(event.getEntity() instanceof Villager villager)) {
            return;
        }
        endTrackedVillagerMatch(villager, "Villager opponent went offline; the match is a draw.");
    }

    private static void endTrackedVillagerMatch(Villager villager, String reason) {
        // Villagers not tracked by VillagerMatchAnchor are ignored, so ordinary villagers cost
        // only this lookup.
        if (!VillagerMatchAnchor.isTracked(villager.m_20148_())) {
            return;
        }
        MatchServices.matches().villagerMatch(villager.m_20148_()).ifPresent(match -> {
            MinecraftServer server = villager.m_20194_();
            // With no server, the match is ended, concluded and released without telling anyone.
            // With a server, endVillagerMatchAsDraw also shows the human the end screen.
            if (server != null) {
                endVillagerMatchAsDraw(server, match, reason);
            } else {
                match.finishAsDraw();
                MatchServices.matches().concludeDraw(match);
                VillagerMatchAnchor.release(villager.m_20148_());
            }
        });
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer leavingPlayer)) {
            return;
        }
        // The match is fetched before disconnect runs. The same reference is used afterwards to
        // release the villager anchor.
        MatchState active = MatchServices.matches().matchFor(leavingPlayer.m_20148_()).orElse(null);
        if (active != null) {
            active.returnCraftingPointer(leavingPlayer.m_20148_());
        }
        MatchCoordinator.DisconnectResult result = MatchServices.matches()
                .disconnect(leavingPlayer.m_20148_());
        // A villager match has no second human to keep it alive, so its anchor is released after
        // the disconnect.
        if (active != null && active.villagerOpponent()) {
            VillagerMatchAnchor.release(active.villagerId());
        }
        for (MatchInvitation invitation : result.cancelledInvitations()) {
            // The cancelled invitation names both parties, and the one who did not leave is told.
            UUID otherId = invitation.inviterId().equals(leavingPlayer.m_20148_())
                    ? invitation.inviteeId()
                    : invitation.inviterId();
            notifyPlayer(leavingPlayer.m_20194_(), otherId,
                    leavingPlayer.m_36316_().getName()
                            + " disconnected; the pending invitation was cancelled.");
        }
        // Only an ended match notifies its participants. Each one online also gets the draw end
        // screen.
        if (result.endedMatchId().isPresent()) {
            for (UUID participantId : result.notifiedPlayers()) {
                notifyPlayer(leavingPlayer.m_20194_(), participantId,
                        "A player disconnected. The match ended in a draw.");
                ServerPlayer online = leavingPlayer.m_20194_().m_6846_().m_11259_(participantId);
                if (online != null) {
                    BattleNetwork.showMatchEnd(online,
                            new BattleNetwork.MatchEndPacket("cardbattle.ui.end.draw",
                                    "cardbattle.ui.end.detail.disconnect"));
                }
            }
        }
    }

    private static void showMatchOutcome(MinecraftServer server, MatchState match) {
        MatchOutcome outcome = match.outcome();
        // With no outcome, nothing is shown and the match is not concluded.
        if (outcome == null) {
            return;
        }
        // Any outcome other than FIRST_PLAYER_WINS is taken as the second player winning, and the
        // loser is whoever is not the winner.
        UUID winnerId = outcome == MatchOutcome.FIRST_PLAYER_WINS
                ? match.firstPlayer().playerId()
                : match.secondPlayer().playerId();
        UUID loserId = winnerId.equals(match.firstPlayer().playerId())
                ? match.secondPlayer().playerId()
                : match.firstPlayer().playerId();
        ServerPlayer winner = server.m_6846_().m_11259_(winnerId);
        ServerPlayer loser = server.m_6846_().m_11259_(loserId);
        if (winner != null) {
            BattleNetwork.showMatchEnd(winner,
                    new BattleNetwork.MatchEndPacket("cardbattle.ui.end.victory",
                            "cardbattle.ui.end.detail.win"));
        }
        if (loser != null) {
            BattleNetwork.showMatchEnd(loser,
                    new BattleNetwork.MatchEndPacket("cardbattle.ui.end.defeat",
                            "cardbattle.ui.end.detail.lose"));
        }
        // The match is concluded by the winner's id, after both end screens have been sent.
        MatchServices.matches().conclude(winnerId);
        if (match.villagerOpponent()) {
            VillagerMatchAnchor.release(match.villagerId());
        }
    }

    /** The id of the first weapon card in a player's hand, or null if there is none. */
    private static String firstWeaponCardInHand(MatchState match, UUID playerId) {
        // The weapon slot counts first, then the hand snapshot's order, which leaves the weapon
        // slot out. Null means the hand holds no weapon.
        List<CardInstance> weaponSlot = match.handOf(playerId).weaponSnapshot();
        // The weapon slot is checked first. The first WEAPON card in hand order is used only when
        // that slot is empty.
        if (!weaponSlot.isEmpty()) {
            return weaponSlot.get(0).definition().id().toString();
        }
        for (CardInstance stack : match.handOf(playerId).snapshot()) {
            if (stack.definition().kind() == CardKind.WEAPON) {
                return stack.definition().id().toString();
            }
        }
        return null;
    }

    private static void runVillagerTurns(MinecraftServer server) {
        for (MatchState match : MatchServices.matches().villagerMatches()) {
            // The human is the first player, so the loop acts only on an ACTIVE match whose turn
            // belongs to the villager.
            if (match.phase() != MatchPhase.ACTIVE || match.activePlayerId().equals(match.firstPlayer().playerId())) {
                continue;
            }

            Villager villager = VillagerMatchAnchor.find(match.villagerId());
            // The villager must be found, pass the liveness check and stand in a ServerLevel whose
            // dimension equals the one named here. Otherwise the match ends as a draw with the
            // offline detail.
            if (villager == null || !villager.m_6084_() || !(villager.m_9236_() instanceof ServerLevel level)
                || !level.m_46472_().equals(ServerLevel.f_46428_)) {
                endVillagerMatchAsDraw(server, match, "cardbattle.ui.end.detail.villager_offline");
                continue;
            }

            VillagerMatchAnchor.force(level, villager, true);
            UUID aiId = match.villagerId();
            // No weapon card, or a weapon card with no profile, gives a null weapon to the
            // decision.
            String weaponCard = firstWeaponCardInHand(match, aiId);
            WeaponProfile weapon = weaponCard == null
                ? null
                : WeaponProfiles.find(weaponCard).orElse(null);
            // The decision is made from the villager's position, the human's position and the
            // weapon profile.
            VillagerBattleAi.Decision decision = VillagerBattleAi.choose(
                match.positionOf(aiId), match.positionOf(match.firstPlayer().playerId()), weapon);

            try {
                // An attack is carried out only when a weapon card exists, and a move only when
                // the destination is on the map. Any other decision takes no action before the
                // turn ends.
                if (decision instanceof VillagerBattleAi.Attack && weaponCard != null) {
                    // Attack with the first weapon card in hand.
                    match.playCard(aiId, weaponCard, level, new Random());
                } else if (decision instanceof VillagerBattleAi.Move move
                    && match.map().isInside(move.destination())) {
                    // Move to the destination the AI chose.
                    match.move(aiId, move.destination(), 0.0);
                }
                // A finished match shows its outcome and skips the turn handoff.
                if (match.phase() == MatchPhase.FINISHED) {
                    showMatchOutcome(server, match);
                    VillagerMatchAnchor.release(aiId);
                    continue;
                }
                // endTurn is called only if the villager is still the active player, so it is
                // never called for the human.
                if (match.activePlayerId().equals(aiId)) {
                    match.endTurn(aiId);
                }

                ServerPlayer human = server.m_6846_().m_11259_(match.firstPlayer().playerId());
                // The human's push is marked TURN_START when the turn is now theirs, and
                // BACKGROUND otherwise.
                if (human != null && match.phase() == MatchPhase.ACTIVE) {
                    pushTo(match, human,
                        match.activePlayerId().equals(human.m_20148_())
                            ? MatchState.PushReason.TURN_START
                            : MatchState.PushReason.BACKGROUND);
                }
            } catch (IllegalArgumentException | IllegalStateException exception) {
                // Any refusal during the villager's turn ends the match as a draw instead of
                // leaving it stuck.
                endVillagerMatchAsDraw(server, match, "cardbattle.ui.end.detail.villager_failed");
            }
        }
    }

    private static void endVillagerMatchAsDraw(MinecraftServer server, MatchState match, String detailKey) {
        // The match is finished and concluded before the human is told. The detail key is sent
        // both as chat and in the end packet.
        match.finishAsDraw();
        MatchServices.matches().concludeDraw(match);
        ServerPlayer human = server.m_6846_().m_11259_(match.firstPlayer().playerId());
        if (human != null) {
            human.m_213846_(Component.m_237115_(detailKey));
            BattleNetwork.showMatchEnd(human,
                new BattleNetwork.MatchEndPacket("cardbattle.ui.end.draw", detailKey));
        }
        VillagerMatchAnchor.release(match.villagerId());
    }

    private static void notifyPlayer(CommandSourceStack source, UUID playerId, String message) {
        // Reads the server from the source. An offline player resolves to null and gets nothing.
        ServerPlayer player = source.m_81377_().m_6846_().m_11259_(playerId);
        if (player != null) {
            player.m_213846_(Component.m_237113_(message));
        }
    }

    private static void notifyPlayer(MinecraftServer server, UUID playerId, String message) {
        // This overload returns quietly when given a null server, and also skips offline players.
        if (server == null) {
            return;
        }
        ServerPlayer player = server.m_6846_().m_11259_(playerId);
        if (player != null) {
            player.m_213846_(Component.m_237113_(message));
        }
    }
}
