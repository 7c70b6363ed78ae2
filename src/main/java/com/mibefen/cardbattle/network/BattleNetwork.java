/*
 * Runs the card battle's network channel: three server-to-client packets (the battle view, the
 * bearing to the opponent and the match end) and one client-to-server crafting input. On the
 * server, pushView reads the viewer's MatchState into a validated BattleViewPacket and hands it to
 * a push cache shared by all matches. A crafting input is applied to the sender's match, after
 * which the sender's and the opponent's views are refreshed as the match allows. On the client,
 * each arriving packet is forwarded on the main thread to whichever ClientViewHandlers are
 * installed. Every encode writes its fields in exactly the order its decode reads them.
 */
package com.mibefen.cardbattle.network;

import com.mibefen.cardbattle.game.battle.ArmorProfiles;
import com.mibefen.cardbattle.game.battle.MatchPlayerState;
import com.mibefen.cardbattle.game.battle.MatchRefusal;
import com.mibefen.cardbattle.game.battle.MatchServices;
import com.mibefen.cardbattle.game.battle.MatchState;
import com.mibefen.cardbattle.game.card.CardFaceValues;
import com.mibefen.cardbattle.game.card.CardInstance;
import com.mibefen.cardbattle.game.card.MatchCardCatalog;
import com.mibefen.cardbattle.game.card.PlayerHand;
import com.mibefen.cardbattle.game.craft.CraftingPointer;
import com.mibefen.cardbattle.game.craft.CraftingResolver;
import com.mibefen.cardbattle.game.map.ChunkSnapshot;
import com.mibefen.cardbattle.game.map.MapPosition;
import com.mibefen.cardbattle.game.map.MatchMap;
import com.mibefen.cardbattle.game.map.SurfaceSample;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Logger;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Static-only holder of the channel, the registration flag and the installed client handlers; the
 * private constructor keeps it from being instantiated.
 */
public final class BattleNetwork {

	/**
	 * One cache for every match and viewer. pushView passes it the match, the viewer id and the
	 * packet, plus the send action the cache runs when it decides to send.
	 */
	private static final ViewPushCache<MatchState, BattleViewPacket> VIEW_PUSHES = new ViewPushCache<>();
	/**
	 * Both acceptance predicates of the channel compare the peer's version string with this one,
	 * so a peer announcing any other string is refused.
	 */
	private static final String PROTOCOL = "19";
	/** Upper bound on the number of match end detail arguments. */
	private static final int MAX_DETAIL_ARGS = 4;
	/**
	 * Keyed by the cardbattle:main resource location. The supplier announces PROTOCOL, and the
	 * client-side and server-side checks accept only an equal string.
	 */
	private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
			new ResourceLocation("cardbattle", "main"),
			() -> PROTOCOL,
			PROTOCOL::equals,
			PROTOCOL::equals
	);
	/**
	 * Set by register and read before every send. While it is false, sendCraftingInput,
	 * showMatchEnd and sendBearing send nothing, and pushView throws.
	 */
	private static boolean registered;

	/**
	 * Client-side consumers of the packets arriving at this handler. Defaulted to a
	 * no-op, so this class references only this interface (and the packet records)
	 * and never the client classes themselves.
	 */
	public interface ClientViewHandlers {
		/**
		 * Called from the queued work of the battle view handler, so it runs on the main thread
		 * rather than on the network thread.
		 */
		void showBattleView(BattleViewPacket packet);
		void showBearing(BearingPacket packet);
		void showMatchEnd(MatchEndPacket packet);
	}
	/**
	 * Default consumer whose methods ignore their packet, so packets that arrive before
	 * setClientViewHandlers is called are dropped without error.
	 */
	private static final ClientViewHandlers NO_CLIENT_HANDLERS = new ClientViewHandlers() {
		@Override public void showBattleView(BattleViewPacket packet) {}
		@Override public void showBearing(BearingPacket packet) {}
		@Override public void showMatchEnd(MatchEndPacket packet) {}
	};
	/**
	 * Read when each queued handler task runs, not when the packet arrives. A packet queued just
	 * before handlers are installed can therefore reach the new handlers.
	 */
	private static ClientViewHandlers clientViewHandlers = NO_CLIENT_HANDLERS;

	/**
	 * Installs the client-side consumers of the arriving battle packets. Installing them
	 * outside the physical client is still accepted but logs a warning.
	 */
	public static void setClientViewHandlers(ClientViewHandlers handlers) {
		// The check only warns; the handlers are installed below on every distribution.
		if (FMLEnvironment.dist != Dist.CLIENT) {
			Logger.getLogger("cardbattle/network").warning(
					"Client view handlers were installed on a '" + FMLEnvironment.dist + "' distribution. "
									+ "They are client-only code: on a dedicated server this would run client "
									+ "classes server-side. Only call this from a dist-guarded client path.");
		}
		// A null argument throws NullPointerException with the message "handlers" before the
		// assignment, so the previous handlers stay in place.
		clientViewHandlers = Objects.requireNonNull(handlers, "handlers");
	}

	private BattleNetwork() {
	}

	/**
	 * The flag check and the registrations run under one lock, so concurrent calls register the
	 * four messages once and later calls return at once. Each message keeps a fixed discriminator:
	 * battle view 0, match end 1, bearing 2, crafting input 3. Both sides must register the same
	 * id for the same class.
	 */
	public static synchronized void register() {
		if (registered) {
			return;
		}
		CHANNEL.registerMessage(
				0,
				BattleViewPacket.class,
				BattleViewPacket::encode,
				BattleViewPacket::decode,
				(packet, contextSupplier) -> {
					NetworkEvent.Context context = contextSupplier.get();
					// enqueueWork defers the consumer call to the main game thread. The packet is
					// marked handled right away, before that work runs.
					context.enqueueWork(() -> clientViewHandlers.showBattleView(packet));
					context.setPacketHandled(true);
				},
				Optional.of(NetworkDirection.PLAY_TO_CLIENT)
		);
		// Same pattern as the battle view: the packet is decoded on the network thread, and the
		// consumer call is queued for the main thread.
		CHANNEL.registerMessage(
				2,
				BearingPacket.class,
				BearingPacket::encode,
				BearingPacket::decode,
				(packet, contextSupplier) -> {
					NetworkEvent.Context context = contextSupplier.get();
					context.enqueueWork(() -> clientViewHandlers.showBearing(packet));
					context.setPacketHandled(true);
				},
				Optional.of(NetworkDirection.PLAY_TO_CLIENT)
		);
		// Registered with id 1 although it follows id 2 in this method; only the pairing of id and
		// class matters on the wire.
		CHANNEL.registerMessage(
				1,
				MatchEndPacket.class,
				MatchEndPacket::encode,
				MatchEndPacket::decode,
				(packet, contextSupplier) -> {
					NetworkEvent.Context context = contextSupplier.get();
					context.enqueueWork(() -> clientViewHandlers.showMatchEnd(packet));
					context.setPacketHandled(true);
				},
				Optional.of(NetworkDirection.PLAY_TO_CLIENT)
		);
		// The only client-to-server message; its direction option limits it to play packets
		// travelling to the server.
		CHANNEL.registerMessage(
				3,
				CraftingPackets.Input.class,
				CraftingPackets.Input::encode,
				CraftingPackets.Input::decode,
				(packet, contextSupplier) -> {
					NetworkEvent.Context context = contextSupplier.get();
					// getSender is read inside the queued work, and handleCraftingInput returns
					// early when it is null, so an input without a sending player changes nothing.
					context.enqueueWork(() -> handleCraftingInput(context.getSender(), packet));
					context.setPacketHandled(true);
				},
				Optional.of(NetworkDirection.PLAY_TO_SERVER)
		);
		// Set only after all four registrations returned; if one throws, the flag stays false.
		registered = true;
	}

	/** Sends a crafting input to the server once the channel is registered. */
	public static void sendCraftingInput(CraftingPackets.Input input) {
		// Before register runs, the input is dropped without any signal to the caller.
		if (registered) {
			CHANNEL.sendToServer(input);
		}
	}

	/**
	 * Runs on the server main thread through the queued work. It applies one crafting input to the
	 * sender's current match and reports any refusal back to the sender. It then refreshes views:
	 * the sender's according to the input kind and button, and the opponent's only when the match
	 * allows a background push.
	 */
	private static void handleCraftingInput(ServerPlayer player, CraftingPackets.Input input) {
		if (player == null) {
			return;
		}
		// The match is found by the sender's own id from the connection; the packet's match id is
		// only compared against it below.
		MatchState match = MatchServices.matches()
				.matchFor(player.m_20148_())
				.orElse(null);
		// Input for no match, or for a match other than the sender's current one, is ignored.
		if (match == null || !match.matchId().equals(input.matchId())) {
			return;
		}
		// Only IllegalArgumentException and IllegalStateException are caught. Any other exception
		// from applyCraftingInput escapes and skips the refreshes below.
		try {
			// The sender's id comes from the connection and the remaining arguments come straight
			// from the packet; m_284548_ of the player goes last, as it does for the craft preview
			// in pushView.
			match.applyCraftingInput(player.m_20148_(), input.sequence(), input.kind(),
					input.slot(), input.button(), input.mask(), input.handInstance(),
					player.m_284548_());
		} catch (IllegalArgumentException | IllegalStateException refused) {
			// A refusal is reported to the sender; the views are still pushed below.
			if (refused instanceof MatchRefusal reason) {
				// A MatchRefusal with an empty argument sends a message built from its key alone;
				// any other argument is combined with the key.
				player.m_213846_(reason.argument().isEmpty()
						? Component.m_237115_(reason.key())
						: Component.m_237110_(reason.key(), reason.argument()));
			} else {
				// Any other refusal sends its exception message as text. String.valueOf turns a
				// null message into the text "null" instead of failing.
				player.m_213846_(
						Component.m_237113_(String.valueOf(refused.getMessage())));
			}
		}
		// Every input except CLOSE refreshes the sender's view unconditionally.
		if (input.kind() != CraftingPointer.Kind.CLOSE) {
			openOrRefresh(player, match);
		} else if (input.button() == 0) {
			// A close with button 0 refreshes the sender only if they still receive pushes.
			refreshIfViewing(player, match);
		}
		// The opponent is looked up among the server's players by the id held in the match. When
		// that lookup yields null, refreshIfViewing returns without sending.
		ServerPlayer opponent = player.m_20194_().m_6846_()
				.m_11259_(match.opponentState(player.m_20148_()).playerId());
		// The opponent is considered after every input, including CLOSE and refused inputs, so a
		// change by the sender can reach a viewing opponent.
		refreshIfViewing(opponent, match);
	}

	/**
	 * Sends the end-of-match packet to one player. A null player or an unregistered channel sends
	 * nothing, without error.
	 */
	public static void showMatchEnd(ServerPlayer player, MatchEndPacket packet) {
		if (player != null && registered) {
			CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
		}
	}

	/** Battle-view push payload. */
	public record BattleViewPacket(
			String playerName,
			double health,
			double hunger,
			double temporaryHealth,
			double opponentHealth,
			double opponentHunger,
			double opponentTemporaryHealth,
			int turnNumber,
			boolean activeTurn,
			boolean opponentVisible,
			int opponentOffsetX,
			int opponentOffsetZ,
			String opponentName,
			String opponentUuid,
			boolean opponentIsVillager,
			/** Number of slots the opponent's hand occupies. */
			int opponentHandSize,
			/** Total number of cards the opponent holds across stacks. */
			int opponentHandCards,
			int handLimit,
			HandCardView weaponCard,
			List<HandCardView> hand,
			List<String> craftingGrid,
			/** Aligned with {@code craftingGrid}: units held per crafting cell. */
			List<Integer> craftingGridCounts,
			String craftPreviewItemId,
			int craftPreviewCount,
			List<EquipmentView> ownEquipment,
			List<EquipmentView> opponentEquipment,
			List<ChunkView> chunks,
			int terrainChunksRead,
			int terrainChunksTotal,
			/** The viewer's furnace stacks. */
			String furnaceInputItemId,
			int furnaceInputCount,
			String furnaceFuelItemId,
			int furnaceFuelCount,
			/** The viewer's own map position. */
			int ownX,
			int ownZ,
			/** The viewer's action feed. */
			List<ActionView> actions,
			/** The viewer's furnace phase. */
			String furnacePhase,
			/** The viewer's furnace product and its count. */
			String furnaceProductItemId,
			int furnaceProductCount,
			/** Totem flash counter of the viewer. */
			int ownTotemFlashes,
			/** Totem flash counter of the opponent. */
			int opponentTotemFlashes,
			/** The viewer's furnace counter. */
			int furnaceCount,
			/** Identity of the running match. */
			String matchId,
			/** The item and count on the viewer's crafting pointer; empty item exactly when the count is zero. */
			String craftingCursorItem,
			int craftingCursorCount,
			long craftingSequence,
			/** Whether the viewer's last crafting input was accepted. */
			boolean craftingAccepted) {
		/**
		 * Longest furnace phase string allowed in the constructor and on the wire; pushView fills
		 * it from an enum constant's name.
		 */
		public static final int PHASE_LIMIT = 16;
		/**
		 * The crafting grid and its counts always hold exactly nine entries each, one per cell.
		 */
		public static final int CRAFT_GRID_SIZE = 9;
		/**
		 * Shared ceiling for counts: the cursor count, the furnace stack counts, the opponent's
		 * card total and, in decode, the furnace counter.
		 */
		public static final int COUNT_LIMIT = 4096;
		/** Upper bound on the number of action feed entries in one view. */
		public static final int ACTION_COUNT_LIMIT = 32;
		/** Upper bound on each totem flash counter. */
		public static final int TOTEM_FLASH_LIMIT = 1_000_000;

		/**
		 * Every constructor ends here, including the call in decode, so each rule below holds on
		 * both the sending and the receiving side. The lists are replaced by unmodifiable copies
		 * before they are checked. List.copyOf throws NullPointerException on a null list or a
		 * null element, so null grid cells must arrive as empty strings, which is how pushView
		 * maps them.
		 */
		public BattleViewPacket {
			actions = List.copyOf(actions);
			// Cursor rules: the item id is empty exactly when the count is zero, the count stays
			// within 0..COUNT_LIMIT, and the sequence stays within 0..Long.MAX_VALUE - 1. For
			// example ("", 0) passes, while an item with count 0, or an empty item with count 3,
			// is rejected.
			if (matchId.length() > 36
					|| craftingCursorItem.length() > 128 || craftingSequence < 0
					|| craftingSequence == Long.MAX_VALUE
					|| craftingCursorCount < 0 || craftingCursorCount > COUNT_LIMIT
					|| (craftingCursorCount == 0) != craftingCursorItem.isEmpty()) {
				throw new IllegalArgumentException("Invalid crafting cursor payload");
			}
			hand = List.copyOf(hand);
			craftingGrid = List.copyOf(craftingGrid);
			craftingGridCounts = List.copyOf(craftingGridCounts);
			ownEquipment = List.copyOf(ownEquipment);
			opponentEquipment = List.copyOf(opponentEquipment);
			chunks = List.copyOf(chunks);
			// At most 64 hand slots, the same ceiling decode enforces before reading any card.
			if (hand.size() > 64) {
				throw new IllegalArgumentException("Invalid hand payload size");
			}
			// Each side carries at most six equipment slots.
			if (ownEquipment.size() > 6 || opponentEquipment.size() > 6) {
				throw new IllegalArgumentException("Invalid equipment payload size");
			}
			// The map is always the full 9x9 window around the viewer.
			if (chunks.size() != 9 * 9) {
				throw new IllegalArgumentException("Battle map must contain 81 cells");
			}
			// Both counters must lie in 0..1,000,000; decode checks the same range as it reads
			// each one.
			if (ownTotemFlashes < 0 || opponentTotemFlashes < 0
					|| ownTotemFlashes > TOTEM_FLASH_LIMIT
					|| opponentTotemFlashes > TOTEM_FLASH_LIMIT) {
				throw new IllegalArgumentException("Invalid totem flash payload");
			}
			// Both lists are compared with CRAFT_GRID_SIZE, so the grid and its counts stay
			// aligned cell by cell.
			if (craftingGrid.size() != CRAFT_GRID_SIZE
					|| craftingGridCounts.size() != CRAFT_GRID_SIZE) {
				throw new IllegalArgumentException("Invalid crafting grid payload size");
			}
			// The length limits match the ones encode writes with: 64 for the opponent name, and
			// 36 for the opponent id, which is the length of the UUID string pushView sends.
			if (opponentName.length() > 64) {
				throw new IllegalArgumentException("Invalid opponent name");
			}
			if (opponentUuid.length() > 36) {
				throw new IllegalArgumentException("Invalid opponent id");
			}
			// The opponent's slot count shares the 64 ceiling of the viewer's own hand, while the
			// card total across stacks may reach COUNT_LIMIT.
			if (opponentHandSize < 0 || opponentHandSize > 64) {
				throw new IllegalArgumentException("Invalid opponent hand slot count");
			}
			if (opponentHandCards < 0 || opponentHandCards > COUNT_LIMIT) {
				throw new IllegalArgumentException("Invalid opponent card count");
			}
			// The hand limit must be at least 1, so zero is rejected along with any value above
			// 64.
			if (handLimit < 1 || handLimit > 64) {
				throw new IllegalArgumentException("Invalid hand limit");
			}
			if (furnacePhase.length() > PHASE_LIMIT) {
				throw new IllegalArgumentException("Invalid furnace phase");
			}
			// List.of rejects null elements, so a null furnace item id fails here with
			// NullPointerException rather than with this message.
			for (String itemId : List.of(furnaceInputItemId, furnaceFuelItemId, furnaceProductItemId)) {
				if (itemId.length() > 64) {
					throw new IllegalArgumentException("Invalid furnace item id");
				}
			}
			// List.of boxes the three counts, and each must lie in 0..COUNT_LIMIT.
			for (int count : List.of(furnaceInputCount, furnaceFuelCount, furnaceProductCount)) {
				if (count < 0 || count > COUNT_LIMIT) {
					throw new IllegalArgumentException("Invalid furnace item count");
				}
			}
			// Thirty-two entries at most; decode rejects a larger count before reading any entry.
			if (actions.size() > ACTION_COUNT_LIMIT) {
				throw new IllegalArgumentException("Invalid action feed payload size");
			}
		}

		/** Defaults: no totem flashes, no furnace count, no match identity, no cursor, and an accepted last input. */
		public BattleViewPacket(String playerName, double health, double hunger, double temporaryHealth,
								double opponentHealth, double opponentHunger, double opponentTemporaryHealth,
								int turnNumber, boolean activeTurn, boolean opponentVisible,
								int opponentOffsetX, int opponentOffsetZ, String opponentName,
								String opponentUuid, boolean opponentIsVillager, int opponentHandSize,
								int opponentHandCards, int handLimit, HandCardView weaponCard,
								List<HandCardView> hand, List<String> craftingGrid, List<Integer> craftingGridCounts,
								String craftPreviewItemId, int craftPreviewCount, List<EquipmentView> ownEquipment,
								List<EquipmentView> opponentEquipment, List<ChunkView> chunks,
								int terrainChunksRead, int terrainChunksTotal, String furnaceInputItemId,
								int furnaceInputCount, String furnaceFuelItemId, int furnaceFuelCount,
								int ownX, int ownZ, List<ActionView> actions, String furnacePhase,
								String furnaceProductItemId, int furnaceProductCount) {
			// The default cursor pairs an empty item with count zero and sequence 0, which passes
			// every cursor check of the canonical constructor.
			this(playerName, health, hunger, temporaryHealth, opponentHealth, opponentHunger,
					opponentTemporaryHealth, turnNumber, activeTurn, opponentVisible, opponentOffsetX,
					opponentOffsetZ, opponentName, opponentUuid, opponentIsVillager, opponentHandSize,
					opponentHandCards, handLimit, weaponCard, hand, craftingGrid, craftingGridCounts,
					craftPreviewItemId, craftPreviewCount, ownEquipment, opponentEquipment, chunks,
					terrainChunksRead, terrainChunksTotal, furnaceInputItemId, furnaceInputCount,
					furnaceFuelItemId, furnaceFuelCount, ownX, ownZ, actions, furnacePhase,
					furnaceProductItemId, furnaceProductCount, 0, 0,
					0, "", "", 0, 0L, true);
		}

		/** Defaults: no furnace count, no match identity, no cursor, and an accepted last input. */
		public BattleViewPacket(String playerName, double health, double hunger, double temporaryHealth,
								double opponentHealth, double opponentHunger, double opponentTemporaryHealth,
								int turnNumber, boolean activeTurn, boolean opponentVisible,
								int opponentOffsetX, int opponentOffsetZ, String opponentName,
								String opponentUuid, boolean opponentIsVillager, int opponentHandSize,
								int opponentHandCards, int handLimit, HandCardView weaponCard,
								List<HandCardView> hand, List<String> craftingGrid, List<Integer> craftingGridCounts,
								String craftPreviewItemId, int craftPreviewCount, List<EquipmentView> ownEquipment,
								List<EquipmentView> opponentEquipment, List<ChunkView> chunks,
								int terrainChunksRead, int terrainChunksTotal, String furnaceInputItemId,
								int furnaceInputCount, String furnaceFuelItemId, int furnaceFuelCount,
								int ownX, int ownZ, List<ActionView> actions, String furnacePhase,
								String furnaceProductItemId, int furnaceProductCount,
								int ownTotemFlashes, int opponentTotemFlashes) {
			this(playerName, health, hunger, temporaryHealth, opponentHealth, opponentHunger,
					opponentTemporaryHealth, turnNumber, activeTurn, opponentVisible, opponentOffsetX,
					opponentOffsetZ, opponentName, opponentUuid, opponentIsVillager, opponentHandSize,
					opponentHandCards, handLimit, weaponCard, hand, craftingGrid, craftingGridCounts,
					craftPreviewItemId, craftPreviewCount, ownEquipment, opponentEquipment, chunks,
					terrainChunksRead, terrainChunksTotal, furnaceInputItemId, furnaceInputCount,
					furnaceFuelItemId, furnaceFuelCount, ownX, ownZ, actions, furnacePhase,
					furnaceProductItemId, furnaceProductCount, ownTotemFlashes, opponentTotemFlashes,
					0, "", "", 0, 0L, true);
		}

		/** Defaults: no match identity, no cursor, and an accepted last input. */
		public BattleViewPacket(String playerName, double health, double hunger, double temporaryHealth,
								double opponentHealth, double opponentHunger, double opponentTemporaryHealth,
								int turnNumber, boolean activeTurn, boolean opponentVisible,
								int opponentOffsetX, int opponentOffsetZ, String opponentName,
								String opponentUuid, boolean opponentIsVillager, int opponentHandSize,
								int opponentHandCards, int handLimit, HandCardView weaponCard,
								List<HandCardView> hand, List<String> craftingGrid, List<Integer> craftingGridCounts,
								String craftPreviewItemId, int craftPreviewCount, List<EquipmentView> ownEquipment,
								List<EquipmentView> opponentEquipment, List<ChunkView> chunks,
								int terrainChunksRead, int terrainChunksTotal, String furnaceInputItemId,
								int furnaceInputCount, String furnaceFuelItemId, int furnaceFuelCount,
								int ownX, int ownZ, List<ActionView> actions, String furnacePhase,
								String furnaceProductItemId, int furnaceProductCount,
								int ownTotemFlashes, int opponentTotemFlashes, int furnaceCount) {
			this(playerName, health, hunger, temporaryHealth, opponentHealth, opponentHunger,
					opponentTemporaryHealth, turnNumber, activeTurn, opponentVisible, opponentOffsetX,
					opponentOffsetZ, opponentName, opponentUuid, opponentIsVillager, opponentHandSize,
					opponentHandCards, handLimit, weaponCard, hand, craftingGrid, craftingGridCounts,
					craftPreviewItemId, craftPreviewCount, ownEquipment, opponentEquipment, chunks,
					terrainChunksRead, terrainChunksTotal, furnaceInputItemId, furnaceInputCount,
					furnaceFuelItemId, furnaceFuelCount, ownX, ownZ, actions, furnacePhase,
					furnaceProductItemId, furnaceProductCount, ownTotemFlashes, opponentTotemFlashes,
					furnaceCount, "", "", 0, 0L, true);
		}

		/**
		 * Writes every field in component order, except that each list is preceded by its size and
		 * the weapon card by a presence flag. decode reads in this same order, so any change here
		 * needs the matching change there.
		 */
		static void encode(BattleViewPacket packet, FriendlyByteBuf buffer) {
			buffer.m_130072_(packet.playerName, 64);
			buffer.writeDouble(packet.health);
			buffer.writeDouble(packet.hunger);
			buffer.writeDouble(packet.temporaryHealth);
			buffer.writeDouble(packet.opponentHealth);
			buffer.writeDouble(packet.opponentHunger);
			buffer.writeDouble(packet.opponentTemporaryHealth);
			buffer.m_130130_(packet.turnNumber);
			buffer.writeBoolean(packet.activeTurn);
			buffer.writeBoolean(packet.opponentVisible);
			// writeByte keeps only the low eight bits and decode reads them back as a signed byte,
			// so only offsets in -128..127 round-trip; the signs bearingOf sends for a hidden
			// opponent always fit.
			buffer.writeByte(packet.opponentOffsetX);
			buffer.writeByte(packet.opponentOffsetZ);
			buffer.m_130072_(packet.opponentName, 64);
			buffer.m_130072_(packet.opponentUuid, 36);
			buffer.writeBoolean(packet.opponentIsVillager);
			buffer.m_130130_(packet.opponentHandSize);
			buffer.m_130130_(packet.opponentHandCards);
			buffer.m_130130_(packet.handLimit);
			// A boolean flag comes first and the card follows only when present. decode reads the
			// flag to decide whether a card follows, and yields null when it does not.
			buffer.writeBoolean(packet.weaponCard != null);
			if (packet.weaponCard != null) {
				HandCardView.encode(packet.weaponCard, buffer);
			}
			// Each list is preceded by its size, which decode reads and checks before reading any
			// element.
			buffer.m_130130_(packet.hand.size());
			packet.hand.forEach(card -> HandCardView.encode(card, buffer));
			buffer.m_130130_(packet.craftingGrid.size());
			packet.craftingGrid.forEach(id -> buffer.m_130072_(id == null ? "" : id, 128));
			buffer.m_130130_(packet.craftingGridCounts.size());
			packet.craftingGridCounts.forEach(buffer::m_130130_);
			buffer.m_130072_(packet.craftPreviewItemId, 128);
			buffer.m_130130_(packet.craftPreviewCount);
			buffer.m_130130_(packet.ownEquipment.size());
			packet.ownEquipment.forEach(item -> EquipmentView.encode(item, buffer));
			buffer.m_130130_(packet.opponentEquipment.size());
			packet.opponentEquipment.forEach(item -> EquipmentView.encode(item, buffer));
			buffer.m_130130_(packet.chunks.size());
			packet.chunks.forEach(cell -> ChunkView.encode(cell, buffer));
			buffer.m_130130_(packet.terrainChunksRead);
			buffer.m_130130_(packet.terrainChunksTotal);
			buffer.m_130072_(packet.furnaceInputItemId, 64);
			buffer.m_130130_(packet.furnaceInputCount);
			buffer.m_130072_(packet.furnaceFuelItemId, 64);
			buffer.m_130130_(packet.furnaceFuelCount);
			buffer.m_130130_(packet.ownX);
			buffer.m_130130_(packet.ownZ);
			buffer.m_130130_(packet.actions.size());
			// Action entries have no encode method of their own and are written inline, field by
			// field; decode builds them inline in the same order.
			for (ActionView action : packet.actions) {
				buffer.writeBoolean(action.mine());
				buffer.m_130072_(action.kind(), 16);
				buffer.m_130072_(action.itemId(), 64);
				buffer.m_130130_(action.count());
				buffer.m_130130_(action.value());
				buffer.m_130072_(action.reasonKey(), ActionView.REASON_KEY_LIMIT);
			}
			buffer.m_130072_(packet.furnacePhase, PHASE_LIMIT);
			buffer.m_130072_(packet.furnaceProductItemId, 64);
			buffer.m_130130_(packet.furnaceProductCount);
			buffer.m_130130_(packet.ownTotemFlashes);
			buffer.m_130130_(packet.opponentTotemFlashes);
			buffer.m_130130_(packet.furnaceCount);
			// The trailing fields follow the furnace counter in this order: match id, cursor item,
			// cursor count, sequence and accepted flag. The sequence is written with m_130103_ and
			// read back with m_130258_.
			buffer.m_130072_(packet.matchId, 36);
			buffer.m_130072_(packet.craftingCursorItem, 128);
			buffer.m_130130_(packet.craftingCursorCount);
			buffer.m_130103_(packet.craftingSequence);
			buffer.writeBoolean(packet.craftingAccepted);
		}

		/**
		 * Reads fields in the order encode writes them. Every list length is checked before its
		 * list is allocated, so a corrupt count fails at once instead of sizing a large list. The
		 * final constructor call then applies all of the record's checks to the fields that decode
		 * does not check itself.
		 */
		static BattleViewPacket decode(FriendlyByteBuf buffer) {
			String playerName = buffer.m_130136_(64);
			double health = buffer.readDouble();
			double hunger = buffer.readDouble();
			double temporaryHealth = buffer.readDouble();
			double opponentHealth = buffer.readDouble();
			double opponentHunger = buffer.readDouble();
			double opponentTemporaryHealth = buffer.readDouble();
			int turnNumber = buffer.m_130242_();
			boolean activeTurn = buffer.readBoolean();
			boolean opponentVisible = buffer.readBoolean();
			int opponentOffsetX = buffer.readByte();
			int opponentOffsetZ = buffer.readByte();
			String opponentName = buffer.m_130136_(64);
			String opponentUuid = buffer.m_130136_(36);
			boolean opponentIsVillager = buffer.readBoolean();
			int opponentHandSize = buffer.m_130242_();
			int opponentHandCards = buffer.m_130242_();
			int handLimit = buffer.m_130242_();
			// A false flag leaves the weapon card null, which no constructor check rejects.
			HandCardView weaponCard = buffer.readBoolean() ? HandCardView.decode(buffer) : null;
			int handSize = buffer.m_130242_();
			if (handSize < 0 || handSize > 64) {
				throw new IllegalArgumentException("Invalid hand payload size");
			}
			List<HandCardView> hand = new ArrayList<>(handSize);
			for (int i = 0; i < handSize; i++) {
				hand.add(HandCardView.decode(buffer));
			}
			int gridSize = buffer.m_130242_();
			// Any count other than nine is refused before a single cell is read.
			if (gridSize != CRAFT_GRID_SIZE) {
				throw new IllegalArgumentException("Invalid crafting grid payload");
			}
			List<String> craftingGrid = new ArrayList<>(CRAFT_GRID_SIZE);
			for (int i = 0; i < CRAFT_GRID_SIZE; i++) {
				craftingGrid.add(buffer.m_130136_(128));
			}
			int gridCountsSize = buffer.m_130242_();
			if (gridCountsSize != CRAFT_GRID_SIZE) {
				throw new IllegalArgumentException("Invalid crafting grid counts payload size");
			}
			List<Integer> craftingGridCounts = new ArrayList<>(gridCountsSize);
			for (int i = 0; i < gridCountsSize; i++) {
				craftingGridCounts.add(buffer.m_130242_());
			}
			String craftPreviewItemId = buffer.m_130136_(128);
			int craftPreviewCount = buffer.m_130242_();
			int ownEquipmentCount = buffer.m_130242_();
			if (ownEquipmentCount < 0 || ownEquipmentCount > 6) {
				throw new IllegalArgumentException("Invalid equipment payload size");
			}
			List<EquipmentView> ownEquipment = new ArrayList<>(ownEquipmentCount);
			for (int i = 0; i < ownEquipmentCount; i++) {
				ownEquipment.add(EquipmentView.decode(buffer));
			}
			int opponentEquipmentCount = buffer.m_130242_();
			if (opponentEquipmentCount < 0 || opponentEquipmentCount > 6) {
				throw new IllegalArgumentException("Invalid equipment payload size");
			}
			List<EquipmentView> opponentEquipment = new ArrayList<>(opponentEquipmentCount);
			for (int i = 0; i < opponentEquipmentCount; i++) {
				opponentEquipment.add(EquipmentView.decode(buffer));
			}
			int chunkCount = buffer.m_130242_();
			// Exactly 81 cells, matching the constructor and the 9x9 window built by pushView.
			if (chunkCount != 9 * 9) {
				throw new IllegalArgumentException("Invalid battle map payload size");
			}
			List<ChunkView> chunks = new ArrayList<>(chunkCount);
			for (int i = 0; i < chunkCount; i++) {
				chunks.add(ChunkView.decode(buffer));
			}
			int terrainChunksRead = buffer.m_130242_();
			int terrainChunksTotal = buffer.m_130242_();
			String furnaceInputItemId = buffer.m_130136_(64);
			int furnaceInputCount = buffer.m_130242_();
			String furnaceFuelItemId = buffer.m_130136_(64);
			int furnaceFuelCount = buffer.m_130242_();
			int ownX = buffer.m_130242_();
			int ownZ = buffer.m_130242_();
			int actionCount = buffer.m_130242_();
			if (actionCount < 0 || actionCount > ACTION_COUNT_LIMIT) {
				throw new IllegalArgumentException("Invalid action feed payload size");
			}
			List<ActionView> actions = new ArrayList<>(actionCount);
			for (int i = 0; i < actionCount; i++) {
				actions.add(new ActionView(buffer.readBoolean(), buffer.m_130136_(16),
						buffer.m_130136_(64), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130136_(ActionView.REASON_KEY_LIMIT)));
			}
			String furnacePhase = buffer.m_130136_(PHASE_LIMIT);
			String furnaceProductItemId = buffer.m_130136_(64);
			int furnaceProductCount = buffer.m_130242_();
			int ownTotemFlashes = buffer.m_130242_();
			// Checked here as well as in the constructor, so a bad counter fails before the
			// remaining fields are read.
			if (ownTotemFlashes < 0 || ownTotemFlashes > TOTEM_FLASH_LIMIT) {
				throw new IllegalArgumentException("Invalid own totem flash count");
			}
			int opponentTotemFlashes = buffer.m_130242_();
			if (opponentTotemFlashes < 0 || opponentTotemFlashes > TOTEM_FLASH_LIMIT) {
				throw new IllegalArgumentException("Invalid opponent totem flash count");
			}
			// Bounded here to 0..COUNT_LIMIT on the receiving side.
			int furnaceCount = buffer.m_130242_();
			if (furnaceCount < 0 || furnaceCount > COUNT_LIMIT) {
				throw new IllegalArgumentException("Invalid furnace count");
			}
			String matchId = buffer.m_130136_(36);
			String craftingCursorItem = buffer.m_130136_(128);
			int craftingCursorCount = buffer.m_130242_();
			long craftingSequence = buffer.m_130258_();
			boolean craftingAccepted = buffer.readBoolean();
			// The canonical constructor validates the cursor, the hand limit, the furnace strings
			// and counts, and copies each list.
			return new BattleViewPacket(playerName, health, hunger, temporaryHealth, opponentHealth, opponentHunger,
					opponentTemporaryHealth, turnNumber, activeTurn, opponentVisible, opponentOffsetX, opponentOffsetZ,
					opponentName, opponentUuid, opponentIsVillager, opponentHandSize, opponentHandCards, handLimit,
					weaponCard, hand, craftingGrid, craftingGridCounts, craftPreviewItemId, craftPreviewCount,
					ownEquipment, opponentEquipment, chunks, terrainChunksRead, terrainChunksTotal,
					furnaceInputItemId, furnaceInputCount, furnaceFuelItemId, furnaceFuelCount, ownX, ownZ,
					actions, furnacePhase, furnaceProductItemId, furnaceProductCount, ownTotemFlashes,
					opponentTotemFlashes, furnaceCount, matchId, craftingCursorItem, craftingCursorCount,
					craftingSequence, craftingAccepted);
		}
	}

	/** Equipment slot view. */
	public record EquipmentView(String slot, String itemId, int durability, boolean broken, int maxDurability) {
		/**
		 * Durability must lie in 0..maxDurability, and maxDurability in 0..4096. For example,
		 * durability 5 with maximum 4 and durability 1 with maximum 0 are both rejected, while 0
		 * with 0 passes.
		 */
		public EquipmentView {
			if (durability < 0 || maxDurability < 0 || durability > maxDurability || maxDurability > 4096) {
				throw new IllegalArgumentException("Invalid equipment durability");
			}
		}

		/**
		 * Slot names use a limit of 16 and item ids a limit of 128; decode reads with the same
		 * limits in the same order.
		 */
		private static void encode(EquipmentView item, FriendlyByteBuf buffer) {
			buffer.m_130072_(item.slot, 16);
			buffer.m_130072_(item.itemId, 128);
			buffer.m_130130_(item.durability);
			buffer.writeBoolean(item.broken);
			buffer.m_130130_(item.maxDurability);
		}

		/**
		 * Java evaluates arguments left to right, so these reads follow encode's order.
		 */
		private static EquipmentView decode(FriendlyByteBuf buffer) {
			return new EquipmentView(buffer.m_130136_(16), buffer.m_130136_(128), buffer.m_130242_(),
					buffer.readBoolean(), buffer.m_130242_());
		}
	}

	/** Hand slot view. */
	public record HandCardView(String cardId, String nameKey, String iconItemId, String kind,
			int count, boolean material, String instanceId, int durability, int maxDurability,
			int costTenths, int statValueHundredths, boolean shieldAsleep) {
		/** Wire ceilings for the cost in tenths and the stat value in hundredths. */
		public static final int TENTHS_LIMIT = 4096;
		/**
		 * Exactly ten times TENTHS_LIMIT.
		 */
		public static final int HUNDREDTHS_LIMIT = 40960;
		/**
		 * Sentinel cost for a card that cannot be played; it is the lowest cost the constructor
		 * accepts.
		 */
		public static final int COST_NOT_PLAYABLE = -1;
		/**
		 * Sentinel for a card without a stat value; it is the lowest stat value the constructor
		 * accepts.
		 */
		public static final int NO_STAT_VALUE = -1;
		/** Wire ceiling for card durability. */
		public static final int DURABILITY_LIMIT = 4096;

		/**
		 * Shorthand that sets shieldAsleep to false.
		 */
		public HandCardView(String cardId, String nameKey, String iconItemId, String kind, int count,
				boolean material, String instanceId, int durability, int maxDurability,
				int costTenths, int statValueHundredths) {
			this(cardId, nameKey, iconItemId, kind, count, material, instanceId, durability, maxDurability, costTenths,
					statValueHundredths, false);
		}

		/**
		 * For example, cost -1 and stat -1 pass as the sentinels, while cost -2 or stat 40961 are
		 * rejected. Durability follows the same 0..max rule as equipment, with a maximum of at
		 * most DURABILITY_LIMIT.
		 */
		public HandCardView {
			if (durability < 0 || maxDurability < 0 || durability > maxDurability
					|| maxDurability > DURABILITY_LIMIT) {
				throw new IllegalArgumentException("Invalid card durability");
			}
			if (costTenths < COST_NOT_PLAYABLE || costTenths > TENTHS_LIMIT) {
				throw new IllegalArgumentException("Invalid card cost");
			}
			if (statValueHundredths < NO_STAT_VALUE || statValueHundredths > HUNDREDTHS_LIMIT) {
				throw new IllegalArgumentException("Invalid card stat value");
			}
		}

		/**
		 * Card, name and icon ids use a limit of 128, the kind 16 and the instance id 64; decode
		 * uses the same limits.
		 */
		private static void encode(HandCardView card, FriendlyByteBuf buffer) {
			buffer.m_130072_(card.cardId, 128);
			buffer.m_130072_(card.nameKey, 128);
			buffer.m_130072_(card.iconItemId, 128);
			buffer.m_130072_(card.kind, 16);
			buffer.m_130130_(card.count);
			buffer.writeBoolean(card.material);
			buffer.m_130072_(card.instanceId, 64);
			buffer.m_130130_(card.durability);
			buffer.m_130130_(card.maxDurability);
			buffer.m_130130_(card.costTenths);
			buffer.m_130130_(card.statValueHundredths);
			buffer.writeBoolean(card.shieldAsleep);
		}

		/**
		 * Reads the twelve components in encode's order, relying on left-to-right argument
		 * evaluation.
		 */
		private static HandCardView decode(FriendlyByteBuf buffer) {
			return new HandCardView(buffer.m_130136_(128), buffer.m_130136_(128), buffer.m_130136_(128),
					buffer.m_130136_(16), buffer.m_130242_(), buffer.readBoolean(), buffer.m_130136_(64),
					buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(),
					buffer.readBoolean());
		}
	}

	/** Client map cell. */
	public record ChunkView(boolean visible, String biomeId, int gatherAttempts, int wallLayers, int lavaLayers,
			boolean treasureDiscovered,
			boolean gatherInfoKnown, boolean structureInfoKnown,
			boolean surfaceKnown, int surfaceHeight, int surfaceKind, int surfaceBaseRgb) {
		/**
		 * Shorthand for a cell without surface data: surfaceKnown is false and height, kind and
		 * colour are zero, which is the only combination the canonical constructor accepts for an
		 * unknown surface. pushView builds every cell with this form.
		 */
		public ChunkView(boolean visible, String biomeId, int gatherAttempts, int wallLayers, int lavaLayers,
						 boolean treasureDiscovered, boolean gatherInfoKnown, boolean structureInfoKnown) {
			this(visible, biomeId, gatherAttempts, wallLayers, lavaLayers, treasureDiscovered, gatherInfoKnown,
					structureInfoKnown, false, 0, 0, 0);
		}

		public ChunkView {
			// The kind must lie between SurfaceSample.KIND_NONE and SurfaceSample.MAX_KIND, both
			// inclusive.
			if (surfaceKind < SurfaceSample.KIND_NONE || surfaceKind > SurfaceSample.MAX_KIND) {
				throw new IllegalArgumentException("Invalid surface tint kind");
			}
			// Only the low 24 bits may be set: 0xFFFFFF passes, while 0x1000000 and any negative
			// value fail.
			if ((surfaceBaseRgb & ~0xFFFFFF) != 0) {
				throw new IllegalArgumentException("Invalid surface base colour");
			}
			// An unknown surface must carry all zeros; a known one may carry any height.
			if (!surfaceKnown && (surfaceHeight != 0 || surfaceKind != 0 || surfaceBaseRgb != 0)) {
				throw new IllegalArgumentException("Unknown surface must carry no data");
			}
		}

		private static void encode(ChunkView cell, FriendlyByteBuf buffer) {
			buffer.writeBoolean(cell.visible);
			buffer.m_130072_(cell.biomeId, 128);
			// Gather attempts and layer counts travel as single signed bytes.
			buffer.writeByte(cell.gatherAttempts);
			buffer.writeByte(cell.wallLayers);
			buffer.writeByte(cell.lavaLayers);
			buffer.writeBoolean(cell.treasureDiscovered);
			buffer.writeBoolean(cell.gatherInfoKnown);
			buffer.writeBoolean(cell.structureInfoKnown);
			buffer.writeBoolean(cell.surfaceKnown);
			buffer.m_130130_(cell.surfaceHeight);
			// The surface kind also travels as a single byte, and on decode it is checked again by
			// the constructor.
			buffer.writeByte(cell.surfaceKind);
			buffer.m_130130_(cell.surfaceBaseRgb);
		}

		/**
		 * readByte sign-extends, so the -1 that pushView uses for unknown gather attempts and for
		 * hidden cells comes back as -1.
		 */
		private static ChunkView decode(FriendlyByteBuf buffer) {
			return new ChunkView(buffer.readBoolean(), buffer.m_130136_(128), buffer.readByte(), buffer.readByte(),
					buffer.readByte(),
					buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(),
					buffer.m_130242_(), buffer.readByte(), buffer.m_130242_());
		}
	}

	/** Feed entry. */
	public record ActionView(boolean mine, String kind, String itemId, int count, int value,
			String reasonKey) {
		/**
		 * Ceiling on the refusal key length; BattleViewPacket's encode and decode use it for the
		 * key string.
		 */
		public static final int REASON_KEY_LIMIT = 64;

		public ActionView {
			// A null key becomes empty, so entries without a refusal can still be encoded.
			if (reasonKey == null) {
				reasonKey = "";
			}
			if (reasonKey.length() > REASON_KEY_LIMIT) {
				throw new IllegalArgumentException("Invalid refusal key");
			}
		}
	}

	/** Offset from the viewer to the opponent in map cells; see {@link #bearingOf}. */
	public record BearingPacket(int offsetX, int offsetZ) {
		/**
		 * Both offsets are written with m_130130_, not as single bytes like the offsets inside the
		 * battle view.
		 */
		static void encode(BearingPacket packet, FriendlyByteBuf buffer) {
			buffer.m_130130_(packet.offsetX);
			buffer.m_130130_(packet.offsetZ);
		}

		static BearingPacket decode(FriendlyByteBuf buffer) {
			return new BearingPacket(buffer.m_130242_(), buffer.m_130242_());
		}
	}

	/**
	 * Announces the end of a match: two translation keys and up to
	 * four arguments.
	 */
	public record MatchEndPacket(String titleKey, String detailKey, List<String> detailArgs) {
		/**
		 * A null key fails with NullPointerException naming that key, and List.copyOf also rejects
		 * a null list or a null argument.
		 */
		public MatchEndPacket {
			Objects.requireNonNull(titleKey, "titleKey");
			Objects.requireNonNull(detailKey, "detailKey");
			detailArgs = List.copyOf(detailArgs);
			// Up to four arguments pass; a fifth is rejected.
			if (detailArgs.size() > MAX_DETAIL_ARGS) {
				throw new IllegalArgumentException("Too many match end arguments");
			}
		}

		/**
		 * Shorthand with no detail arguments.
		 */
		public MatchEndPacket(String titleKey, String detailKey) {
			this(titleKey, detailKey, List.of());
		}

		/**
		 * The title uses a limit of 128, the detail key 160 and each argument 128, matching
		 * decode.
		 */
		static void encode(MatchEndPacket packet, FriendlyByteBuf buffer) {
			buffer.m_130072_(packet.titleKey, 128);
			buffer.m_130072_(packet.detailKey, 160);
			buffer.m_130130_(packet.detailArgs.size());
			packet.detailArgs.forEach(argument -> buffer.m_130072_(argument, 128));
		}

		static MatchEndPacket decode(FriendlyByteBuf buffer) {
			String titleKey = buffer.m_130136_(128);
			String detailKey = buffer.m_130136_(160);
			int count = buffer.m_130242_();
			// The count is checked before the list is allocated, and the constructor repeats the
			// check.
			if (count < 0 || count > MAX_DETAIL_ARGS) {
				throw new IllegalArgumentException("Invalid match end argument count");
			}
			List<String> args = new ArrayList<>(count);
			for (int i = 0; i < count; i++) {
				args.add(buffer.m_130136_(128));
			}
			return new MatchEndPacket(titleKey, detailKey, args);
		}
	}

	/**
	 * The viewer's bearing to the opponent: the exact offset while the opponent is visible,
	 * otherwise only the sign of each axis.
	 */
	public static int[] bearingOf(MatchState match, UUID viewerId) {
		// For example, with the viewer at (4, 7) and the opponent at (10, 3), a visible opponent
		// gives (6, -4) and a hidden one gives (1, -1); the same cell gives (0, 0) either way.
		MapPosition own = match.positionOf(viewerId);
		MapPosition opponent = match.opponentPositionOf(viewerId);
		// The match map decides visibility from the viewer's position towards the opponent's.
		boolean visible = match.map().isVisible(own, opponent);
		return new int[] {
				visible ? opponent.x() - own.x()
						: Integer.signum(opponent.x() - own.x()),
				visible ? opponent.z() - own.z()
						: Integer.signum(opponent.z() - own.z())
		};
	}

	/** Sends the viewer their current bearing to the opponent. */
	public static void sendBearing(ServerPlayer viewer, MatchState match) {
		// Unlike pushView, an unregistered channel just skips the send.
		if (!registered) {
			return;
		}
		int[] bearing = bearingOf(match, viewer.m_20148_());
		CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer),
				new BearingPacket(bearing[0], bearing[1]));
	}

	/** The viewer's action feed as views. */
	private static List<ActionView> actionViews(MatchState match, ServerPlayer viewer) {
		// Entries are converted in the order actionFeed returns them. The list is copied and
		// checked against ACTION_COUNT_LIMIT only when the packet is built.
		List<ActionView> views = new ArrayList<>();
		for (MatchState.ActionEntry entry : match.actionFeed(viewer.m_20148_())) {
			// The entry kind is sent as its enum constant name.
			views.add(new ActionView(entry.mine(), entry.kind().name(), entry.itemId(),
					entry.count(), entry.value(), entry.reasonKey()));
		}
		return views;
	}

	/** Pushes a fresh view only if the match allows a background push to this viewer. */
	public static void refreshIfViewing(ServerPlayer viewer, MatchState match) {
		// A null viewer, such as an opponent lookup that found no player, returns without touching
		// the match.
		if (viewer == null) {
			return;
		}
		// When the match declines a BACKGROUND push to this viewer, nothing is built or sent.
		if (match.shouldPushTo(viewer.m_20148_(),
				MatchState.PushReason.BACKGROUND)) {
			openOrRefresh(viewer, match);
		}
	}

	/** Pushes the viewer's current view unconditionally. */
	public static void openOrRefresh(ServerPlayer viewer, MatchState match) {
		// Passes onlyIfChanged false, so the cache sends even a view identical to the previous
		// one.
		pushView(viewer, match, false);
	}

	/**
	 * Pushes the view only if the match allows a background push to this viewer and the
	 * view differs from the last one sent.
	 */
	public static void refreshIfChanged(ServerPlayer viewer, MatchState match) {
		// Same background check as refreshIfViewing, but the cache may drop a view equal to the
		// last one sent.
		if (viewer != null && match.shouldPushTo(viewer.m_20148_(),
				MatchState.PushReason.BACKGROUND)) {
			pushView(viewer, match, true);
		}
	}

	/**
	 * Builds the viewer's battle view and hands it to the push cache, which sends it
	 * (only when changed if {@code onlyIfChanged} is set).
	 */
	private static void pushView(ServerPlayer viewer, MatchState match, boolean onlyIfChanged) {
		// A null viewer returns before the registration check, so it never throws.
		if (viewer == null) {
			return;
		}
		// Unlike the other send methods, pushing a view before register throws instead of silently
		// doing nothing.
		if (!registered) {
			throw new IllegalStateException("Battle network has not been registered");
		}
		// State, positions and visibility are read once here and reused throughout the packet
		// build.
		MatchPlayerState own = match.playerState(viewer.m_20148_());
		MatchPlayerState opponent = match.opponentState(viewer.m_20148_());
		MapPosition ownPosition = match.positionOf(viewer.m_20148_());
		MapPosition opponentPosition = match.opponentPositionOf(viewer.m_20148_());
		boolean opponentVisible = match.map().isVisible(ownPosition, opponentPosition);
		List<ChunkView> cells = new ArrayList<>(9 * 9);
		// Row-major 9x9 window centred on the viewer: dz is the outer loop and dx the inner one,
		// so the cell at (dx, dz) lands at index (dz + 4) * 9 + (dx + 4). The viewer's own cell is
		// index 40, and dx = 1, dz = -4 is index 5.
		for (int dz = -4; dz <= 4; dz++) {
			for (int dx = -4; dx <= 4; dx++) {
				MapPosition position = new MapPosition(ownPosition.x() + dx, ownPosition.z() + dz);
				// The chunk is requested from the viewer's position, and an empty result means the
				// viewer cannot see that cell.
				ChunkSnapshot visible = match.map().getVisibleChunk(ownPosition, position).orElse(null);
				if (visible == null) {
					// Hidden cells carry an empty biome, -1 for gather attempts and for both layer
					// counts, and every flag false.
					cells.add(new ChunkView(false, "", -1, -1, -1, false, false, false));
				} else {
					// Remaining gather attempts are sent only when gather info is known; otherwise
					// the cell carries -1.
					boolean gatherInfoKnown = visible.gatherInfoKnown();
					// Treasure counts as discovered only when structure info is known too, so the
					// flag stays false for a cell whose structure is unknown.
					boolean treasureDiscovered = visible.structureInfoKnown() && visible.treasureDiscovered();
					cells.add(new ChunkView(true, visible.biomeId(),
							gatherInfoKnown ? visible.remainingGatherAttempts() : -1,
							visible.wallLayers(), visible.lavaLayers(),
							treasureDiscovered, gatherInfoKnown, visible.structureInfoKnown()));
				}
			}
		}
		PlayerHand viewerHand = match.handOf(viewer.m_20148_());
		// Hand and crafting grid are the viewer's own; the opponent's hand is sent only as counts.
		List<HandCardView> privateHand = viewerHand.snapshot().stream()
				.map(card -> toHandCardView(match, viewer.m_20148_(), viewerHand, card))
				.toList();
		// Null cells become empty strings, because the packet constructor rejects null elements.
		List<String> privateCraftGrid = match.craftingGrid(viewer.m_20148_()).stream()
				.map(id -> id == null ? "" : id)
				.toList();
		List<Integer> privateCraftCounts = match.craftingGridCounts(viewer.m_20148_());
		// Without a weapon card the view stays null, which encode sends as a false presence flag.
		HandCardView weaponView = viewerHand.weaponCard()
				.map(card -> toHandCardView(match, viewer.m_20148_(), viewerHand, card))
				.orElse(null);

		// An empty preview result sends an empty item id with count 0.
		Optional<CraftingResolver.Result> craftPreview = match.previewCraftGrid(viewer.m_284548_(), viewer.m_20148_());
		String previewItemId = craftPreview.map(CraftingResolver.Result::outputItemId)
				.orElse("");
		int previewCount = craftPreview.map(CraftingResolver.Result::outputCount)
				.orElse(0);
		List<EquipmentView> ownEquipment = equipmentView(own);
		List<EquipmentView> opponentEquipment = equipmentView(opponent);
		// The opponent id comes from their match state and is used for the player lookup, their
		// hand, their totem counter and the id string in the packet.
		UUID opponentId = opponent.playerId();
		// The opponent may not be an online player; the name is then left empty.
		ServerPlayer opponentPlayer = viewer.m_20194_() == null
				? null : viewer.m_20194_().m_6846_().m_11259_(opponentId);
		String opponentName = opponentPlayer == null ? "" : opponentPlayer.m_36316_().getName();
		PlayerHand opponentHand = match.handOf(opponentId);
		// The bearing fills the two opponent offset fields, so a hidden opponent yields only
		// signs.
		int[] bearing = bearingOf(match, viewer.m_20148_());
		// The arguments follow the record component order. The furnace phase is sent as its enum
		// constant name and the total terrain chunk count as MatchMap.SIZE squared.
		BattleViewPacket packet = new BattleViewPacket(
				viewer.m_36316_().getName(),
				own.health(), own.hunger(), own.temporaryHealth(),
				opponent.health(), opponent.hunger(), opponent.temporaryHealth(),
				match.turnNumber(), match.activePlayerId().equals(viewer.m_20148_()),
				opponentVisible, bearing[0], bearing[1],
				opponentName, opponentId.toString(),
				match.villagerOpponent(),
				opponentHand.size(), opponentHand.cardCount(), match.handLimit(viewer.m_20148_()),
				weaponView, privateHand,
				privateCraftGrid, privateCraftCounts, previewItemId, previewCount,
				ownEquipment, opponentEquipment, cells,
				match.terrainChunksRead(), MatchMap.SIZE * MatchMap.SIZE,
				match.furnaceInputItemId(viewer.m_20148_()), match.furnaceInputCount(viewer.m_20148_()),
				match.furnaceFuelItemId(viewer.m_20148_()), match.furnaceFuelCount(viewer.m_20148_()),
				ownPosition.x(), ownPosition.z(),
				actionViews(match, viewer),
				match.furnacePhase(viewer.m_20148_()).name(),
				match.furnaceProductItemId(viewer.m_20148_()), match.furnaceProductCount(viewer.m_20148_()),
				match.totemFlashes(viewer.m_20148_()),
				match.totemFlashes(opponentId),
				match.furnaceCount(viewer.m_20148_()),
				match.matchId().toString(),
				match.craftingPointer(viewer.m_20148_()).item(),
				match.craftingPointer(viewer.m_20148_()).count(),
				match.craftingSequence(viewer.m_20148_()), match.craftingAccepted(viewer.m_20148_()));
		// The cache receives the match, the viewer id and the packet, and calls the send action
		// with the view to deliver; with onlyIfChanged set it may send nothing.
		VIEW_PUSHES.push(match, viewer.m_20148_(), packet, onlyIfChanged,
				next -> CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer), next));
	}

	/** Builds the view of one hand card as the given viewer sees it. */
	private static HandCardView toHandCardView(MatchState match, UUID viewerId,
											   PlayerHand hand, CardInstance card) {
		// The id string is computed once and reused for the card id, the cost and the stat value.
		String cardId = card.definition().id().toString();
		// The cost depends on the match and the viewer, and the stat value only on the card id.
		// Durability and the sleeping-shield flag come from the hand by instance id.
		return new HandCardView(cardId,
				MatchCardCatalog.nameKey(card.definition().id()),
				card.definition().iconItem().toString(), card.definition().kind().name(),
				card.count(), card.definition().isMaterial(),
				card.instanceId().toString(), hand.cardDurability(card.instanceId()),
				PlayerHand.cardMaxDurability(card.definition()),
				CardFaceValues.costTenths(match, viewerId, cardId),
				CardFaceValues.statValueHundredths(cardId),
				hand.shieldAsleep(card.instanceId()));
	}

	/**
	 * Builds one view per entry of the equipment snapshot, in the snapshot's iteration order. The
	 * maximum durability comes from the item's armor profile, or is 0 without one, and
	 * EquipmentView accepts a zero maximum only with durability 0.
	 */
	private static List<EquipmentView> equipmentView(MatchPlayerState state) {
		return state.equipmentSnapshot().entrySet().stream()
				.map(entry -> new EquipmentView(entry.getKey().name(),
						entry.getValue().itemId(), entry.getValue().durability(),
						entry.getValue().broken(),
						ArmorProfiles.forItemId(
										entry.getValue().itemId())
								.map(profile -> profile.pieceDurability())
								.orElse(0)))
				.toList();
	}
}
