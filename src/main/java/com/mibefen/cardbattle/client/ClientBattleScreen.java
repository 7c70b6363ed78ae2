/*
 * Draws a card-battle table from the latest server view packet and turns mouse and key input into
 * chat commands or queued crafting gestures. The static entry points open, refresh and
 * updateBearing send incoming packets to the battle screen being shown. Refresh runs each new view
 * through the played-card and attack animation queues, crafting reconciliation, refusal tracking,
 * totem flashes and the feed read marker, each of which compares it with state kept from the
 * previous view. Crafting gestures are predicted locally, sent to the server one at a time and
 * matched to its answer by sequence number. While the screen is open it forces its own GUI scale
 * and puts the user's scale back when it closes.
 */
package com.mibefen.cardbattle.client;

import com.mibefen.cardbattle.config.GameConfig;
import com.mibefen.cardbattle.game.battle.AttackAnimationType;
import com.mibefen.cardbattle.game.card.MatchCardCatalog;
import com.mibefen.cardbattle.game.craft.CraftingPointer;
import com.mibefen.cardbattle.network.BattleNetwork;
import com.mibefen.cardbattle.network.CraftingPackets;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.ToIntFunction;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeType;
import org.lwjgl.glfw.GLFW;

public final class ClientBattleScreen extends Screen {
    /**
     * How many pixels a hovered hand card grows in width and height, and how far it rises. The
     * hover test in drawHand also uses HOVER_LIFT, so the strip the lifted card moves into still
     * counts as hovering it.
     */
    private static final int HOVER_GROW_X = 10;
    private static final int HOVER_GROW_Y = 8;
    private static final int HOVER_LIFT = 8;
    /**
     * Card kinds that isPlayable accepts. A dragged card of any other kind gets the red frame and
     * the not-playable hint, and releasing it above the hand sends no play command.
     */
    private static final List<String> PLAYABLE_KINDS = List.of(
            "RESOURCE", "UTILITY_ACTIVE", "ARMOR", "WEAPON", "FOOD");
    /**
     * Textures for the villager head avatar and the two floating panels. The panel textures are
     * cropped to BattleLayout.PANEL_CROP_HEIGHT and stretched to the layout's panel size when
     * drawn.
     */
    private static final ResourceLocation VILLAGER_TEXTURE = new ResourceLocation("minecraft",
            "textures/entity/villager/villager.png");
    private static final ResourceLocation CRAFT_TEXTURE = new ResourceLocation("minecraft",
            "textures/gui/container/crafting_table.png");
    private static final ResourceLocation SMELT_TEXTURE = new ResourceLocation("minecraft",
            "textures/gui/container/furnace.png");
    /**
     * Texel rectangle of the head inside the 64 by 64 villager texture, passed straight to the
     * blit in drawAvatar.
     */
    private static final int VILLAGER_HEAD_U = 8;
    private static final int VILLAGER_HEAD_V = 8;
    private static final int VILLAGER_HEAD_W = 8;
    private static final int VILLAGER_HEAD_H = 10;
    /**
     * Left-to-right order of the equipment slots in an identity box. drawEquipment looks up each
     * of these names among the view's equipment, so an entry whose slot name is not in this list
     * is never drawn.
     */
    private static final List<String> EQUIP_ORDER =
            List.of("HEAD", "CHEST", "LEGS", "FEET", "MAIN_HAND", "OFF_HAND");
    /**
     * Opponent skins keyed by UUID and shared by every screen instance because the field is
     * static. A lookup that returns null or throws is not stored, so it is tried again on the next
     * draw.
     */
    private static final Map<UUID, ResourceLocation> SKIN_CACHE = new ConcurrentHashMap<>();

    /**
     * Screen regions that every draw and hit test reads. They are recomputed in the sizing hook,
     * which must run before the first frame.
     */
    private BattleLayout.Regions layout;
    /**
     * The latest server snapshot. Only receiveCraftView replaces it, so helpers that need the
     * previous view keep their own copy of what they last saw.
     */
    private BattleNetwork.BattleViewPacket view;
    /**
     * Horizontal pixel offset into the hand row. The wheel changes it and drawHand clamps it to
     * the overflow width.
     */
    private int handScroll;
    /**
     * Index into view.chunks() of the map cell under the pointer, or -1. drawMap sets it earlier
     * in the same frame in which drawChunkPanel reads it.
     */
    private int hoveredCell = -1;
    /**
     * True from a left press on a hand card during our turn until the next left release, or until
     * the card can no longer be found in the hand.
     */
    private boolean draggingCard;
    /**
     * Set when a furnace slot is pressed while the modifier test Screen.m_96638_ holds. On release
     * it turns the press into a half take-back command instead of the normal release commands.
     */
    private boolean panelDragHalf;
    /**
     * Furnace area pressed and waiting for release. While it is INPUT or FUEL, the staged item of
     * that slot is drawn under the pointer.
     */
    private PanelGestures.FurnacePress furnacePress = PanelGestures.FurnacePress.NONE;
    /**
     * Card id and instance id of the card being dragged. When the instance id is known it wins,
     * both for finding the card to draw and for the play command.
     */
    private String draggedCardId;
    private String draggedCardInstance;
    /**
     * One crafting input, used both for the local prediction and for the packet sent to the
     * server. Only PICK_HAND uses handInstance and handPile; every other kind is built by
     * craftGesture with null and EMPTY.
     */
    private record CraftGesture(CraftingPointer.Kind kind, int slot, int button,
                                int mask, UUID handInstance, CraftingPointer.Pile handPile) {}
    /**
     * Gestures already predicted but not yet confirmed, oldest first. While craftInFlight is
     * non-zero the head is the gesture awaiting an answer, and rebuildCraftDisplay replays the
     * whole queue over each new server view.
     */
    private final ArrayDeque<CraftGesture> craftQueue = new ArrayDeque<>();
    /**
     * Server crafting state with every queued gesture applied on top. Drawing and further
     * predictions read this, not the raw view.
     */
    private CraftingPointer.State craftDisplay;
    /**
     * Sequence number sent with the head gesture, or 0 when nothing awaits an answer. A view whose
     * craftingSequence reaches this number settles that gesture.
     */
    private long craftInFlight;
    /**
     * State of the current crafting press: where it started, the grid slot pressed (-1 when the
     * press was not on the grid), the grid slots swept while dragging as a bitmask (bit i for slot
     * i) and the mouse button. A release or a panel close resets all of it.
     */
    private PanelGestures.CraftOrigin craftPressOrigin = PanelGestures.CraftOrigin.NONE;
    private int craftPressedSlot = -1;
    private int craftDragMask;
    private int craftPressButton;
    /**
     * Set once closing begins, so the CLOSE input sent by closeCraftingPointer carries button 1
     * instead of 0.
     */
    private boolean screenExiting;
    /**
     * A pending one-step move on the map, stored as an offset from the player's centre cell. A
     * second click on the same neighbour sends the move.
     */
    private boolean hasSelectedMove;
    private int selectedDx;
    private int selectedDz;

    /**
     * Upper bound on the scale of the played-card animation. The actual scale is also at least 1
     * and aims at 16% of the screen width.
     */
    private static final float PLAYED_CARD_SCALE = 1.3f;
    private static final ResourceLocation HUD_ICONS = new ResourceLocation("minecraft",
            "textures/gui/icons.png");
    /**
     * Icon positions on the HUD sheet and the icon size and gap used by status lines. The hunger
     * icon also serves as the cost marker on card faces.
     */
    private static final int HEART_ICON_U = 52;
    private static final int HEART_ICON_V = 0;
    private static final int HUNGER_ICON_U = 52;
    private static final int HUNGER_ICON_V = 27;
    private static final int STATUS_ICON_SIZE = 9;
    private static final int STATUS_ICON_GAP = 1;
    /**
     * Played or returned cards waiting to be animated, oldest first. After each refresh the queue
     * is trimmed to PlayedCardAnimation.QUEUE_LIMIT by dropping from the front.
     */
    private final ArrayDeque<PlayedCard> playedCardQueue = new ArrayDeque<>();
    /**
     * Feed keys of the last view seen by enqueuePlayedCardEvents, used to count how many actions
     * are new. The constructor fills it, so actions already present when the screen opens are
     * never animated.
     */
    private List<String> playedCardFeedKeys = List.of();
    /**
     * The card being animated, when it started, and its hold and fly durations. The durations are
     * fixed when the card is taken from the queue, so opening or closing a panel mid-animation
     * does not change its timing.
     */
    private PlayedCard activePlayedCard;
    private long activePlayedCardStartMillis;
    private long activePlayedCardHoldMillis = PlayedCardAnimation.HOLD_MILLIS;
    private long activePlayedCardFlyMillis = PlayedCardAnimation.FLY_MILLIS;
    /**
     * A played-card event. returning is true for a BLOCK action, which flies back toward the hand
     * instead of outward.
     */
    private record PlayedCard(boolean mine, String nameKeyOrItemId, int count, boolean returning) {}

    /**
     * Items drawn as the flying projectile for arrow and trident attack animations.
     */
    private static final ItemStack ARROW_PROJECTILE = new ItemStack(Items.f_42412_);
    private static final ItemStack TRIDENT_PROJECTILE = new ItemStack(Items.f_42713_);
    /**
     * How long an avatar keeps the fading red hurt tint after a damaging hit.
     */
    private static final long AVATAR_HURT_FLASH_MILLIS = 500L;
    private static final ResourceLocation SWEEP_TEXTURE = new ResourceLocation("minecraft",
            "textures/particle/sweep_0.png");
    /**
     * Attack animations waiting to run, the one running and its start time, and the start time of
     * each avatar's hurt tint. A start time of 0 means no tint has started.
     */
    private final ArrayDeque<AttackVisual> attackVisualQueue = new ArrayDeque<>();
    private AttackVisual activeAttackVisual;
    private long activeAttackVisualStartMillis;
    private long ownHurtFlashStartMillis;
    private long opponentHurtFlashStartMillis;
    /**
     * A queued attack animation: which side attacked, the AttackAnimationType code, and whether
     * the target took damage. Damage starts the target's hurt tint when the animation ends.
     */
    private record AttackVisual(boolean mine, int type, boolean damaged) {}

    /**
     * The user's GUI scale, saved the first time this screen forces its own, or -1 when nothing is
     * saved. It is static, so a later battle screen instance can still restore it.
     */
    private static int savedGuiScale = -1;
    /**
     * True while restoreUserScale applies the saved scale, so that forceTableScale does not run
     * again during that change.
     */
    private static boolean restoringGuiScale;
    private static final int TABLE_BACKGROUND = 0xFF10101A;
    /**
     * Opponent offset shown by the compass. A bearing packet sets it, and so does every refresh.
     */
    private int bearingX;
    private int bearingZ;
    /**
     * Which floating panel is open. Input handlers change it through setPanel, which first sends
     * the close commands for the old panel.
     */
    private PanelGestures.Panel openPanel = PanelGestures.Panel.NONE;
    /**
     * Panel that was open when the newest own failure was first seen, the turn it happened in and
     * the wall-clock time it arrived. PanelGestures.panelRefusal uses these to decide whether the
     * open panel shows the refusal.
     */
    private PanelGestures.Panel refusalPanel = PanelGestures.Panel.NONE;
    private int refusalTurn = -1;
    private long refusalSeenAt;
    /**
     * Key of the newest own failure already registered, so that a refresh repeating the same feed
     * does not start the refusal again.
     */
    private String seenActionKey = "";
    /**
     * How far the feed is scrolled, the feed keys last treated as read, and how many entries
     * arrived while the feed was scrolled away.
     */
    private int feedScroll;
    private List<String> feedPrevKeys = List.of();
    private int feedNewCount;
    /**
     * How long the totem flash lasts.
     */
    private static final long TOTEM_FLASH_MILLIS = 1400L;
    /**
     * Totem counters from the last view, -1 before any view has been seen, then the flash start
     * time and whether the flash is our own.
     */
    private int lastOwnTotemFlashes = -1;
    private int lastOpponentTotemFlashes = -1;
    private long totemFlashStartMillis;
    private boolean totemFlashOwn;
    /**
     * Set by a left press on a panel output slot. The matching release crafts or takes the
     * product.
     */
    private boolean draggingProduct;

    private String smeltInputItemId() { return view.furnaceInputItemId(); }
    private String smeltFuelItemId() { return view.furnaceFuelItemId(); }
    /**
     * Requested smelt batch size. A drop into the input resets it to 1, and each draw of the smelt
     * panel re-clamps it through smeltBatch.
     */
    private int smeltCount = 1;
    /**
     * Gap in pixels between opponent card backs, passed to OpponentHandLayout.
     */
    private static final int BACK_GAP = 4;

    private static final int SMELT_COUNT_MAX = 64;
    /**
     * Boxes of the hand cards as drawn in the last frame, each as {left, top, right, bottom,
     * handIndex}, including the hovered card's enlarged box. cardAt hit-tests against these, so
     * clicks follow what the player sees.
     */
    private final List<int[]> drawnCardBounds = new ArrayList<>();
    /**
     * Tooltip lines picked up while drawing and shown once near the end of the frame. It is
     * cleared before drawing starts, so the last hovered element drawn in a frame wins.
     */
    private List<Component> pendingTooltip;

    /**
     * Builds the first crafting display from the opening view and records its action keys as
     * already seen, so played-card animations start only for actions added later.
     */
    private ClientBattleScreen(BattleNetwork.BattleViewPacket view) {
        super(Component.m_237115_("cardbattle.ui.screen_title"));
        this.view = view;
        this.craftDisplay = serverCraftState(view);
        this.playedCardFeedKeys = feedKeys(view.actions());
        // The opening view is the first view: it sets the totem baseline, so the first refresh can
        // flash.
        consumeTotemFlashes(view);
    }

    /**
     * Turns the view's two parallel grid lists into piles. A slot is empty unless it has a
     * positive count and a non-blank item. The cursor is empty whenever its count is 0, whatever
     * item id it carries. Both lists must hold at least CRAFT_GRID_SIZE entries.
     */
    private static CraftingPointer.State serverCraftState(BattleNetwork.BattleViewPacket view) {
        List<CraftingPointer.Pile> slots = new ArrayList<>(BattleNetwork.BattleViewPacket.CRAFT_GRID_SIZE);
        for (int i = 0; i < BattleNetwork.BattleViewPacket.CRAFT_GRID_SIZE; i++) {
            int count = view.craftingGridCounts().get(i);
            String item = view.craftingGrid().get(i);
            slots.add(count > 0 && item != null && !item.isBlank()
                    ? new CraftingPointer.Pile(item, count) : CraftingPointer.Pile.EMPTY);
        }
        return new CraftingPointer.State(slots, view.craftingCursorCount() == 0
                ? CraftingPointer.Pile.EMPTY
                : new CraftingPointer.Pile(view.craftingCursorItem(), view.craftingCursorCount()));
    }

    /**
     * Applies one gesture to a crafting state locally, in the way the server is expected to, so
     * the grid responds before the answer arrives. Each item's stack limit comes from the card id
     * that the catalog maps the item to.
     */
    private CraftingPointer.State predictCraft(CraftingPointer.State state, CraftGesture gesture) {
        ToIntFunction<String> limits = item -> stackLimitFor(MatchCardCatalog.cardIdForItem(item));
        return switch (gesture.kind()) {
            case PICK_HAND -> CraftingPointer.pickHand(state, gesture.handPile(), gesture.button());
            case CLICK -> CraftingPointer.click(state, gesture.slot(), gesture.button(), limits);
            case DISTRIBUTE -> CraftingPointer.distribute(state, gesture.mask(), gesture.button(), limits);
            case QUICK_MOVE -> {
                // With a target, the lowest set bit of the mask is the destination slot: mask
                // 0b100 moves into slot 2. Button 1 moves only half the pile.
                if (gesture.mask() != 0) {
                    yield CraftingPointer.move(state, gesture.slot(),
                            Integer.numberOfTrailingZeros(gesture.mask()), gesture.button() == 1, limits);
                }
                // No target slot: the pile (or half of it) leaves the grid.
                CraftingPointer.Pile pile = state.slots().get(gesture.slot());
                // The right button (1) takes half rounded down: a pile of 5 loses 2 and keeps 3.
                // The left button empties the slot.
                int taken = gesture.button() == 1 ? pile.count() / 2 : pile.count();
                yield state.withSlot(gesture.slot(), pile.withCount(pile.count() - taken));
            }
            // A right-button return gives back one item from the cursor, so a cursor of 4 becomes
            // 3. Otherwise CraftingPointer.returned decides the result.
            case RETURN -> gesture.button() == 1 && !state.cursor().empty()
                    ? state.withCursor(state.cursor().withCount(state.cursor().count() - 1))
                    : CraftingPointer.returned(state);
            // Closing is predicted as an empty grid and an empty cursor.
            case CLOSE -> new CraftingPointer.State(
                    Collections.nCopies(BattleNetwork.BattleViewPacket.CRAFT_GRID_SIZE, CraftingPointer.Pile.EMPTY),
                    CraftingPointer.Pile.EMPTY);
            // Crafting is not predicted. The state stays as it is until the server's view changes
            // the grid.
            case CRAFT, CRAFT_ALL -> state;
        };
    }

    /**
     * Starts again from the latest server state and replays every gesture still queued. A server
     * answer that differs from a prediction is therefore corrected, while unconfirmed gestures
     * stay visible on top of it.
     */
    private void rebuildCraftDisplay() {
        craftDisplay = serverCraftState(view);
        for (CraftGesture gesture : craftQueue) {
            craftDisplay = predictCraft(craftDisplay, gesture);
        }
    }

    // Only one gesture is in flight at a time; the rest wait for the server's answer.
    private void sendNextCraftInput() {
        // Nothing is sent while a gesture awaits its answer, when the queue is empty, or when
        // there is no match id to put in the packet.
        if (craftInFlight != 0L || craftQueue.isEmpty() || view.matchId().isEmpty()) return;
        // The head is read but not removed; it stays queued until its answer arrives, so
        // rebuildCraftDisplay keeps replaying it.
        CraftGesture next = craftQueue.peekFirst();
        // The sequence sent is one past the last one the server reported. For example, a view at
        // sequence 7 sends 8, and the gesture counts as answered once a view reports 8 or more.
        craftInFlight = view.craftingSequence() + 1L;
        BattleNetwork.sendCraftingInput(new CraftingPackets.Input(UUID.fromString(view.matchId()), craftInFlight,
                next.kind(), next.slot(), next.button(), next.mask(), next.handInstance()));
    }

    private void queueCraft(CraftGesture gesture) {
        // Gestures are ignored unless the crafting panel is open.
        if (openPanel != PanelGestures.Panel.CRAFT) return;
        CraftingPointer.State next = predictCraft(craftDisplay, gesture);
        // A gesture that would change nothing locally is dropped without contacting the server.
        // CRAFT and CRAFT_ALL are the exception, because their effect is never predicted.
        if (next.equals(craftDisplay) && gesture.kind() != CraftingPointer.Kind.CRAFT
                && gesture.kind() != CraftingPointer.Kind.CRAFT_ALL) {
            return;
        }
        // The gesture is queued and shown at once; sendNextCraftInput sends it only if nothing
        // else is awaiting an answer.
        craftQueue.addLast(gesture);
        craftDisplay = next;
        sendNextCraftInput();
    }

    /**
     * Settles the pending gesture against a new view, installs the view as the current one,
     * rebuilds the predicted display and sends the next queued gesture if any.
     */
    private void receiveCraftView(BattleNetwork.BattleViewPacket next) {
        // A view from a different match makes every queued gesture meaningless, so all are
        // dropped.
        if (!next.matchId().equals(view.matchId())) {
            craftQueue.clear();
            craftInFlight = 0L;
        } else if (craftInFlight != 0L && next.craftingSequence() >= craftInFlight) {
            // The head is answered once the server's sequence reaches the number sent. If the
            // server refused it, the rest of the queue goes too, because those gestures were
            // predicted on top of the refused one.
            craftQueue.pollFirst();
            craftInFlight = 0L;
            if (!next.craftingAccepted()) {
                craftQueue.clear();
            }
        }
        // The view must be replaced before the rebuild, so the replay starts from the new server
        // state.
        view = next;
        rebuildCraftDisplay();
        sendNextCraftInput();
    }

    /**
     * Drops every pending gesture, tells the server to close the crafting pointer, clears the
     * local display at once and resets the press state. The sequence sent is at least 1, and
     * button 1 marks a close caused by the screen exiting.
     */
    private void closeCraftingPointer() {
        // Without a match id there is nothing to address, so nothing is cleared or sent.
        if (view.matchId().isEmpty()) return;
        craftQueue.clear();
        craftInFlight = 0L;
        BattleNetwork.sendCraftingInput(new CraftingPackets.Input(UUID.fromString(view.matchId()),
                Math.max(1L, view.craftingSequence() + 1L), CraftingPointer.Kind.CLOSE, 0,
                screenExiting ? 1 : 0, 0, null));
        craftDisplay = new CraftingPointer.State(
                Collections.nCopies(BattleNetwork.BattleViewPacket.CRAFT_GRID_SIZE, CraftingPointer.Pile.EMPTY),
                CraftingPointer.Pile.EMPTY);
        craftPressOrigin = PanelGestures.CraftOrigin.NONE;
        craftPressedSlot = -1;
        craftDragMask = 0;
    }

    /**
     * A cell is off-map when its chunk coordinate is further than this from 0 on either axis.
     * VISION_EXTENT is how far from the player cells stay out of fog, even when the server marks
     * them invisible.
     */
    private static final int MAP_HALF_EXTENT = 12;
    private static final int VISION_EXTENT = 3;

    /**
     * Shows a new battle screen for the view, replacing whatever screen is current.
     */
    public static void open(BattleNetwork.BattleViewPacket view) {
        Minecraft.m_91087_().m_91152_(new ClientBattleScreen(view));
    }

    /**
     * Updates the compass of the battle screen being shown. When another screen is current the
     * packet is ignored.
     */
    public static void updateBearing(BattleNetwork.BearingPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ instanceof ClientBattleScreen screen) {
            screen.bearingX = packet.offsetX();
            screen.bearingZ = packet.offsetZ();
        }
    }

    /**
     * Sends a new view to the battle screen being shown. Each helper compares the view with what
     * it kept from the previous one, and receiveCraftView also installs it as the screen's current
     * view for drawing.
     */
    public static void refresh(BattleNetwork.BattleViewPacket view) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ instanceof ClientBattleScreen screen) {
            screen.enqueuePlayedCardEvents(view);
            screen.receiveCraftView(view);
            screen.registerNewestAction(view);
            screen.consumeTotemFlashes(view);
            screen.updateFeedReadMarker(view);
            // The view's own opponent offset replaces any earlier bearing packet.
            screen.bearingX = view.opponentOffsetX();
            screen.bearingZ = view.opponentOffsetZ();
            // A move selected during our turn is dropped once the turn is no longer ours.
            if (!view.activeTurn()) {
                screen.clearMoveSelection();
            }
        } else {
            // With no battle screen shown, a refresh opens one that starts from this view.
            minecraft.m_91152_(new ClientBattleScreen(view));
        }
    }

    /**
     * Forces the table's GUI scale first, then computes the layout from the screen's width and
     * height fields, and refreshes which textures BattleUiRenderer can use.
     */
    @Override
    protected void m_7856_() {
        BattleUiRenderer.refreshAvailability();
        forceTableScale();
        layout = BattleLayout.compute(f_96543_, f_96544_);
    }

    /**
     * Chooses a GUI scale for the window's pixel size, with each dimension at least 1, and applies
     * it when it differs from the current scale. The user's scale is saved the first time so that
     * it can be restored later. Nothing happens while a restore is running or when there is no
     * client.
     */
    private void forceTableScale() {
        if (restoringGuiScale) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft == null) return;
        int target = BattleLayout.chooseGuiScale(
                Math.max(1, minecraft.m_91268_().m_85441_()),
                Math.max(1, minecraft.m_91268_().m_85442_()));
        // Saved only once, so later calls keep the user's original scale rather than the scale
        // this screen forced.
        if (savedGuiScale < 0) {
            savedGuiScale = minecraft.f_91066_.m_231928_().m_231551_();
        }
        if (minecraft.f_91066_.m_231928_().m_231551_() != target) {
            minecraft.f_91066_.m_231928_().m_231514_(target);
            minecraft.m_5741_();
        }
    }

    /**
     * Puts back the saved scale and clears the save. The guard flag is cleared in finally, so
     * forceTableScale works again even if applying the scale throws.
     */
    private void restoreUserScale() {
        if (savedGuiScale < 0) return;
        Minecraft minecraft = Minecraft.m_91087_();
        int restore = savedGuiScale;
        restoringGuiScale = true;
        try {
            // The save is cleared before the change, so any nested call finds nothing to restore.
            savedGuiScale = -1;
            if (minecraft != null && minecraft.f_91066_.m_231928_().m_231551_() != restore) {
                minecraft.f_91066_.m_231928_().m_231514_(restore);
                minecraft.m_5741_();
            }
        } finally {
            restoringGuiScale = false;
        }
    }

    /**
     * Marks the exit so the crafting close says so, closes any open panel along with its commands,
     * asks the server to hide the battle, restores the user's GUI scale and then hands over to the
     * superclass.
     */
    @Override
    public void m_7861_() {
        screenExiting = true;
        setPanel(PanelGestures.Panel.NONE);
        if (view != null) sendCommand("cardbattle hide");
        restoreUserScale();
        super.m_7861_();
    }

    /**
     * Pressing an open panel's button closes it. Pressing the other panel's button switches to
     * that panel.
     */
    private void togglePanel(PanelGestures.Panel panel) {
        setPanel(openPanel == panel ? PanelGestures.Panel.NONE : panel);
    }

    /**
     * When the panel changes, the old one is closed first: crafting through closeCraftingPointer,
     * any other panel through its PanelGestures close commands. Leaving the smelt panel resets the
     * batch to 1, and any shown refusal is cleared. Setting the panel that is already open does
     * nothing.
     */
    private void setPanel(PanelGestures.Panel next) {
        if (next != openPanel) {
            if (openPanel == PanelGestures.Panel.CRAFT) {
                closeCraftingPointer();
            } else {
                for (String command : PanelGestures.closePanelCommands(openPanel)) {
                    sendCommand(command);
                }
            }
            if (openPanel == PanelGestures.Panel.SMELT) smeltCount = 1;
            clearRefusal();
        }
        openPanel = next;
    }

    /**
     * Returns the first own FAILED action in list order, or null when there is none.
     */
    private static BattleNetwork.ActionView newestFailure(List<BattleNetwork.ActionView> actions) {
        for (BattleNetwork.ActionView action : actions) {
            if (action.mine() && "FAILED".equals(action.kind())) return action;
        }
        return null;
    }

    /**
     * Registers a new own failure so the open panel can show it. The key combines the list size
     * with the failure's kind and item, so the same failure in a longer list counts as new. When
     * the feed has no own failure the key is reset, so the next failure is always registered.
     */
    private void registerNewestAction(BattleNetwork.BattleViewPacket next) {
        List<BattleNetwork.ActionView> actions = next.actions();
        if (actions.isEmpty()) {
            seenActionKey = "";
            return;
        }
        BattleNetwork.ActionView failure = newestFailure(actions);
        if (failure == null) {
            seenActionKey = "";
            return;
        }
        String key = PanelGestures.actionKey(actions.size(), failure.kind(), failure.itemId());
        if (key.equals(seenActionKey)) return;
        seenActionKey = key;
        // The refusal is tied to the panel open right now, the current turn and the current time.
        refusalPanel = openPanel;
        refusalTurn = next.turnNumber();
        refusalSeenAt = System.currentTimeMillis();
    }

    /**
     * Stops the refusal from showing in any panel. seenActionKey is kept, so the same failure is
     * not raised again.
     */
    private void clearRefusal() {
        refusalPanel = PanelGestures.Panel.NONE;
        refusalTurn = -1;
    }

    /**
     * Counts feed entries that arrived while the feed is scrolled away from offset 0. At offset 0
     * every entry is treated as read. An empty feed also resets the scroll.
     */
    private void updateFeedReadMarker(BattleNetwork.BattleViewPacket next) {
        List<BattleNetwork.ActionView> actions = next.actions();
        List<String> keys = feedKeys(actions);
        if (actions.isEmpty()) {
            feedPrevKeys = List.of();
            feedNewCount = 0;
            feedScroll = 0;
            return;
        }
        if (feedScroll <= 0) {
            feedPrevKeys = keys;
            feedNewCount = 0;
            return;
        }
        // Counts add up across refreshes: two new entries and then three more give 5 while the
        // reader stays scrolled away.
        feedNewCount += PanelGestures.newEntriesSince(feedPrevKeys, keys);
        feedPrevKeys = keys;
    }

    /**
     * Identity of a feed entry for counting new entries. Two entries with the same side, kind,
     * item and count give equal keys.
     */
    private static String feedKey(BattleNetwork.ActionView action) {
        return action.mine() + "|" + action.kind() + "|" + action.itemId() + "|" + action.count();
    }

    private static List<String> feedKeys(List<BattleNetwork.ActionView> actions) {
        List<String> keys = new ArrayList<>(actions.size());
        for (BattleNetwork.ActionView action : actions) keys.add(feedKey(action));
        return keys;
    }

    /**
     * Turns a feed field into display text based on how PanelGestures classifies it: a translation
     * key is translated, an item id becomes a card name (or the item's own name, or the raw id),
     * and anything else is shown as it is.
     */
    private String feedEntryName(String field) {
        return switch (PanelGestures.feedNameKind(field)) {
            case KEY -> Component.m_237115_(field).getString();
            case ITEM -> PlayedCardIdentity.cardNameKey(field)
                    .map(key -> Component.m_237115_(key).getString())
                    .orElseGet(() -> {
                        ItemStack stack = stackFor(field);
                        // An item the registry does not know falls back to the raw id.
                        return stack.m_41619_() ? field : stack.m_41786_().getString();
                    });
            case LITERAL -> field;
        };
    }

    private String smeltPhase() { return view.furnacePhase(); }
    /**
     * While smelting, the input is locked: presses and material-drag highlights on it are skipped.
     */
    private boolean isSmeltLocked() { return "SMELTING".equals(smeltPhase()); }
    /**
     * The product can be taken only on our turn and only when there is a product with a positive
     * count.
     */
    private boolean mayTakeProductNow() {
        return view.activeTurn() && !view.furnaceProductItemId().isEmpty()
                && view.furnaceProductCount() > 0;
    }
    /**
     * True while the input or the fuel slot still holds anything. The READY hint uses it to
     * mention the remaining materials.
     */
    private boolean hasStagedMaterials() {
        return view.furnaceInputCount() > 0 || view.furnaceFuelCount() > 0;
    }

    /**
     * Ignition is offered only on our turn and with the furnace LOADED.
     */
    private boolean mayIgniteNow() {
        return view.activeTurn() && "LOADED".equals(smeltPhase());
    }

    /**
     * Slot whose item follows the pointer while a furnace press is held: 0 for input, 1 for fuel,
     * -1 when nothing is carried.
     */
    private int furnaceCarrySlot() {
        return switch (furnacePress) {
            case INPUT -> 0;
            case FUEL -> 1;
            case NONE, FLAME -> -1;
        };
    }

    /**
     * A button acts only on our turn and only when the layout gave it space.
     */
    private boolean buttonActive(BattleLayout.Rect rect) {
        return view.activeTurn() && !rect.isEmpty();
    }

    /**
     * Timing for the turn banner, plus a latch that turns true once terrain loading completes for
     * the current match. It then stays true even if a later view reports fewer chunks read.
     */
    private final UiPresentationState turnNotice = new UiPresentationState();
    private boolean terrainReadyLatched;
    private String terrainReadyMatchId;

    /**
     * Draws the table background inside the layout's margin. The main draw calls it directly as
     * its first step, including on the loading screen.
     */
    @Override
    public void m_280273_(GuiGraphics g) {
        BattleUiRenderer.drawTable(g, f_96543_, f_96544_, layout.margin());
    }

    /**
     * Draws one frame. While the battle terrain is still generating, only the loading screen
     * shows. Otherwise layers go back to front: identities, opponent hand, map, the carried
     * furnace item, feed, compass and chunk panel or the open panel, hand, buttons, banner,
     * dragged card, crafting cursor and totem flash. Then come the tooltip, the superclass's
     * widgets, and last the played-card and attack animations, so those lie over everything.
     */
    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        if (battleStillGenerating()) {
            drawGeneratingScreen(g);
            return;
        }
        // The banner state is updated from the current view every frame.
        rememberTurnNotice();
        // Cleared before any drawing, so only hovers from this frame can set a tooltip.
        pendingTooltip = null;
        drawTitle(g);
        drawOpponentIdentity(g, mouseX, mouseY);
        drawOwnIdentity(g, mouseX, mouseY);
        drawOpponentHand(g);
        drawMap(g, mouseX, mouseY);
        drawTerrainProgress(g);

        // A held furnace press draws that slot's item under the pointer, shifted by 8 pixels so
        // the icon is centred on it.
        int carriedSlot = furnaceCarrySlot();
        if (carriedSlot >= 0) {
            String carried = carriedSlot == 0 ? view.furnaceInputItemId() : view.furnaceFuelItemId();
            if (carried != null && !carried.isBlank()) {
                drawStackAt(g, stackFor(carried), mouseX - 8, mouseY - 8);
            }
        }

        drawActionFeed(g);

        // The compass and chunk panel share space with the floating panel, so they show only when
        // no panel is open.
        if (openPanel == PanelGestures.Panel.NONE) {
            drawCompass(g);
            drawChunkPanel(g);
        } else {
            drawFloatingPanel(g, mouseX, mouseY);
        }
        drawHand(g, mouseX, mouseY);
        if (!draggingCard) drawHandHint(g);
        drawActionButtons(g, mouseX, mouseY);
        drawTurnNotice(g);
        drawDraggedCard(g, mouseX, mouseY);
        // The predicted crafting cursor follows the pointer, with its count at the lower right
        // when it is above 1.
        if (openPanel == PanelGestures.Panel.CRAFT && !craftDisplay.cursor().empty()) {
            drawStackAt(g, stackFor(craftDisplay.cursor().item()), mouseX - 8, mouseY - 8);
            if (craftDisplay.cursor().count() > 1) {
                String count = Integer.toString(craftDisplay.cursor().count());
                drawText(g, count, mouseX + 8 - textWidth(count), mouseY + 8, 0xFFFFFFFF, true);
            }
        }
        drawTotemFlash(g);

        if (pendingTooltip != null) g.m_280677_(f_96547_, pendingTooltip, Optional.empty(), mouseX, mouseY);
        super.m_88315_(g, mouseX, mouseY, partialTick);
        drawPlayedCardAnimation(g);
        drawAttackVisual(g);
    }

    /**
     * All four buttons share one enabled flag: whether it is our turn.
     */
    private void drawActionButtons(GuiGraphics g, int mouseX, int mouseY) {
        boolean enabled = view.activeTurn();
        drawButton(g, layout.endTurnButton(), Component.m_237115_("cardbattle.ui.button.end_turn"),
                enabled, mouseX, mouseY);
        drawButton(g, layout.gatherButton(), Component.m_237115_("cardbattle.ui.button.gather"),
                enabled, mouseX, mouseY);
        drawButton(g, layout.craftButton(), Component.m_237115_("cardbattle.ui.button.craft"),
                enabled, mouseX, mouseY);
        drawButton(g, layout.smeltButton(), Component.m_237115_("cardbattle.ui.button.smelt"),
                enabled, mouseX, mouseY);
    }

    /**
     * Skipped for an empty rect. Hover shows only when the button is enabled. The label is cut to
     * the width inside the texture border plus 2 pixels on each side, and centred vertically on a
     * LINE-high row.
     */
    private void drawButton(GuiGraphics g, BattleLayout.Rect rect,
                            Component label, boolean enabled, int mouseX, int mouseY) {
        if (rect.isEmpty()) return;
        boolean hovered = enabled && inside(rect, mouseX, mouseY);
        BattleUiRenderer.drawWideButton(g, enabled, hovered,
                rect.left(), rect.top(), rect.width(), rect.height());
        int inset = UiTextureGeometry.wideBorderHorizontal(rect.width(), rect.height()) + 2;
        drawCenteredText(g, fit(label, Math.max(0, rect.width() - 2 * inset)),
                rect.left() + rect.width() / 2,
                rect.top() + (rect.height() - BattleLayout.LINE) / 2,
                enabled ? 0xFFFFFFFF : 0xFFB0B0B0);
    }

    /**
     * True while the current match's terrain is incomplete. The mouse handlers use it to swallow
     * all input meanwhile. A total of 0 or less means there is nothing to wait for. The latch
     * resets when the match id changes and is set once chunks read reach the total, for example 12
     * of 12.
     */
    private boolean battleStillGenerating() {
        int total = view.terrainChunksTotal();
        if (total <= 0) return false;
        String match = view.matchId();
        if (!match.equals(terrainReadyMatchId)) {
            terrainReadyMatchId = match;
            terrainReadyLatched = false;
        }
        if (view.terrainChunksRead() >= total) terrainReadyLatched = true;
        return !terrainReadyLatched;
    }

    /**
     * Loading screen. The title is cut to the smaller of 60% of the width and the width minus both
     * margins, and the chunk count shown is clamped to 0..total.
     */
    private void drawGeneratingScreen(GuiGraphics g) {
        BattleUiRenderer.drawBackground(g, BattleUiTextures.LOADING, f_96543_, f_96544_, true);
        Component title = Component.m_237115_("cardbattle.ui.battle_generating");
        int maxWidth = Math.min(Math.max(0, f_96543_ - 2 * layout.margin()), (int) Math.round(f_96543_ * 0.6));
        drawCenteredText(g, fit(title, maxWidth), f_96543_ / 2, f_96544_ / 2 - 4, 0xFFFFFFFF);
        int total = view.terrainChunksTotal();
        if (total > 0) {
            int read = Math.max(0, Math.min(view.terrainChunksRead(), total));
            drawCenteredText(g, Component.m_237110_("cardbattle.ui.map.loading", read, total),
                    f_96543_ / 2, f_96544_ / 2 + BattleLayout.LINE, 0xFFE0D8A0);
        }
    }

    /**
     * Passes the match, the turn and whether it is ours to the banner state; UiPresentationState
     * decides when a new banner starts and how it fades.
     */
    private void rememberTurnNotice() {
        turnNotice.onView(view.matchId(), view.turnNumber(), view.activeTurn(), true, Util.m_137550_());
    }

    /**
     * Draws the banner centred on the map, or on the screen when the map has no area, while its
     * alpha is above 0. The text is cut to the banner's safe area, which is set by
     * BattleUiTextures' fractions of the banner size.
     */
    private void drawTurnNotice(GuiGraphics g) {
        float alpha = turnNotice.alpha(Util.m_137550_());
        if (alpha <= 0f) return;
        BattleLayout.Rect map = layout.map();
        int centreX = map.isEmpty() ? f_96543_ / 2 : map.left() + map.width() / 2;
        int centreY = map.isEmpty() ? f_96544_ / 2 : map.top() + map.height() / 2;
        UiTextureGeometry.Dest rect = UiTextureGeometry.bannerRect(
                f_96543_, f_96544_, layout.margin(), centreX, centreY,
                BattleUiTextures.BANNER_WIDTH, BattleUiTextures.BANNER_HEIGHT);
        if (rect.width() <= 0 || rect.height() <= 0) return;

        BattleUiRenderer.drawBanner(g, rect, alpha);
        int safeLeft = rect.x() + Math.round(rect.width() * BattleUiTextures.BANNER_TEXT_LEFT);
        int safeRight = rect.x() + Math.round(rect.width() * BattleUiTextures.BANNER_TEXT_RIGHT);
        int safeTop = rect.y() + Math.round(rect.height() * BattleUiTextures.BANNER_TEXT_TOP);
        int safeBottom = rect.y() + Math.round(rect.height() * BattleUiTextures.BANNER_TEXT_BOTTOM);
        int textY = safeTop + Math.max(0, (safeBottom - safeTop - BattleLayout.LINE) / 2);
        // The text alpha follows the banner alpha, capped at 1: an alpha of 0.5 puts 127 in the
        // top byte.
        int colour = ((int) (Math.min(1f, alpha) * 255f) << 24) | 0x00FFFFFF;
        drawCenteredText(g, fit(Component.m_237115_("cardbattle.ui.turn_notice"), Math.max(0, safeRight - safeLeft)),
                (safeLeft + safeRight) / 2, textY, colour);
    }

    private BattleLayout.Rect actionFeedRect() {
        return layout.actionFeed();
    }

    /**
     * No feed is drawn when there are no actions or no feed area.
     */
    private void drawActionFeed(GuiGraphics g) {
        if (view.actions().isEmpty()) return;
        BattleLayout.Rect feed = actionFeedRect();
        if (feed.isEmpty()) return;
        drawActionFeedBody(g, feed);
    }

    /**
     * Draws feed rows from the clamped scroll offset and writes the clamped value back. One row
     * may be spent on a hint: the count of new records when scrolled away and some have arrived,
     * otherwise the count of entries beyond the rows shown. For example, with capacity 5, offset 0
     * and 8 actions, the more hint takes a row, 4 records show, and it reports 4 more.
     */
    private void drawActionFeedBody(GuiGraphics g, BattleLayout.Rect feed) {
        g.m_280509_(feed.left(), feed.top(), feed.right(), feed.bottom(), 0x99101016);
        int capacity = BattleLayout.actionFeedRowCapacity(feed);
        if (capacity <= 0) return;
        List<BattleNetwork.ActionView> actions = view.actions();
        int offset = Math.max(0, Math.min(feedScroll,
                PanelGestures.maxFeedOffset(actions.size(), capacity)));
        feedScroll = offset;
        int first = offset;
        int below = actions.size() - first;
        boolean newHint = offset > 0 && feedNewCount > 0;
        boolean moreHint = !newHint && below > capacity;
        int recordRows = capacity - ((newHint || moreHint) ? 1 : 0);
        int y = feed.top() + BattleLayout.ACTION_FEED_PAD_TOP;
        if (newHint) {
            drawText(g, fit(Component.m_237110_("cardbattle.ui.feed.new_records", feedNewCount),
                    feed.width() - 8), feed.left() + BattleLayout.ACTION_FEED_PAD, y, 0xFF9CC4E4, true);
            y += BattleLayout.ACTION_FEED_LINE;
        } else if (moreHint) {
            drawText(g, fit(Component.m_237110_("cardbattle.ui.feed.more", below - recordRows),
                    feed.width() - 8), feed.left() + BattleLayout.ACTION_FEED_PAD, y, 0xFF8A8A94, true);
            y += BattleLayout.ACTION_FEED_LINE;
        }
        int shown = 0;
        // Rows stop at the record budget or when the next line would pass the feed's bottom edge.
        for (int i = first; i < actions.size() && shown < recordRows
                && y + BattleLayout.ACTION_FEED_LINE <= feed.bottom(); i++, shown++) {
            BattleNetwork.ActionView action = actions.get(i);
            String who = action.mine() ? "cardbattle.ui.feed.you" : "cardbattle.ui.feed.opponent";
            String what = "cardbattle.ui.feed." + action.kind().toLowerCase(Locale.ROOT);
            String name = feedEntryName(action.itemId());
            Component line;
            // A failure shows a cross and the refusal text instead of who did what.
            if (action.kind().equals("FAILED")) {
                line = Component.m_237113_("\u2717 ")
                        .m_7220_(refusalComponent(action.reasonKey(), action.itemId()));
            } else {
                line = Component.m_237115_(who).m_130946_(" ")
                        .m_7220_(Component.m_237110_(what, name, action.count()));
            }
            // Colours mark failures, overflow discards, our own entries and the opponent's
            // entries, in that order of precedence.
            drawText(g, fit(line, feed.width() - 8), feed.left() + BattleLayout.ACTION_FEED_PAD, y,
                    action.kind().equals("FAILED") ? 0xFFE07070
                    : action.kind().equals("DISCARD_OVERFLOW") ? 0xFFE0A070
                    : action.mine() ? 0xFFE8E1D2 : 0xFFB8B0A0, true);
            y += BattleLayout.ACTION_FEED_LINE;
        }
    }

    /**
     * Starts a flash when a totem counter has risen since the last view. If both rose, only our
     * own flashes. The first view only sets the baseline, since the counters start at -1, so old
     * totems never flash on a newly opened screen.
     */
    private void consumeTotemFlashes(BattleNetwork.BattleViewPacket next) {
        if (lastOwnTotemFlashes >= 0) {
            if (next.ownTotemFlashes() > lastOwnTotemFlashes) {
                startTotemFlash(true);
            } else if (next.opponentTotemFlashes() > lastOpponentTotemFlashes) {
                startTotemFlash(false);
            }
        }
        lastOwnTotemFlashes = next.ownTotemFlashes();
        lastOpponentTotemFlashes = next.opponentTotemFlashes();
    }

    /**
     * Restarts the flash clock and plays a sound. A second flash before the first one ends
     * replaces it.
     */
    private void startTotemFlash(boolean own) {
        totemFlashOwn = own;
        totemFlashStartMillis = Util.m_137550_();
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119752_(
                SoundEvents.f_12513_, 1.0f));
    }

    /**
     * Draws the flash for TOTEM_FLASH_MILLIS after it starts, with progress running from 0 to 1:
     * at 700 ms elapsed, progress is 0.5.
     */
    private void drawTotemFlash(GuiGraphics g) {
        long elapsed = Util.m_137550_() - totemFlashStartMillis;
        if (elapsed < 0 || elapsed >= TOTEM_FLASH_MILLIS) return;
        float progress = elapsed / (float) TOTEM_FLASH_MILLIS;
        int centreX = f_96543_ / 2;
        int centreY = f_96544_ / 2 - 10;

        // The screen wash fades over the first third. At progress 0.2 the wash is 0.4, and from
        // 1/3 on it is gone. Our own flash washes at a stronger alpha than the opponent's.
        float wash = Math.max(0f, 1f - progress * 3f);
        if (wash > 0f) {
            int washAlpha = (int) (wash * (totemFlashOwn ? 110 : 70));
            g.m_280509_(0, 0, f_96543_, f_96544_, (washAlpha << 24) | 0x00E8FFE0);
        }

        // The icon grows from scale 2 to 4.5 over the first 35% and wobbles with a damped sine. At
        // progress 0.5, grow is 1 and settle is sin(1.5π) times 0.5, which is -0.5, giving scale
        // 4.3.
        float grow = Math.min(1f, progress / 0.35f);
        float settle = (float) Math.sin(progress * Math.PI * 3) * (1f - progress);
        float scale = 2.0f + 2.5f * grow + 0.4f * settle;

        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(centreX, centreY, 300f);
        g.m_280168_().m_85841_(scale, scale, 1f);
        g.m_280480_(new ItemStack(Items.f_42747_), -8, -8);
        g.m_280168_().m_85849_();

        // Sparks fade as progress rises and reach 0 at progress 0.85, since 0.85 times 300 is 255.
        int fade = Math.max(0, 255 - (int) (progress * 300));
        for (int i = 0; i < 20; i++) {
            // Each spark's seed comes from the flash start time, so its angle, distance and size
            // stay the same from frame to frame and only progress moves it. Sparks also sink by
            // progress squared times 60 pixels.
            Random random = new Random(totemFlashStartMillis + i * 31L);
            double angle = random.nextDouble() * Math.PI * 2;
            double distance = (40 + random.nextDouble() * 90) * progress * 2;
            int sparkX = centreX + (int) (Math.cos(angle) * distance);
            int sparkY = centreY + (int) (Math.sin(angle) * distance * 0.7 + progress * progress * 60.0);
            int size = 2 + random.nextInt(2);
            g.m_280509_(sparkX, sparkY, sparkX + size, sparkY + size, (fade << 24) | 0x007CFF6B);
        }

        // Text with an alpha under 4 is drawn opaque, so the faded-out message is not drawn.
        if (fade >= 4) {
            drawCenteredText(g, Component.m_237115_("cardbattle.ui.totem.saved"), centreX, centreY + 44,
                    (fade << 24) | 0x00E8FFE0);
        }
    }

    /**
     * While chunks are still loading, shows the count above the map, but never higher than the top
     * margin.
     */
    private void drawTerrainProgress(GuiGraphics g) {
        int total = view.terrainChunksTotal();
        int read = view.terrainChunksRead();
        if (total <= 0 || read >= total) return;
        BattleLayout.Rect map = layout.map();
        Component text = Component.m_237110_("cardbattle.ui.map.loading", read, total);
        drawCenteredText(g, text, map.left() + map.width() / 2,
                Math.max(layout.margin(), map.top() - BattleLayout.LINE - 4), 0xFFE0D8A0);
    }

    /**
     * Draws the compass panel when it has space: an icon at least 16 pixels square whose frame
     * comes from the opponent offset, then a title and a direction label beside it.
     */
    private void drawCompass(GuiGraphics g) {
        BattleLayout.Rect panel = layout.compassPanel();
        if (panel.isEmpty()) return;
        g.m_280509_(panel.left(), panel.top(), panel.right(), panel.bottom(), 0x99101016);
        int dx = bearingX;
        int dz = bearingZ;
        int icon = Math.max(16, panel.height() - 8);
        int iconX = panel.left() + 4;
        int iconY = panel.top() + (panel.height() - icon) / 2;
        g.m_280411_(compassTexture(dx, dz), iconX, iconY,
                icon, icon, 0, 0, 16, 16, 16, 16);
        int textLeft = iconX + icon + 6;
        int textWidth = panel.right() - textLeft - 4;
        drawText(g, fit(Component.m_237115_("cardbattle.ui.compass.title"), textWidth),
                textLeft, panel.top() + 4, 0xFFAAAAAA, true);
        drawText(g, fit(compassLabel(dx, dz), textWidth),
                textLeft, panel.top() + 4 + BattleLayout.LINE, 0xFFFFFFFF, true);
    }

    /**
     * Picks the compass texture by frame number padded to two digits: frame 5 gives compass_05.
     */
    private static ResourceLocation compassTexture(int dx, int dz) {
        int frame = CompassFrames.frameFor(dx, dz);
        return new ResourceLocation("minecraft",
                String.format(Locale.ROOT, "textures/item/compass_%02d.png", frame));
    }

    /**
     * An opponent in view overrides the direction, and a zero offset means the direction is
     * unknown. A negative z reads as north and a positive z as south, and the sign of x adds east
     * or west, so (2, -1) is north_east. When z is 0 here, x cannot also be 0, so its sign picks
     * east or west.
     */
    private Component compassLabel(int dx, int dz) {
        if (view.opponentVisible()) return Component.m_237115_("cardbattle.ui.compass.in_view");
        if (dx == 0 && dz == 0) return Component.m_237115_("cardbattle.ui.compass.unknown");
        String key;
        if (dz < 0) {
            key = dx > 0 ? "north_east" : dx < 0 ? "north_west" : "north";
        } else if (dz > 0) {
            key = dx > 0 ? "south_east" : dx < 0 ? "south_west" : "south";
        } else {
            key = dx > 0 ? "east" : "west";
        }
        return Component.m_237115_("cardbattle.ui.compass." + key);
    }

    /**
     * Turn label, right-aligned 24 pixels from the right edge.
     */
    private void drawTitle(GuiGraphics g) {
        Component title = Component.m_237110_("cardbattle.ui.title", view.turnNumber());
        drawText(g, title, f_96543_ - 24 - textWidth(title), 24, 0x00FFFFFF, true);
    }

    private void drawOpponentIdentity(GuiGraphics g, int mouseX, int mouseY) {
        drawIdentity(g, layout.opponentIdentity(), true, opponentLabel(), view.opponentHealth(),
                view.opponentHunger(), view.opponentTemporaryHealth(),
                view.opponentEquipment(), mouseX, mouseY);
    }

    private void drawOwnIdentity(GuiGraphics g, int mouseX, int mouseY) {
        drawIdentity(g, layout.ownIdentity(), false, view.playerName(), view.health(),
                view.hunger(), view.temporaryHealth(), view.ownEquipment(), mouseX, mouseY);
    }

    /**
     * Fills an identity box: avatar, four empty status slots, equipment, then the name, a health
     * line and a hunger line. Values show one decimal place, and temporary health is added after
     * health only when it is positive.
     */
    private void drawIdentity(GuiGraphics g, BattleLayout.Rect rect, boolean opponent,
                              String name, double health, double hunger,
                              double temporaryHealth, List<BattleNetwork.EquipmentView> equipment,
                              int mouseX, int mouseY) {
        g.m_280509_(rect.left(), rect.top(), rect.right(), rect.bottom(), 0x88101016);
        BattleLayout.IdentityParts parts = BattleLayout.identityParts(rect, opponent, layout);

        drawAvatar(g, parts.avatar(), opponent);
        drawEmptySlots(g, parts.statusRow(), 4);
        drawEquipment(g, parts.equipment(), equipment, mouseX, mouseY);

        BattleLayout.Rect values = parts.values();
        int lineY = values.top();
        drawText(g, fit(name, values.width()), values.left(), lineY, 0xFFFFD060, true);
        lineY += BattleLayout.LINE;
        MutableComponent healthValue =
                Component.m_237113_(fmt(health));
        if (temporaryHealth > 0) {
            healthValue.m_130946_("  ")
                    .m_7220_(Component.m_237110_("cardbattle.ui.status.temp", fmt(temporaryHealth)));
        }
        drawStatusLine(g, values.left(), lineY, values.width(), HEART_ICON_U, HEART_ICON_V,
                healthValue);
        drawStatusLine(g, values.left(), lineY + BattleLayout.LINE, values.width(), HUNGER_ICON_U, HUNGER_ICON_V,
                Component.m_237113_(fmt(hunger)));
    }

    /**
     * Draws a HUD icon followed by the value, cut to the width left after the icon and gap.
     */
    private void drawStatusLine(GuiGraphics g, int x, int y, int width,
                                int iconU, int iconV, Component value) {
        g.m_280218_(HUD_ICONS, x, y, iconU, iconV, STATUS_ICON_SIZE, STATUS_ICON_SIZE);
        int textX = x + STATUS_ICON_SIZE + STATUS_ICON_GAP;
        int room = Math.max(0, width - STATUS_ICON_SIZE - STATUS_ICON_GAP);
        drawText(g, fit(value, room), textX, y, 0xFFFFFFFF, true);
    }

    /**
     * Runs queued attack animations one at a time. When one ends, it starts the target's hurt tint
     * if damage was dealt, clears itself and calls itself again, so the next one starts in the
     * same frame. Sweeps draw over the board centre, arrows and tridents fly toward the target
     * avatar, and any other type only waits out its duration.
     */
    private void drawAttackVisual(GuiGraphics g) {
        long now = Util.m_137550_();
        if (activeAttackVisual == null && !attackVisualQueue.isEmpty()) {
            activeAttackVisual = attackVisualQueue.removeFirst();
            activeAttackVisualStartMillis = now;
        }
        if (activeAttackVisual == null) return;
        long elapsed = now - activeAttackVisualStartMillis;
        int type = activeAttackVisual.type();
        long duration = AttackVisualTiming.millisFor(type);
        if (elapsed >= duration) {
            // Our attack hurts the opponent's avatar, and the opponent's attack hurts ours.
            if (activeAttackVisual.damaged()) {
                if (activeAttackVisual.mine()) {
                    opponentHurtFlashStartMillis = now;
                } else {
                    ownHurtFlashStartMillis = now;
                }
            }
            activeAttackVisual = null;
            drawAttackVisual(g);
            return;
        }

        float progress = Math.max(0f, Math.min(1f, elapsed / (float) duration));
        if (type == AttackAnimationType.SWEEP) {
            BattleLayout.Rect board = layout.map();
            boolean boardKnown = !board.isEmpty();
            PlayedCardAnimation.Point anchor = new PlayedCardAnimation.Point(
                    boardKnown ? board.left() + board.width() / 2f : f_96543_ / 2f,
                    boardKnown ? board.top() + board.height() / 2f : f_96544_ / 2f);
            // The sweep's size depends on the avatar size and the board width, or on 40% of the
            // screen width when the board has no area.
            int available = boardKnown ? board.width() : Math.round(f_96543_ * 0.4f);
            drawSwordSweep(g, anchor, SwordSweepAnimation.size(layout.avatarSize(), available), progress);
            return;
        }

        if (type == AttackAnimationType.ARROW || type == AttackAnimationType.THROWN_TRIDENT) {
            BattleLayout.Rect ownHand = layout.handArea();
            BattleLayout.Rect opponentHand = layout.opponentHandRow();
            PlayedCardAnimation.Point start;
            PlayedCardAnimation.Point end;
            // Our projectile starts near the top of our hand area; the opponent's starts at the
            // middle of their hand row.
            if (activeAttackVisual.mine()) {
                start = new PlayedCardAnimation.Point(
                        ownHand.left() + ownHand.width() * 0.5f,
                        ownHand.top() + ownHand.height() * 0.15f);
                end = new PlayedCardAnimation.Point(
                        opponentHand.left() + opponentHand.width() * 0.5f,
                        opponentHand.top() + opponentHand.height() * 0.5f);
            } else {
                start = new PlayedCardAnimation.Point(
                        opponentHand.left() + opponentHand.width() * 0.5f,
                        opponentHand.top() + opponentHand.height() * 0.5f);
                end = new PlayedCardAnimation.Point(
                        ownHand.left() + ownHand.width() * 0.5f,
                        ownHand.top() + ownHand.height() * 0.15f);
            }

            PlayedCardAnimation.Point projectilePoint = PlayedCardAnimation.glide(start, end, progress);
            BattleLayout.IdentityParts targetIdentity = activeAttackVisual.mine()
                    ? BattleLayout.identityParts(layout.opponentIdentity(), true, layout)
                    : BattleLayout.identityParts(layout.ownIdentity(), false, layout);
            BattleLayout.Rect targetAvatar = targetIdentity.avatar();
            PlayedCardAnimation.Point avatarTarget = new PlayedCardAnimation.Point(
                    targetAvatar.left() + targetAvatar.width() / 2f,
                    targetAvatar.top() + targetAvatar.height() / 2f);
            // The projectile glides from its start toward the centre of the target's avatar and is
            // turned to face it.
            projectilePoint = PlayedCardAnimation.glide(start, avatarTarget, progress);
            drawFlyingWeapon(g, projectilePoint, avatarTarget, type);
        }
    }

    /**
     * Draws the sweep texture rotated about the anchor and revealed from the left. With reveal 0.5
     * on a 32-pixel sweep, a 16-pixel slice is drawn from the first 8 texels. Nothing is drawn
     * when it is invisible or under a pixel wide. Colour and pose are restored in finally.
     */
    private void drawSwordSweep(GuiGraphics g, PlayedCardAnimation.Point anchor,
                                int size, float progress) {
        SwordSweepAnimation.Shape shape = SwordSweepAnimation.shape(progress);
        float full = size * shape.scale();
        if (shape.alpha() <= 0f || full * shape.reveal() < 1f) return;

        int side = Math.max(1, Math.round(full));
        int slice = Math.max(1, Math.round(full * shape.reveal()));
        int sourceWidth = Math.max(1, Math.round(16f * shape.reveal()));
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(anchor.x(), anchor.y(), 520f);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(shape.angleDegrees()));
        g.m_280246_(1f, 1f, 1f, shape.alpha());
        try {
            g.m_280411_(SWEEP_TEXTURE, -side / 2, -side / 2, slice, side,
                    0f, 0f, sourceWidth, 16, 16, 16);
        } finally {
            g.m_280246_(1f, 1f, 1f, 1f);
            g.m_280168_().m_85849_();
        }
    }

    /**
     * Turns the item to point from its position toward the target. atan2 gives the angle of travel
     * and 90 degrees is added, so a target straight to the right gives 90.
     */
    private void drawFlyingWeapon(GuiGraphics g, PlayedCardAnimation.Point point,
                                  PlayedCardAnimation.Point target, int type) {
        ItemStack projectile = type == AttackAnimationType.ARROW ? ARROW_PROJECTILE : TRIDENT_PROJECTILE;
        float dx = target.x() - point.x();
        float dy = target.y() - point.y();
        float rotation = (float) Math.toDegrees(Math.atan2(dy, dx)) + 90;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(point.x(), point.y(), 520f);
        g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(rotation));
        float scale = AttackVisualTiming.projectileScale(type);
        g.m_280168_().m_85841_(scale, scale, 1f);
        g.m_280480_(projectile, -8, -8);
        g.m_280168_().m_85849_();
    }

    /**
     * A start time of 0 means no flash. Otherwise the flash is active for AVATAR_HURT_FLASH_MILLIS
     * after it starts.
     */
    private boolean isHurtFlashActive(boolean opponent) {
        long started = opponent ? opponentHurtFlashStartMillis : ownHurtFlashStartMillis;
        long elapsed = Util.m_137550_() - started;
        return started > 0 && elapsed >= 0 && elapsed < AVATAR_HURT_FLASH_MILLIS;
    }

    /**
     * A red overlay whose alpha falls linearly from 150: at 250 ms of 500 it is 75.
     */
    private void drawHurtTint(GuiGraphics g, BattleLayout.Rect avatar, boolean opponent) {
        if (!isHurtFlashActive(opponent)) return;
        long started = opponent ? opponentHurtFlashStartMillis : ownHurtFlashStartMillis;
        float progress = (Util.m_137550_() - started) / (float) AVATAR_HURT_FLASH_MILLIS;
        int alpha = Math.max(0, Math.min(150, (int) (150f * (1f - progress))));
        g.m_280509_(avatar.left(), avatar.top(), avatar.right(), avatar.bottom(), (alpha << 24) | 0x00FF2020);
    }

    /**
     * A villager opponent shows the villager head at 80% of the box width, centred. Anyone else
     * shows a player face, or a grey box with '?' when no skin is known. The hurt tint goes over
     * whichever was drawn.
     */
    private void drawAvatar(GuiGraphics g, BattleLayout.Rect avatar, boolean opponent) {
        if (opponent && view.opponentIsVillager()) {
            int headWidth = Math.max(1, avatar.width() * 8 / 10);
            int x = avatar.left() + (avatar.width() - headWidth) / 2;
            g.m_280411_(VILLAGER_TEXTURE, x, avatar.top(), headWidth, avatar.height(),
                    VILLAGER_HEAD_U, VILLAGER_HEAD_V, VILLAGER_HEAD_W, VILLAGER_HEAD_H, 64, 64);
            drawHurtTint(g, avatar, opponent);
            return;
        }

        ResourceLocation skin = skinFor(opponent);
        if (skin == null) {
            g.m_280509_(avatar.left(), avatar.top(), avatar.right(), avatar.bottom(), 0xFF3A3A46);
            drawCenteredText(g, "?", avatar.left() + avatar.width() / 2,
                    avatar.top() + avatar.height() / 2 - 4, 0xFF9A9AA6);
            drawHurtTint(g, avatar, opponent);
            return;
        }
        PlayerFaceRenderer.m_280354_(g, skin, avatar.left(), avatar.top(), avatar.width());
        drawHurtTint(g, avatar, opponent);
    }

    /**
     * Our own skin comes from the local player and is null when there is none. The opponent's is
     * looked up by UUID and name and cached on success. A malformed UUID, a null result or a
     * thrown RuntimeException gives null, which drawAvatar shows as '?'.
     */
    private ResourceLocation skinFor(boolean opponent) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (!opponent) return minecraft.f_91074_ == null
                ? null : minecraft.f_91074_.m_108560_();
        UUID opponentId = parseUuid(view.opponentUuid());
        if (opponentId == null) return null;
        ResourceLocation cached = SKIN_CACHE.get(opponentId);
        if (cached != null) return cached;
        try {
            ResourceLocation skin = minecraft.m_91109_().m_240306_(
                    new GameProfile(opponentId, view.opponentName()));
            if (skin != null) SKIN_CACHE.put(opponentId, skin);
            return skin;
        } catch (RuntimeException unavailable) {
            return null;
        }
    }

    /**
     * Returns null instead of throwing for a malformed id.
     */
    private static UUID parseUuid(String value) {
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }

    /**
     * Draws slot outlines stepping by slotSize plus slotGap, with an inner darker fill one pixel
     * in.
     */
    private void drawEmptySlots(GuiGraphics g, BattleLayout.Rect row, int slots) {
        for (int i = 0; i < slots; i++) {
            int x = row.left() + i * (layout.slotSize() + layout.slotGap());
            g.m_280509_(x, row.top(), x + layout.slotSize(), row.bottom(), 0x55FFFFFF);
            g.m_280509_(x + 1, row.top() + 1, x + layout.slotSize() - 1, row.bottom() - 1, 0x44000000);
        }
    }

    /**
     * Maps equipment by slot name (a later duplicate replaces an earlier one) and draws a frame
     * for every EQUIP_ORDER slot. Where a known item is present it adds the icon scaled to the
     * slot, the wear bar, a red tint when broken, and a hover tooltip.
     */
    private void drawEquipment(GuiGraphics g, BattleLayout.Rect row,
                               List<BattleNetwork.EquipmentView> equipment, int mouseX, int mouseY) {
        Map<String, BattleNetwork.EquipmentView> bySlot = new HashMap<>();
        for (BattleNetwork.EquipmentView item : equipment) bySlot.put(item.slot(), item);
        for (int i = 0; i < EQUIP_ORDER.size(); i++) {
            int x = row.left() + i * (layout.slotSize() + layout.slotGap());
            g.m_280509_(x, row.top(), x + layout.slotSize(), row.bottom(), 0x55FFFFFF);
            g.m_280509_(x + 1, row.top() + 1, x + layout.slotSize() - 1, row.bottom() - 1, 0x44000000);
            BattleNetwork.EquipmentView item = bySlot.get(EQUIP_ORDER.get(i));
            if (item == null) continue;
            ItemStack stack = stackFor(item.itemId());
            if (stack.m_41619_()) continue;
            // Item icons are 16 pixels, so a 24-pixel slot scales them by 1.5.
            float iconScale = layout.slotSize() / 16f;
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(x, row.top(), 0f);
            g.m_280168_().m_85841_(iconScale, iconScale, 1f);
            g.m_280480_(stack, 0, 0);
            g.m_280168_().m_85849_();
            if (DurabilityBar.visible(item.maxDurability())) {
                // The wear bar's scale is a whole number, at least 1: a 24-pixel slot gives 1.
                int barScale = Math.max(1, layout.slotSize() / 16);
                drawDurabilityBarOverlay(g,
                        DurabilityBar.track(iconBox(x + layout.slotSize() / 2,
                                row.top() + layout.slotSize() / 2, barScale),
                                new BattleLayout.Rect(x, row.top(),
                                        x + layout.slotSize(), row.bottom()), barScale),
                        item.durability(), item.maxDurability());
            }
            if (item.broken()) {
                g.m_280509_(x, row.top(), x + layout.slotSize(), row.bottom(), 0x99FF4040);
            }
            boolean hovered = mouseX >= x && mouseX < x + layout.slotSize()
                    && mouseY >= row.top() && mouseY < row.bottom();
            if (hovered) {
                List<Component> lines = new ArrayList<>();
                lines.add(stack.m_41786_());
                // The tooltip shows current of max durability when the max is positive, and only
                // the current value otherwise.
                lines.add(item.maxDurability() > 0
                        ? Component.m_237110_("cardbattle.ui.status.durability_of",
                                item.durability(), item.maxDurability())
                        : Component.m_237110_("cardbattle.ui.status.durability", item.durability()));
                if (item.broken()) lines.add(Component.m_237115_("cardbattle.ui.status.broken"));
                pendingTooltip = lines;
            }
        }
    }

    /**
     * Turns an item id into a stack. It gives the empty stack when parsing yields null or when the
     * registry's item makes an empty stack.
     */
    private static ItemStack stackFor(String itemId) {
        ResourceLocation id = ResourceLocation.m_135820_(itemId);
        if (id == null) return ItemStack.f_41583_;
        ItemStack stack = new ItemStack(BuiltInRegistries.f_257033_.m_7745_(id));
        return stack.m_41619_() ? ItemStack.f_41583_ : stack;
    }

    /**
     * A villager opponent, or one without a name, is labelled with the translated villager name.
     */
    private String opponentLabel() {
        if (view.opponentIsVillager() || view.opponentName().isEmpty()) {
            return Component.m_237115_("entity.minecraft.villager").getString();
        }
        return view.opponentName();
    }

    /**
     * Draws one back per card in the opponent's hand, centred in the row, with a stride from
     * OpponentHandLayout so backs can overlap when space is short, and a count label below the
     * row.
     */
    private void drawOpponentHand(GuiGraphics g) {
        BattleLayout.Rect row = layout.opponentHandRow();
        Component label = Component.m_237110_("cardbattle.ui.hand.opponent",
                view.opponentHandSize(), view.opponentHandCards());
        int backWidth = layout.backWidth();
        int count = view.opponentHandSize();
        int stride = OpponentHandLayout.strideFor(row.width(), count, backWidth, BACK_GAP);
        int total = OpponentHandLayout.totalWidth(count, backWidth, stride);
        int x = row.left() + Math.max(0, (row.width() - total) / 2);
        for (int i = 0; i < count; i++) {
            drawCardBack(g, x + i * stride, row.top(), backWidth,
                    row.bottom() - row.top());
        }
        drawText(g, label, row.left() + (row.width() - textWidth(label)) / 2,
                row.bottom() + 3, 0xFFBBBBBB, true);
    }

    /**
     * Square of the given size, centred horizontally on centreX and vertically in the cell: a cell
     * of 20 and a size of 12 put its top 4 pixels below the cell top.
     */
    private static BattleLayout.Rect markerFace(int centreX, int cellTop, int cell, int size) {
        int left = centreX - size / 2;
        int top = cellTop + (cell - size) / 2;
        return new BattleLayout.Rect(left, top, left + size, top + size);
    }

    /**
     * The two-diamond mark is added only when the back is at least 8 pixels on its shorter side.
     * The outer radius is a tenth of that side, so 40 gives radius 4 and an inner radius of 2.
     */
    private void drawCardBack(GuiGraphics g, int x, int y, int backWidth, int backHeight) {
        BattleUiRenderer.drawCardBackFrame(g, x, y, backWidth, backHeight);
        int shorter = Math.min(backWidth, backHeight);
        if (shorter < 8) return;
        int centreX = x + backWidth / 2;
        int centreY = y + backHeight / 2;
        int core = Math.max(1, shorter / 10);
        drawDiamond(g, centreX, centreY, core, CardFaceTheme.BACK_MARK_CORE);
        drawDiamond(g, centreX, centreY, Math.max(1, core / 2), CardFaceTheme.BACK_MARK_EDGE);
    }

    /**
     * Fills one row for each dy with half-width radius minus |dy|, giving a diamond 2 times radius
     * plus 1 rows tall.
     */
    private static void drawDiamond(GuiGraphics g, int centreX, int centreY, int radius, int colour) {
        for (int dy = -radius; dy <= radius; dy++) {
            int half = radius - Math.abs(dy);
            g.m_280509_(centreX - half, centreY + dy,
                    centreX + half + 1, centreY + dy + 1, colour);
        }
    }

    /**
     * Draws the visible grid around the player, who is always in cell (3, 3). Cell (row, col)
     * reads view.chunks() at (row+1)*9 + (col+1), so the shown grid sits one cell inside a 9-wide
     * list; row 0, col 0 reads index 10. It also records the hovered index for the chunk panel.
     */
    private void drawMap(GuiGraphics g, int mouseX, int mouseY) {
        BattleLayout.Rect map = layout.map();
        int cell = layout.cellSize();
        int centre = 3;
        int hovered = -1;

        for (int row = 0; row < BattleLayout.MAP_CELLS; row++) {
            for (int col = 0; col < BattleLayout.MAP_CELLS; col++) {
                int index = (row + 1) * 9 + (col + 1);
                int x = map.left() + col * cell;
                int y = map.top() + row * cell;
                BattleNetwork.ChunkView chunk = view.chunks().get(index);
                boolean isPlayer = col == centre && row == centre;
                boolean isSelected = hasSelectedMove && col == centre + selectedDx && row == centre + selectedDz;
                boolean isOpponent = view.opponentVisible()
                        && col == centre + view.opponentOffsetX()
                        && row == centre + view.opponentOffsetZ();
                // World chunk coordinates of the cell, offset from the player's own position in
                // the view.
                int mapX = view.ownX() + col - centre;
                int mapZ = view.ownZ() + row - centre;
                boolean offMap = Math.abs(mapX) > MAP_HALF_EXTENT
                        || Math.abs(mapZ) > MAP_HALF_EXTENT;
                // Subtracting the player's position again leaves col minus 3 and row minus 3, so
                // this is true when both are within VISION_EXTENT of the centre cell.
                boolean inVision = Math.abs(mapX - view.ownX()) <= VISION_EXTENT
                        && Math.abs(mapZ - view.ownZ()) <= VISION_EXTENT;
                // Fog covers only on-map cells that the server marks invisible and that are
                // outside vision.
                boolean warFog = !offMap && !chunk.visible() && !inVision;

                // Colour precedence: off-map, then fog, then invisible, then unknown biome, then
                // the biome's colour made opaque.
                int color;
                if (offMap) {
                    color = 0xFF1E1E26;
                } else if (warFog) {
                    color = 0xFF4A4F55;
                } else if (!chunk.visible()) {
                    color = 0xFF3A3A44;
                } else if (chunk.biomeId().isEmpty()) {
                    color = 0xFF555B61;
                } else {
                    color = MapCellColor.opaque(cellColor(chunk.biomeId()));
                }
                // Cells are drawn one pixel short of the pitch, which leaves a grid line between
                // them.
                g.m_280509_(x, y, x + cell - 1, y + cell - 1, color);
                // Off-map cells get diagonal stripes every 6 pixels.
                if (offMap) {
                    for (int stripe = 0; stripe < cell; stripe += 6) {
                        g.m_280509_(x + stripe, y + cell - 1 - Math.min(cell, stripe + 2),
                                x + Math.min(cell - 1, stripe + 2), y + cell - 1, 0xFF34343E);
                    }
                } else if (warFog) {
                    // Fog cells get dots every 4 pixels, with alternate rows shifted by 2 pixels.
                    for (int dotY = 2; dotY < cell - 2; dotY += 4) {
                        for (int dotX = 2 + (dotY % 8 == 2 ? 0 : 2); dotX < cell - 2; dotX += 4) {
                            g.m_280509_(x + dotX, y + dotY, x + dotX + 1, y + dotY + 1, 0xFF5A6068);
                        }
                    }
                }
                if (isSelected) drawSelectionBorder(g, x, y, cell);

                // When both markers share a cell they may be drawn side by side.
                boolean split = MapMarkers.canSplit(cell, isPlayer, isOpponent);
                // A face size of 0 falls back to a P or O letter instead of an avatar.
                int face = MapMarkers.faceSize(cell, split);
                if (isPlayer) {
                    int px = MapMarkers.playerX(x, cell, split);
                    if (face > 0) drawAvatar(g, markerFace(px, y, cell, face), false);
                    else drawCenteredText(g, "P", px, y + cell / 2 - 4, 0x00FFFFFF);
                }
                if (isOpponent) {
                    int ox = MapMarkers.opponentX(x, cell, split);
                    if (face > 0) drawAvatar(g, markerFace(ox, y, cell, face), true);
                    else drawCenteredText(g, "O", ox, y + cell / 2 - 4, 0x00FFFFFF);
                }
                // The hover test uses the same inner area as the fill, so the grid line between
                // cells hovers nothing.
                if (mouseX >= x && mouseX < x + cell - 1
                        && mouseY >= y && mouseY < y + cell - 1) {
                    hovered = index;
                }
            }
        }
        // The hovered index is decoded back into a cell: index 10 gives row 0, col 0. The hover
        // border is skipped on the selected cell so that the selection border stays clear.
        if (hovered >= 0) {
            int hoveredRow = hovered / 9 - 1;
            int hoveredCol = hovered % 9 - 1;
            boolean isSelectedCell = hasSelectedMove
                    && hoveredCol == centre + selectedDx && hoveredRow == centre + selectedDz;
            if (!isSelectedCell) {
                drawHoverBorder(g, map.left() + hoveredCol * cell, map.top() + hoveredRow * cell, cell);
            }
        }
        hoveredCell = hovered;
    }

    /**
     * Describes the hovered cell, or the player's own chunk at index 40, the centre of the 9-wide
     * list, when nothing is hovered. Local coordinates are measured from that centre, so index 41
     * is (1, 0). An invisible chunk shows fog text and a visible chunk without a biome says its
     * terrain is not loaded. Otherwise the panel shows the biome, gather stats and treasure, and
     * each line says unknown when the server has not sent that information.
     */
    private void drawChunkPanel(GuiGraphics g) {
        BattleLayout.Rect panel = layout.chunkPanel();
        if (panel.isEmpty()) return;
        boolean ownChunk = hoveredCell < 0;
        int inspected = ownChunk ? 40 : hoveredCell;
        BattleNetwork.ChunkView chunk = view.chunks().get(inspected);
        int localX = inspected % 9 - 4;
        int localZ = inspected / 9 - 4;
        int textLeft = panel.left() + 4;
        int textWidth = panel.width() - 8;

        g.m_280509_(panel.left(), panel.top(), panel.right(), panel.bottom(), 0x99101016);
        Component title = Component.m_237110_(ownChunk
                ? "cardbattle.ui.chunk.title_own" : "cardbattle.ui.chunk.title", localX, localZ);
        drawText(g, fit(title, textWidth), textLeft, panel.top() + 3, 0xFFFFD060, true);

        int y = panel.top() + 15;
        if (!chunk.visible()) {
            drawText(g, Component.m_237115_("cardbattle.ui.chunk.war_fog"), textLeft, y, 0xFFAAAAAA, true);
            drawText(g, Component.m_237115_("cardbattle.ui.chunk.not_discovered"),
                    textLeft, y + 10, 0xFF888888, true);
            return;
        }
        if (chunk.biomeId().isEmpty()) {
            drawText(g, Component.m_237115_("cardbattle.ui.chunk.terrain_not_loaded"),
                    textLeft, y, 0xFFAAAAAA, true);
            return;
        }
        drawText(g, fit(biomeName(chunk.biomeId()), textWidth), textLeft, y, 0xFFFFFFFF, true);
        y += BattleLayout.LINE;

        Component stats = chunk.gatherInfoKnown()
                ? Component.m_237110_("cardbattle.ui.chunk.line",
                chunk.gatherAttempts(), chunk.wallLayers(), chunk.lavaLayers())
                : Component.m_237115_("cardbattle.ui.chunk.gather_unknown");
        drawText(g, fit(stats, textWidth), textLeft, y, 0xFFDDDDDD, true);
        y += BattleLayout.LINE;

        Component treasure = chunk.structureInfoKnown()
                ? Component.m_237115_(chunk.treasureDiscovered()
                ? "cardbattle.ui.chunk.treasure_found" : "cardbattle.ui.chunk.treasure_none")
                : Component.m_237115_("cardbattle.ui.chunk.structures_unknown");
        drawText(g, fit(treasure, textWidth), textLeft, y,
                (chunk.structureInfoKnown() && chunk.treasureDiscovered()) ? 0xFF9CE29C : 0xFF999999, true);
    }

    /**
     * Draws the panel background from the cropped vanilla texture with blending on, then the
     * panel's contents, then any refusal message.
     */
    private void drawFloatingPanel(GuiGraphics g, int mouseX, int mouseY) {
        BattleLayout.Rect panel = panelRect();
        ResourceLocation texture = openPanel == PanelGestures.Panel.CRAFT
                ? CRAFT_TEXTURE : SMELT_TEXTURE;
        com.mojang.blaze3d.systems.RenderSystem.enableBlend();
        com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
        g.m_280411_(texture, panel.left(), panel.top(),
                layout.panelWidth(), layout.panelHeight(), 0, 0,
                BattleLayout.VANILLA_PANEL_WIDTH, BattleLayout.PANEL_CROP_HEIGHT,
                BattleLayout.VANILLA_TEXTURE_SIZE, BattleLayout.VANILLA_TEXTURE_SIZE);
        com.mojang.blaze3d.systems.RenderSystem.disableBlend();
        if (openPanel == PanelGestures.Panel.CRAFT) {
            drawCraftingPanel(g, panel, mouseX, mouseY);
        } else {
            drawSmeltingPanel(g, panel, mouseX, mouseY);
        }
        drawPanelRefusal(g, panel);
    }

    /**
     * Asks PanelGestures whether the newest own failure should show in this panel. The answer
     * depends on which panel was open when it was seen, whether the turn is still the same, and
     * how long ago it arrived. When it should, the failure is drawn in red near the panel's
     * bottom.
     */
    private void drawPanelRefusal(GuiGraphics g, BattleLayout.Rect panel) {
        if (panel.isEmpty()) return;
        List<BattleNetwork.ActionView> actions = view.actions();
        BattleNetwork.ActionView failure = newestFailure(actions);
        String newestKind = failure == null ? "" : failure.kind();
        String newestText = failure == null ? ""
                : refusalComponent(failure.reasonKey(), failure.itemId()).getString();
        Optional<String> refusal = PanelGestures.panelRefusal(
                openPanel, refusalPanel, newestKind, newestText,
                view.turnNumber() == refusalTurn, System.currentTimeMillis() - refusalSeenAt);
        if (refusal.isEmpty()) return;
        drawText(g, fit(refusal.get(), panel.width() - 12), panel.left() + 6,
                panel.bottom() - BattleLayout.LINE - 3, 0xFFE07070, true);
    }

    /**
     * Builds the refusal text: a literal when it is not translatable, otherwise a translation
     * whose argument, when present, is turned into a display name through feedEntryName.
     */
    private Component refusalComponent(String reasonKey, String itemId) {
        PanelGestures.RefusalText text = PanelGestures.refusalText(reasonKey, itemId);
        if (!text.translatable()) return Component.m_237113_(text.key());
        return text.argument().isEmpty() ? Component.m_237115_(text.key())
                : Component.m_237110_(text.key(), feedEntryName(text.argument()));
    }

    /**
     * Where the panel goes depends on the positions of the craft and smelt buttons and on the
     * screen size.
     */
    private BattleLayout.Rect panelRect() {
        return BattleLayout.floatingPanel(layout.craftButton(), layout.smeltButton(), layout, f_96543_, f_96544_);
    }

    private void closePanel() {
        setPanel(PanelGestures.Panel.NONE);
    }

    /**
     * A red '!' square, at least 12 pixels or 9 per panel scale step, placed just above the slot
     * and kept at or below the screen top.
     */
    private void drawPanelWarningBadge(GuiGraphics g, BattleLayout.Rect slot) {
        int size = Math.max(12, layout.panelScale() * 9);
        int left = slot.left() + slot.width() / 2 - size / 2;
        int top = Math.max(0, slot.top() - size - 2);
        g.m_280509_(left, top, left + size, top + size, 0xFFB02020);
        drawCenteredText(g, "!", left + size / 2, top + (size - BattleLayout.LINE) / 2, 0xFFFFFFFF);
    }

    /**
     * Draws the predicted grid rather than the server's, so queued gestures show at once. The
     * result slot shows the server's preview only when nothing is queued, because that preview
     * does not yet reflect the queued gestures.
     */
    private void drawCraftingPanel(GuiGraphics g, BattleLayout.Rect panel, int mouseX, int mouseY) {
        List<BattleLayout.Rect> slots = BattleLayout.craftingGridSlots(panel, layout.panelScale());
        for (int i = 0; i < slots.size(); i++) {
            BattleLayout.Rect slot = slots.get(i);
            CraftingPointer.Pile pile = craftDisplay.slots().get(i);
            String itemId = pile.item();
            drawSlotItem(g, slot, itemId);
            int reserved = pile.count();
            if (reserved > 1 && !itemId.isBlank()) {
                String label = String.valueOf(reserved);
                drawText(g, label, slot.right() - 2 - textWidth(label),
                        slot.bottom() - BattleLayout.LINE - 1, 0xFFFFFFFF, true);
            }

            // Highlights slots swept by a drag made with the cursor held, and the slot under the
            // pointer whenever the cursor holds items. && binds tighter than ||, so either
            // condition alone lights the slot.
            if (craftPressOrigin == PanelGestures.CraftOrigin.GRID_WITH_CURSOR
                    && (craftDragMask & (1 << i)) != 0
                    || !craftDisplay.cursor().empty() && inside(slot, mouseX, mouseY)) {
                g.m_280509_(slot.left(), slot.top(), slot.right(), slot.bottom(), 0x80FFFFFF);
            }
        }
        ItemStack preview = craftQueue.isEmpty()
                ? stackFor(view.craftPreviewItemId()) : ItemStack.f_41583_;
        BattleLayout.Rect result = BattleLayout.craftingResultSlot(panel, layout.panelScale());
        if (!preview.m_41619_())
            drawSlotStack(g, result, preview, view.craftPreviewCount());
        // Warns when the crafted output would not fit in the hand.
        if (craftQueue.isEmpty() && craftWouldOverflow()) drawPanelWarningBadge(g, result);
        boolean ready = !preview.m_41619_() && view.activeTurn();
    }

    /**
     * Draws a count right-aligned in the slot, only when it is above 1.
     */
    private void drawSlotCount(GuiGraphics g, BattleLayout.Rect slot, int count) {
        if (count <= 1) return;
        String label = String.valueOf(count);
        drawText(g, label, slot.right() - 2 - textWidth(label), slot.bottom() - BattleLayout.LINE - 1,
                0xFFFFFFFF, true);
    }

    /**
     * Shows '×N' centred above the panel for a positive furnace count, on a dark backing with a
     * coloured top rule.
     */
    private void drawFurnaceCountBadge(GuiGraphics g, BattleLayout.Rect panel) {
        int count = view.furnaceCount();
        if (count <= 0) return;
        String text = "\u00d7" + count;
        int centerX = panel.left() + panel.width() / 2;
        int y = Math.max(1, panel.top() - BattleLayout.LINE - 3);
        int halfWidth = f_96547_.m_92895_(text) / 2 + 3;
        g.m_280509_(centerX - halfWidth, y - 1, centerX + halfWidth, y + BattleLayout.LINE, 0xCC101016);
        g.m_280509_(centerX - halfWidth, y - 1, centerX + halfWidth, y, 0xFFE0A070);
        drawCenteredText(g, text, centerX, y, 0xFFE0A070);
    }

    /**
     * Draws the staged input and fuel with their counts, lights the flame area when ignition is
     * possible and draws the flame while the phase is lit. Slots under a material drag are
     * highlighted unless smelting has locked them. The output shows the real product, darkened
     * when it cannot be taken now, or a recipe preview while LOADED.
     */
    private void drawSmeltingPanel(GuiGraphics g, BattleLayout.Rect panel, int mouseX, int mouseY) {
        BattleLayout.Rect input = BattleLayout.smeltingInputSlot(panel, layout.panelScale());
        BattleLayout.Rect fuel = BattleLayout.smeltingFuelSlot(panel, layout.panelScale());
        BattleLayout.Rect flame = BattleLayout.smeltingFlameArea(panel, layout.panelScale());
        BattleLayout.Rect output = BattleLayout.smeltingOutputSlot(panel, layout.panelScale());

        drawSlotItem(g, input, smeltInputItemId());
        drawSlotCount(g, input, view.furnaceInputCount());
        drawSlotItem(g, fuel, smeltFuelItemId());
        drawSlotCount(g, fuel, view.furnaceFuelCount());
        drawFurnaceCountBadge(g, panel);

        if (mayIgniteNow()) {
            g.m_280509_(flame.left(), flame.top(), flame.right(), flame.bottom(), 0x80FFFFFF);
        }
        if (FurnaceFlame.lit(smeltPhase())) {
            com.mojang.blaze3d.systems.RenderSystem.enableBlend();
            com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
            g.m_280411_(SMELT_TEXTURE, flame.left(), flame.top(), flame.width(), flame.height(),
                    176, 0, 14, 14, BattleLayout.VANILLA_TEXTURE_SIZE, BattleLayout.VANILLA_TEXTURE_SIZE);
            com.mojang.blaze3d.systems.RenderSystem.disableBlend();
        }
        if (draggingCard && isMaterialDrag() && !isSmeltLocked()) {
            if (inside(input, mouseX, mouseY)) g.m_280509_(
                    input.left(), input.top(), input.right(), input.bottom(), 0x80FFFFFF);
            if (inside(fuel, mouseX, mouseY)) g.m_280509_(
                    fuel.left(), fuel.top(), fuel.right(), fuel.bottom(), 0x80FFFFFF);
        }

        ItemStack product = stackFor(view.furnaceProductItemId());
        if (!product.m_41619_()) {
            drawSlotStack(g, output, product, view.furnaceProductCount());
            if (!mayTakeProductNow()) {
                g.m_280509_(output.left(), output.top(), output.right(), output.bottom(), 0x90000000);
            }
        } else if ("LOADED".equals(smeltPhase())) {
            ItemStack preview = smeltPreview();
            if (!preview.m_41619_())
                drawSlotStack(g, output, preview, Math.max(1, smeltBatch()));
        }

        drawSmeltHint(g, panel);
        // The batch is re-clamped on every draw, so it follows the current input count and the
        // configured maximum, and it is always at least 1.
        smeltCount = Math.max(1, smeltBatch());
    }

    /**
     * Hint text by phase. READY changes when more materials are staged, LOADED changes when it is
     * not our turn, and any other phase asks the player to load the furnace.
     */
    private void drawSmeltHint(GuiGraphics g, BattleLayout.Rect panel) {
        String key = switch (smeltPhase()) {
            case "SMELTING" -> "cardbattle.ui.panel.smelt_running";
            case "READY" -> hasStagedMaterials()
                    ? "cardbattle.ui.panel.smelt_ready_more" : "cardbattle.ui.panel.smelt_ready";
            case "LOADED" -> view.activeTurn()
                    ? "cardbattle.ui.panel.smelt_light" : "cardbattle.ui.panel.smelt_not_your_turn";
            default -> "cardbattle.ui.panel.smelt_load";
        };
        drawText(g, fit(Component.m_237115_(key), panel.width() - 12), panel.left() + 6,
                panel.bottom() - 18 - 3, 0xFFD8D8D8, true);
    }

    /**
     * Looks up a recipe in the client world for the staged input and returns its result. It
     * returns empty when input or fuel is missing, no world is loaded, the input item is unknown,
     * no recipe matches or the lookup throws.
     */
    private ItemStack smeltPreview() {
        if (!canSmelt())
            return ItemStack.f_41583_;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null)
            return ItemStack.f_41583_;
        ItemStack input = stackFor(smeltInputItemId());
        if (input.m_41619_())
            return ItemStack.f_41583_;
        try {
            return minecraft.f_91073_.m_7465_()
                    .m_44015_(RecipeType.f_44108_, new SimpleContainer(input), minecraft.f_91073_)
                    .map(recipe -> recipe.m_8043_(minecraft.f_91073_.m_9598_()))
                    .orElse(ItemStack.f_41583_);
        } catch (RuntimeException unavailable) {
            return ItemStack.f_41583_;
        }
    }

    private int heldCount(String itemId) {
        if (itemId == null || itemId.isBlank()) return 0;
        int total = 0;
        for (BattleNetwork.HandCardView card : displayHand()) {
            if (itemId.equals(card.iconItemId())) total += card.count();
        }
        return total;
    }

    /**
     * SmeltCounts clamps the requested count against the input count and the configured
     * craft.max_batch.
     */
    private int smeltBatch() {
        return SmeltCounts.clamp(smeltCount, view.furnaceInputCount(), GameConfig.integer("craft.max_batch"));
    }

    /**
     * Smelting needs both an input and a fuel staged.
     */
    private boolean canSmelt() {
        return !smeltInputItemId().isEmpty() && !smeltFuelItemId().isEmpty();
    }

    private String describeItem(String itemId) {
        if (itemId.isEmpty()) return Component.m_237115_("cardbattle.ui.status.slot_empty").getString();
        ItemStack stack = stackFor(itemId);
        return stack.m_41619_() ? shortItemName(itemId) : stack.m_41786_().getString();
    }

    /**
     * Draws the item icon inside the slot's icon area; unknown items leave the slot blank.
     */
    private void drawSlotItem(GuiGraphics g, BattleLayout.Rect slot, String itemId) {
        ItemStack stack = stackFor(itemId);
        if (!stack.m_41619_()) {
            BattleLayout.Rect icon = BattleLayout.panelIconRect(slot, layout.panelScale());
            drawStackAt(g, stack, icon.left(), icon.top());
        }
    }

    /**
     * Like drawSlotItem but with a count badge, right-aligned 2 pixels in and drawn 3 pixels lower
     * than drawSlotCount's, only when the count is above 1.
     */
    private void drawSlotStack(GuiGraphics g, BattleLayout.Rect slot, ItemStack stack, int count) {
        if (stack.m_41619_()) return;
        BattleLayout.Rect icon = BattleLayout.panelIconRect(slot, layout.panelScale());
        drawStackAt(g, stack, icon.left(), icon.top());
        if (count <= 1) return;
        String text = String.valueOf(count);
        int textRight = slot.right() - 2;
        int textBottom = slot.bottom() - 4;
        int badgeWidth = textWidth(text);
        drawText(g, text, textRight - badgeWidth, textBottom - BattleLayout.LINE + 6, 0xFFFFFFFF, true);
    }

    /**
     * Draws a 16-pixel item scaled by panelScale with its top-left at (x, y), pushing and popping
     * the pose around it.
     */
    private void drawStackAt(GuiGraphics g, ItemStack stack, int x, int y) {
        float scale = layout.panelScale();
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x, y, 0f);
        g.m_280168_().m_85841_(scale, scale, 1f);
        g.m_280480_(stack, 0, 0);
        g.m_280168_().m_85849_();
    }

    private void drawPanelButton(GuiGraphics g, BattleLayout.Rect rect, Component label,
                                 boolean enabled, int mouseX, int mouseY) {
        boolean hovered = enabled && inside(rect, mouseX, mouseY);
        int side = Math.min(rect.width(), rect.height());
        BattleUiRenderer.drawSquareButton(g, enabled, hovered,
                rect.left() + (rect.width() - side) / 2,
                rect.top() + (rect.height() - side) / 2,
                side);
        drawCenteredText(g, fit(label, rect.width() - 4), rect.left() + rect.width() / 2,
                rect.top() + (rect.height() - BattleLayout.LINE) / 2, enabled ? 0xFFFFFFFF : 0xFFE0E0E0);
    }

    /**
     * Half-open test: the left and top edges count as inside, the right and bottom edges do not.
     */
    private static boolean inside(BattleLayout.Rect rect, double x, double y) {
        return x >= rect.left() && x < rect.right() && y >= rect.top() && y < rect.bottom();
    }

    /**
     * True when the dragged card can still be found and is a material.
     */
    private boolean isMaterialDrag() {
        BattleNetwork.HandCardView card = draggedCardId == null ? null : handCard(draggedCardId);
        return card != null && card.material();
    }

    /**
     * For crafting, the result slot counts only while the server shows a preview. For smelting,
     * the output slot always counts.
     */
    private boolean isOutputSlot(BattleLayout.Rect panel, double mouseX, double mouseY) {
        if (openPanel == PanelGestures.Panel.CRAFT) {
            return !view.craftPreviewItemId().isEmpty()
                    && inside(BattleLayout.craftingResultSlot(panel, layout.panelScale()), mouseX, mouseY);
        }
        return inside(BattleLayout.smeltingOutputSlot(panel, layout.panelScale()), mouseX, mouseY);
    }

    /**
     * Handles a left press inside the smelt panel and always reports it as handled. A press on
     * input or fuel starts a furnace press that is resolved on release, and with the modifier held
     * it also sets the half flag. A press on the flame starts a FLAME press.
     */
    private boolean handlePanelClick(BattleLayout.Rect panel, double mouseX, double mouseY) {
        // Off turn every press in the panel is absorbed without effect.
        if (!view.activeTurn()) return true;
        // Crafting presses are routed to craftMousePressed before this method is reached; this
        // check keeps the smelt logic out of the crafting panel.
        if (openPanel == PanelGestures.Panel.CRAFT) return true;

        if (inside(BattleLayout.smeltingInputSlot(panel, layout.panelScale()), mouseX, mouseY)) {
            // With the modifier, an input that can be picked up becomes a half drag. Otherwise a
            // half take-back for slot 0 is sent at once.
            if (Screen.m_96638_()) {
                if (!smeltInputItemId().isEmpty() && !isSmeltLocked()) {
                    panelDragHalf = true;
                    furnacePress = PanelGestures.FurnacePress.INPUT;
                    return true;
                }
                sendCommand(PanelGestures.halfTakeBackCommand(0, true));
                return true;
            }
            panelDragHalf = false;
            // An empty or locked input takes no press.
            if (!smeltInputItemId().isEmpty() && !isSmeltLocked()) {
                furnacePress = PanelGestures.FurnacePress.INPUT;
            }
            return true;
        }
        if (inside(BattleLayout.smeltingFlameArea(panel, layout.panelScale()), mouseX, mouseY)) {
            furnacePress = PanelGestures.FurnacePress.FLAME;
            return true;
        }
        // Unlike the input, fuel presses are not checked for an empty or locked slot here.
        if (inside(BattleLayout.smeltingFuelSlot(panel, layout.panelScale()), mouseX, mouseY)) {
            if (Screen.m_96638_()) {
                panelDragHalf = true;
                furnacePress = PanelGestures.FurnacePress.FUEL;
                return true;
            }
            panelDragHalf = false;
            furnacePress = PanelGestures.FurnacePress.FUEL;
            return true;
        }
        return true;
    }

    /**
     * Index of the grid slot under the pointer, or -1 when the pointer is on no slot.
     */
    private int craftSlotAt(double mouseX, double mouseY) {
        List<BattleLayout.Rect> slots =
                BattleLayout.craftingGridSlots(panelRect(), layout.panelScale());
        for (int i = 0; i < slots.size(); i++) {
            if (inside(slots.get(i), mouseX, mouseY)) return i;
        }
        return -1;
    }

    /**
     * A gesture without hand data, for every kind except PICK_HAND.
     */
    private static CraftGesture craftGesture(CraftingPointer.Kind kind, int slot, int button,
                                             int mask) {
        return new CraftGesture(kind, slot, button, mask, null, CraftingPointer.Pile.EMPTY);
    }

    /**
     * The cursor counts as held if the prediction shows items or a PICK_HAND is still queued.
     * PanelGestures uses this to decide whether a press over the hand returns the cursor.
     */
    private boolean craftCursorHeld() {
        if (!craftDisplay.cursor().empty()) return true;
        for (CraftGesture gesture : craftQueue) {
            if (gesture.kind() == CraftingPointer.Kind.PICK_HAND) return true;
        }
        return false;
    }

    /**
     * Routes presses while the crafting panel is open; only the left and right buttons are
     * handled. Inside the panel, the result slot may start a product drag, a grid slot records the
     * press and may queue a CLICK, and anything else is absorbed. Outside it, a press over the
     * hand may take the cursor back or pick a material card, and a left press elsewhere closes the
     * panel.
     */
    private boolean craftMousePressed(double mouseX, double mouseY, int button) {
        if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT && button != GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
            return false;
        }
        BattleLayout.Rect panel = panelRect();
        if (inside(panel, mouseX, mouseY)) {
            if (inside(BattleLayout.craftingResultSlot(panel, layout.panelScale()), mouseX, mouseY)) {
                if (!view.craftPreviewItemId().isEmpty() || !craftQueue.isEmpty()) {
                    // Only a left press starts a product drag; a right press on the result slot is
                    // absorbed.
                    if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) draggingProduct = true;
                    return true;
                }
            }
            int slot = craftSlotAt(mouseX, mouseY);
            if (slot >= 0 && view.activeTurn()) {
                boolean withCursor = !craftDisplay.cursor().empty();
                craftPressOrigin = PanelGestures.gridPressOrigin(
                        Screen.m_96638_(), withCursor);
                craftPressedSlot = slot;
                craftPressButton = button;
                // The pressed slot seeds the drag mask: slot 4 gives 0b10000.
                craftDragMask = 1 << slot;
                // A plain pick acts on press. The other origins wait for release, where
                // PanelGestures decides the gesture.
                if (craftPressOrigin == PanelGestures.CraftOrigin.GRID_PICK) {
                    queueCraft(craftGesture(CraftingPointer.Kind.CLICK, slot, button, 0));
                }
                return true;
            }
            return true;
        }

        int handIndex = cardAt(mouseX, mouseY);
        boolean overHandBand = inside(layout.handArea(), mouseX, mouseY);
        // Checked before any hand card pick, so while the cursor is held a press over the hand
        // prepares a return instead of picking another card.
        if (PanelGestures.handPressTakesTheCursorBack(overHandBand, craftCursorHeld())) {
            craftPressOrigin = PanelGestures.CraftOrigin.RETURN_TO_HAND;
            craftPressedSlot = -1;
            craftPressButton = button;
            craftDragMask = 0;
            return true;
        }

        if (handIndex >= 0 && view.activeTurn()) {
            BattleNetwork.HandCardView card = displayHand().get(handIndex);
            // Non-material cards are absorbed without effect.
            if (!card.material()) return true;
            UUID instance = UUID.fromString(card.instanceId());
            CraftingPointer.Pile pile = new CraftingPointer.Pile(
                    card.iconItemId(), card.count());
            queueCraft(new CraftGesture(CraftingPointer.Kind.PICK_HAND,
                    0, button, 0, instance, pile));
            craftPressOrigin = PanelGestures.CraftOrigin.HAND_PICK;
            craftPressedSlot = -1;
            craftPressButton = button;
            craftDragMask = 0;
            return true;
        }
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) setPanel(PanelGestures.Panel.NONE);
        return true;
    }

    /**
     * Ends a crafting press: it reads and resets the press state, then lets
     * PanelGestures.craftRelease decide from the origin, source slot, slot under the pointer, hand
     * hover, cursor and mask whether a gesture is committed. It returns false only when no press
     * was in progress, so other release handling can run.
     */
    private boolean craftMouseReleased(double mouseX, double mouseY, int button) {
        PanelGestures.CraftOrigin origin = craftPressOrigin;
        if (origin == PanelGestures.CraftOrigin.NONE) return false;
        int source = craftPressedSlot;
        int mask = craftDragMask;
        int pressButton = craftPressButton;
        craftPressOrigin = PanelGestures.CraftOrigin.NONE;
        craftPressedSlot = -1;
        craftDragMask = 0;
        // Releasing a different button than the one pressed ends the press without any gesture.
        if (button != pressButton) return true;

        boolean overHandBand = inside(layout.handArea(), mouseX, mouseY);
        PanelGestures.CraftRelease release = PanelGestures.craftRelease(origin,
                source, craftSlotAt(mouseX, mouseY), overHandBand,
                !craftDisplay.cursor().empty(), pressButton, mask);
        if (release.commit()) {
            queueCraft(craftGesture(release.kind(), release.slot(), release.button(),
                    release.mask()));
        }
        return true;
    }

    /**
     * Drops a material card on a smelt slot. The input sends smeltslot 0 and resets the batch to
     * 1, and the fuel sends smeltslot 1. It returns false off turn, for a non-material, in the
     * crafting panel, or when the drop lands on neither slot.
     */
    private boolean handlePanelDrop(BattleLayout.Rect panel, BattleNetwork.HandCardView card,
                                    double mouseX, double mouseY) {
        if (!view.activeTurn()) return false;
        if (!card.material()) return false;
        String itemId = card.iconItemId();
        if (openPanel == PanelGestures.Panel.CRAFT) return false;
        if (inside(BattleLayout.smeltingInputSlot(panel, layout.panelScale()), mouseX, mouseY)) {
            sendCommand("cardbattle smeltslot 0 " + itemId);
            smeltCount = 1;
            return true;
        }
        if (inside(BattleLayout.smeltingFuelSlot(panel, layout.panelScale()), mouseX, mouseY)) {
            sendCommand("cardbattle smeltslot 1 " + itemId);
            return true;
        }
        return false;
    }

    /**
     * Sends a command through the local player's connection. It is silently skipped when the
     * client or the player is missing.
     */
    private void sendCommand(String command) {
        if (f_96541_ != null && f_96541_.f_91074_ != null) {
            f_96541_.f_91074_.f_108617_.m_246623_(command);
        }
    }

    /**
     * Swallowed while the terrain is generating. During a crafting press made with the cursor held
     * and the same button, each grid slot the drag enters is added to the mask, e.g. sweeping
     * slots 0 and 1 gives 0b11. Anything else goes to the superclass.
     */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (battleStillGenerating()) return true;
        if (openPanel == PanelGestures.Panel.CRAFT
                && craftPressOrigin == PanelGestures.CraftOrigin.GRID_WITH_CURSOR
                && button == craftPressButton) {
            int slot = craftSlotAt(mouseX, mouseY);
            if (slot >= 0) craftDragMask |= 1 << slot;
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * True when the crafted count exceeds the hand's room: the free space in matching stacks plus
     * the free hand slots times the stack limit. With a limit of 64, one matching stack of 60 and
     * a full hand, the room is 4, so a preview of 8 overflows.
     */
    private boolean craftWouldOverflow() {
        if (view.craftPreviewItemId().isEmpty() || view.craftPreviewCount() <= 0) return false;
        String outputCardId = MatchCardCatalog.cardIdForItem(view.craftPreviewItemId());
        int perStack = stackLimitFor(outputCardId);
        int room = 0;
        for (BattleNetwork.HandCardView card : view.hand()) {
            if (!card.cardId().equals(outputCardId)) continue;
            room += Math.max(0, perStack - card.count());
        }
        int freeSlots = Math.max(0, view.handLimit() - view.hand().size());
        return room + freeSlots * perStack < view.craftPreviewCount();
    }

    /**
     * Stack limit for a card id. It tries the id as an item id, then the card's icon item from the
     * catalog, and falls back to 1; the result is never below 1.
     */
    private static int stackLimitFor(String cardId) {
        ItemStack stack = stackFor(cardId);
        if (stack.m_41619_()) stack = stackFor(MatchCardCatalog.resolve(cardId).iconItem().toString());
        return stack.m_41619_() ? 1 : Math.max(1, stack.m_41741_());
    }

    /**
     * Hint above the hand: the opponent's turn, then a pending move to confirm, then the default
     * prompt for our turn.
     */
    private void drawHandHint(GuiGraphics g) {
        Component text;
        int color;
        if (!view.activeTurn()) {
            text = Component.m_237115_("cardbattle.ui.hint.opponent_turn");
            color = 0x00FFAAAA;
        } else if (hasSelectedMove) {
            text = Component.m_237115_("cardbattle.ui.hint.move_confirm");
            color = 0x00FFE080;
        } else {
            text = Component.m_237115_("cardbattle.ui.hint.your_turn");
            color = 0x00FFE080;
        }
        BattleLayout.Rect hand = layout.handArea();
        drawText(g, text, hand.left() + (hand.width() - textWidth(text)) / 2,
                hand.top() - 15 + 2, color, true);
    }

    /**
     * Centres text horizontally on the whole screen.
     */
    private void drawShadowedCenter(GuiGraphics g, Component text, int y, int color) {
        drawText(g, text, (f_96543_ - textWidth(text)) / 2, y, color, true);
    }

    /**
     * Draws the dragged card lifted in z above the hand. It finds the card by instance id, then by
     * card id, and cancels the drag when the card has left the hand. The pose is popped in
     * finally.
     */
    private void drawDraggedCard(GuiGraphics g, int mouseX, int mouseY) {
        if (!draggingCard || draggedCardId == null) return;
        BattleNetwork.HandCardView card = handCardByInstance(draggedCardInstance);
        if (card == null) card = handCard(draggedCardId);
        if (card == null) {
            draggingCard = false;
            draggedCardId = null;
            return;
        }
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 250);
        try {
            drawDraggedCardForeground(g, card, mouseX, mouseY);
        } finally {
            g.m_280168_().m_85849_();
        }
    }

    private void drawDraggedCardForeground(GuiGraphics g, BattleNetwork.HandCardView card,
                                           int mouseX, int mouseY) {
        if (openPanel != PanelGestures.Panel.NONE
                && inside(panelRect(), mouseX, mouseY)) {
            drawDraggedIcon(g, card, mouseX, mouseY);
            return;
        }
        boolean playable = isPlayable(card);
        boolean inDropZone = mouseY < layout.handArea().top() - 15;
        boolean canPlay = playable && inDropZone;
        int cardWidth = layout.cardWidth();
        int cardHeight = layout.cardHeight();
        int x = mouseX - cardWidth / 2;
        int y = mouseY - cardHeight / 2;
        g.m_280509_(x - 2, y - 2, x + cardWidth + 2, y + cardHeight + 2,
                canPlay ? 0xFF63D663 : 0xFFD66363);
        drawCardFace(g, card, x, y, cardWidth, cardHeight);

        Component hint = !playable ? Component.m_237115_("cardbattle.ui.hint.not_playable")
                : inDropZone ? Component.m_237115_("cardbattle.ui.hint.release_to_play")
                : Component.m_237115_("cardbattle.ui.hint.drag_above_hand");
        drawShadowedCenter(g, hint, layout.handArea().top() - 15 + 2,
                canPlay ? 0xFF9CE29C : 0xFFFFB0B0);
    }

    /**
     * Small framed item icon centred on the pointer, with '?' for an unknown item.
     */
    private void drawDraggedIcon(GuiGraphics g, BattleNetwork.HandCardView card,
                                 int mouseX, int mouseY) {
        ItemStack stack = stackFor(card.iconItemId());
        int size = 16;
        int x = mouseX - size / 2;
        int y = mouseY - size / 2;
        g.m_280509_(x - 2, y - 2, x + size + 2, y + size + 2, 0xCCFFFFFF);
        g.m_280509_(x - 1, y - 1, x + size + 1, y + size + 1, 0xFF1A1A20);
        if (!stack.m_41619_()) g.m_280480_(stack, x, y);
        else drawText(g, "?", x + 4, y + 4, 0xFFFFFFFF, false);
    }

    /**
     * Lays out the hand with a gap from HandLayout, centres the cards when they fit, and clamps
     * the scroll so the last card can reach the right edge. Ten 40-pixel cards at a 44-pixel pitch
     * span 436 pixels, so in a 300-pixel area the scroll stops at 136. The hover is found first,
     * then the other cards draw, then the hovered card enlarged, and every drawn box is recorded
     * for hit tests.
     */
    private void drawHand(GuiGraphics g, int mouseX, int mouseY) {
        BattleLayout.Rect area = layout.handArea();
        drawnCardBounds.clear();
        List<BattleNetwork.HandCardView> hand = displayHand();
        int count = hand.size();
        // An empty hand also ends any drag in progress.
        if (count == 0) {
            drawShadowedCenter(g, Component.m_237115_("cardbattle.ui.hand.empty"),
                    area.top() + area.height() / 2 - 4, 0xFFAAAAAA);
            if (draggingCard) {
                draggingCard = false;
                draggedCardId = null;
            }
            return;
        }
        int cardWidth = layout.cardWidth();
        int cardHeight = layout.cardHeight();
        int gap = HandLayout.gapFor(area.width(), count, cardWidth, layout.margin());
        int pitch = cardWidth + gap;
        int totalWidth = (count - 1) * pitch + cardWidth;
        handScroll = Math.min(handScroll, Math.max(0, totalWidth - area.width()));
        int startX = area.left() + Math.max(0, (area.width() - Math.min(totalWidth, area.width())) / 2);
        int hovered = -1;
        for (int i = 0; i < count; i++) {
            int baseX = startX + i * pitch - handScroll;
            // Cards sit lower the further they are from the middle index, which gives the row a
            // slight arc.
            int baseY = cardBaseY(i, count, area.top());
            if (mouseX >= baseX && mouseX <= baseX + cardWidth
                    && mouseY >= baseY - HOVER_LIFT && mouseY <= baseY + cardHeight) {
                hovered = i;
            }
        }
        // Draw the hovered card last so it rides above its neighbours.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < count; i++) {
                boolean isHovered = i == hovered;
                if (isHovered != (pass == 1)) continue;
                int baseX = startX + i * pitch - handScroll;
                int baseY = cardBaseY(i, count, area.top());
                int drawWidth = isHovered ? cardWidth + HOVER_GROW_X : cardWidth;
                int drawHeight = isHovered ? cardHeight + HOVER_GROW_Y : cardHeight;
                int x = isHovered ? baseX - HOVER_GROW_X / 2 : baseX;
                int y = isHovered ? baseY - HOVER_LIFT : baseY;
                if (isHovered) {
                    g.m_280509_(x - 2, y - 2, x + drawWidth + 2, y + drawHeight + 2, 0xFFFFE78A);
                }
                drawCardFace(g, hand.get(i), x, y, drawWidth, drawHeight);
                drawnCardBounds.add(new int[]{x, y, x + drawWidth, y + drawHeight, i});
            }
        }
        // Hovering a card with visible durability shows its name and wear as a tooltip.
        if (hovered >= 0 && DurabilityBar.visible(hand.get(hovered).maxDurability())) {
            List<Component> lines = new ArrayList<>();
            lines.add(cardName(hand.get(hovered)));
            lines.add(Component.m_237110_("cardbattle.ui.status.durability_of",
                    hand.get(hovered).durability(), hand.get(hovered).maxDurability()));
            pendingTooltip = lines;
        }
    }

    /**
     * Turns feed entries that are new since the last view into animations; with no previous keys
     * every entry counts as new. New entries are walked from the highest index down to 0. PLAY and
     * BLOCK queue a card. A PLAY with a non-negative value also carries attack flags: type NONE
     * with damage starts the hurt tint at once, and any other type queues an attack animation.
     */
    private void enqueuePlayedCardEvents(BattleNetwork.BattleViewPacket next) {
        List<String> currentKeys = feedKeys(next.actions());
        int newCount = playedCardFeedKeys.isEmpty() ? currentKeys.size()
                : PanelGestures.newEntriesSince(playedCardFeedKeys, currentKeys);
        newCount = Math.min(newCount, currentKeys.size());
        for (int index = newCount - 1; index >= 0; index--) {
            BattleNetwork.ActionView action = next.actions().get(index);
            if ("PLAY".equals(action.kind()) || "BLOCK".equals(action.kind())) {
                playedCardQueue.addLast(new PlayedCard(action.mine(), action.itemId(),
                        action.count(), "BLOCK".equals(action.kind())));
            }
            if ("PLAY".equals(action.kind()) && action.value() >= 0) {
                int animationFlags = action.value();
                int animationType = AttackAnimationType.typeOf(animationFlags);
                boolean damaged = AttackAnimationType.damaged(animationFlags);
                if (animationType == AttackAnimationType.NONE) {
                    if (damaged) {
                        if (action.mine()) {
                            opponentHurtFlashStartMillis = Util.m_137550_();
                        } else {
                            ownHurtFlashStartMillis = Util.m_137550_();
                        }
                    }
                } else {
                    attackVisualQueue.addLast(new AttackVisual(
                            action.mine(), animationType, damaged));
                }
            }
        }
        while (playedCardQueue.size() > PlayedCardAnimation.QUEUE_LIMIT) playedCardQueue.removeFirst();
        while (attackVisualQueue.size() > PlayedCardAnimation.QUEUE_LIMIT) attackVisualQueue.removeFirst();
        // The new keys become the baseline even when nothing was queued, so each action is
        // animated at most once.
        playedCardFeedKeys = currentKeys;
    }

    /**
     * Animates one played card at a time. It holds at an anchor on its owner's side, at 24% or 76%
     * of the width, then during the fly phase glides and fades out: outward by 22% of the width,
     * or toward the hand for a returned card. When it finishes it calls itself again so the next
     * card starts at once.
     */
    private void drawPlayedCardAnimation(GuiGraphics g) {
        long now = Util.m_137550_();
        if (activePlayedCard == null && !playedCardQueue.isEmpty()) {
            activePlayedCard = playedCardQueue.removeFirst();
            activePlayedCardStartMillis = now;
            boolean panelOpen = openPanel != PanelGestures.Panel.NONE;
            activePlayedCardHoldMillis = PlayedCardAnimation.holdMillis(panelOpen);
            activePlayedCardFlyMillis = PlayedCardAnimation.flyMillis(panelOpen);
        }
        if (activePlayedCard == null) return;
        long elapsed = now - activePlayedCardStartMillis;
        long duration = activePlayedCardHoldMillis + activePlayedCardFlyMillis;
        if (elapsed >= duration) {
            activePlayedCard = null;
            drawPlayedCardAnimation(g);
            return;
        }
        // fly is 0 during the hold and then rises to 1. With a hold of 600 and a fly of 400, 800
        // ms elapsed gives 0.5.
        float fly = elapsed <= activePlayedCardHoldMillis ? 0f
                : (elapsed - activePlayedCardHoldMillis) / (float) activePlayedCardFlyMillis;
        float alpha = 1f - fly;
        int baseWidth = layout.cardWidth();
        int baseHeight = layout.cardHeight();
        boolean mine = activePlayedCard.mine();
        PlayedCardAnimation.Point anchor = new PlayedCardAnimation.Point(
                mine ? f_96543_ * 0.24f : f_96543_ * 0.76f, f_96544_ * 0.5f);
        BattleLayout.Rect hand = layout.handArea();
        PlayedCardAnimation.Point destination = activePlayedCard.returning()
                ? new PlayedCardAnimation.Point(hand.left() + hand.width() / 2f,
                hand.top() + Math.min(hand.height(), baseHeight) * 0.45f)
                : new PlayedCardAnimation.Point(
                anchor.x() + (mine ? -1f : 1f) * f_96543_ * 0.22f, anchor.y());
        PlayedCardAnimation.Point at = PlayedCardAnimation.glide(anchor, destination, fly);
        float centreX = at.x();
        float centreY = at.y();
        int opacity = Math.max(0, Math.min(255, (int) (alpha * 255f)));
        int shadow = ((opacity * 150 / 255) << 24);
        g.m_280168_().m_85836_();
        // A z of 500 puts the card over the hand, panels and tooltip drawn earlier in the frame.
        g.m_280168_().m_252880_(0, 0, 500);
        g.m_280168_().m_252880_(centreX, centreY, 0f);
        // The scale aims at 16% of the screen width, clamped between 1 and PLAYED_CARD_SCALE. An
        // 800-pixel screen and 50-pixel cards give 2.56, clamped to 1.3.
        float playScale = Math.min(PLAYED_CARD_SCALE,
                Math.max(1f, f_96543_ * 0.16f / Math.max(1, baseWidth)));
        g.m_280168_().m_85841_(playScale, playScale, 1f);
        g.m_280168_().m_252880_(-baseWidth / 2f, -baseHeight / 2f, 0f);
        g.m_280509_(-3, -3, baseWidth + 3, baseHeight + 3, (opacity << 24) | 0x00E8C96C);
        g.m_280509_(-1, -1, baseWidth + 1, baseHeight + 1, shadow | 0x00101010);
        drawCardFace(g, playedCardView(activePlayedCard), 0, 0, baseWidth, baseHeight, alpha);
        g.m_280168_().m_85849_();
    }

    /**
     * Builds a display-only card from the played name key or item id. It has no cost and no stat,
     * a count of at least 1, and the instance id "animation", which no hand lookup uses.
     */
    private BattleNetwork.HandCardView playedCardView(PlayedCard played) {
        PlayedCardIdentity.Identity identity = PlayedCardIdentity.of(played.nameKeyOrItemId());
        return new BattleNetwork.HandCardView(identity.cardId(), identity.nameKey(), identity.iconItemId(),
                identity.kind(), Math.max(1, played.count()), false, "animation",
                0, 0, BattleNetwork.HandCardView.COST_NOT_PLAYABLE,
                BattleNetwork.HandCardView.NO_STAT_VALUE);
    }

    private void drawCardFace(GuiGraphics g, BattleNetwork.HandCardView card,
                              int x, int y, int drawWidth, int drawHeight) {
        drawCardFace(g, card, x, y, drawWidth, drawHeight, 1f);
    }

    /**
     * Scales a colour's alpha byte by the fade: an alpha of 0xB0 at fade 0.5 gives 0x58.
     */
    private static int playedCardColor(int color, float alpha) {
        int sourceAlpha = (color >>> 24) & 0xFF;
        int combinedAlpha = Math.max(0, Math.min(255, (int) (sourceAlpha * alpha)));
        return (color & 0x00FFFFFF) | (combinedAlpha << 24);
    }

    /**
     * Draws the frame, header, art, value band and effect label from the CardFaceLayout bands,
     * then the count tag just above the card's top edge. A sleeping shield gets a dark overlay and
     * a label. Every colour is faded by alpha.
     */
    private void drawCardFace(GuiGraphics g, BattleNetwork.HandCardView card,
                              int x, int y, int drawWidth, int drawHeight, float alpha) {
        CardFaceLayout.Face face = CardFaceLayout.compute(drawWidth, drawHeight);
        BattleUiRenderer.drawCardFrame(g, x, y, drawWidth, drawHeight, alpha);
        drawCardHeader(g, card, x, y, face, alpha);
        drawCardArt(g, card, x, y, face, alpha);
        drawCardValueBand(g, card, x, y, face, alpha);
        drawCardEffectBox(g, card, x, y, face, alpha);
        String countText = "x" + card.count();
        int countWidth = textWidth(countText);
        int countX = x + drawWidth - countWidth - 2;
        int countY = y - BattleLayout.LINE;
        g.m_280509_(countX - 3, countY - 1, countX + countWidth + 3, countY + BattleLayout.LINE,
                playedCardColor(CardFaceTheme.COUNT_BACKING, alpha));
        drawText(g, countText, countX, countY, playedCardColor(CardFaceTheme.COUNT_TEXT, alpha), false);
        if (card.shieldAsleep()) {
            g.m_280509_(x, y, x + drawWidth, y + drawHeight, playedCardColor(0xB010101A, alpha));
            drawCenteredText(g, Component.m_237115_("cardbattle.ui.card.asleep"),
                    x + drawWidth / 2, y + drawHeight / 2 - 4, playedCardColor(0xFFFFD060, alpha));
        }
    }

    /**
     * Header: the kind glyph on the left, the cost box on the right, and the name wrapped to at
     * most two lines and centred in the name span.
     */
    private void drawCardHeader(GuiGraphics g, BattleNetwork.HandCardView card,
                                int x, int y, CardFaceLayout.Face face, float alpha) {
        CardFaceLayout.Band header = face.header();
        if (header.height() <= 0) return;
        int badge = CardFaceLayout.badgeSize(face.width());
        drawKindGlyph(g, card.kind(), x + CardFaceLayout.PAD + badge / 2f, y + header.height() / 2f,
                badge, alpha);

        int costHeight = 13;
        int costLeft = x + face.width() - CardFaceLayout.PAD - CardFaceLayout.COST_BOX_WIDTH;
        int costTop = y + (header.height() - costHeight) / 2;
        // The 13-pixel cost box is skipped when the header is too short to centre it below the
        // card's top.
        if (costTop > y) {
            g.m_280509_(costLeft, costTop, costLeft + CardFaceLayout.COST_BOX_WIDTH, costTop + costHeight,
                    playedCardColor(CardFaceTheme.panelWash(card.kind(), 0.16f), alpha));
            g.m_280509_(costLeft, costTop, costLeft + CardFaceLayout.COST_BOX_WIDTH, costTop + 1,
                    playedCardColor(CardFaceTheme.rule(card.kind()), alpha));
            // The cost is drawn at half alpha when it is not our turn.
            float costAlpha = view != null && !view.activeTurn() ? alpha * 0.5f : alpha;
            drawCostBadge(g, card, costLeft, costTop, costHeight, costAlpha);
        }

        CardFaceLayout.Span name = CardFaceLayout.nameSpan(face.width());
        if (name.width() <= 0) return;
        List<String> lines = wrap(cardName(card).getString(), name.width(), 2);
        int lineY = y + Math.max(0, (header.height() - lines.size() * BattleLayout.LINE) / 2);
        for (String line : lines) {
            int lineWidth = textWidth(line);
            drawText(g, line, x + name.left() + Math.max(0, (name.width() - lineWidth) / 2),
                    lineY, playedCardColor(CardFaceTheme.TEXT, alpha), false);
            lineY += BattleLayout.LINE;
        }
    }

    /**
     * Art window framed in the card's colours, holding the item icon scaled by artScale, or '?'
     * for an unknown item. The shader colour is reset to opaque white after each tinted draw so
     * later draws are not faded.
     */
    private void drawCardArt(GuiGraphics g, BattleNetwork.HandCardView card,
                             int x, int y, CardFaceLayout.Face face, float alpha) {
        CardFaceLayout.Band art = face.art();
        int left = x + CardFaceLayout.PAD;
        int right = x + face.width() - CardFaceLayout.PAD;
        int top = y + art.top();
        int bottom = y + art.bottom();
        if (art.height() <= 0 || right <= left) return;

        g.m_280509_(left, top, right, bottom, playedCardColor(CardFaceTheme.ART_EDGE, alpha));
        g.m_280509_(left + 1, top + 1, right - 1, bottom - 1,
                playedCardColor(CardFaceTheme.ART_FILL, alpha));

        float artScale = CardFaceLayout.artScale(face.width());
        int centreX = (left + right) / 2;
        int centreY = (top + bottom) / 2;
        ItemStack artStack = stackFor(card.iconItemId());
        if (!artStack.m_41619_()) {
            // Tint the icon with the card's alpha, then restore neutral white.
            RenderSystem.setShaderColor(1f, 1f, 1f, Math.max(0f, Math.min(1f, alpha)));
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(centreX, centreY, 0f);
            g.m_280168_().m_85841_(artScale, artScale, 1f);
            g.m_280480_(artStack, -8, -8);
            g.m_280168_().m_85849_();
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        } else {
            drawCenteredText(g, "?", centreX, centreY - 4, playedCardColor(CardFaceTheme.TEXT_MUTED, alpha));
        }

        if (DurabilityBar.visible(card.maxDurability())) {
            BattleLayout.Rect iconBox = iconBox(centreX, centreY, artScale);
            int valueTop = y + face.value().top();
            // The wear bar sits under the icon but is clipped so it never laps
            // onto the value band.
            BattleLayout.Rect window = new BattleLayout.Rect(
                    left, top, right, Math.min(Math.max(bottom, iconBox.bottom()), valueTop - 1));
            RenderSystem.setShaderColor(1f, 1f, 1f, Math.max(0f, Math.min(1f, alpha)));
            drawDurabilityBarOverlay(g,
                    DurabilityBar.track(iconBox, window, artScale),
                    card.durability(), card.maxDurability());
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        }
    }

    /**
     * Value band washed in the kind's colour with a rule on top. The stat label is centred in it
     * when the kind has a stat key and the stat value is non-negative.
     */
    private void drawCardValueBand(GuiGraphics g, BattleNetwork.HandCardView card,
                                   int x, int y, CardFaceLayout.Face face, float alpha) {
        CardFaceLayout.Band band = face.value();
        if (band.height() <= 0) return;
        int top = y + band.top();
        int left = x + CardFaceLayout.PAD;
        int right = x + face.width() - CardFaceLayout.PAD;
        g.m_280509_(left, top, right, y + band.bottom(),
                playedCardColor(CardFaceTheme.panelWash(card.kind(), 0.16f), alpha));
        g.m_280509_(left, top, right, top + 1,
                playedCardColor(CardFaceTheme.rule(card.kind()), alpha));
        String key = CardFaceLayout.statKey(card.kind());
        if (key != null && card.statValueHundredths() >= 0) {
            drawCenteredText(g, Component.m_237110_(key,
                    CardFaceLayout.hundredthsLabel(card.statValueHundredths())),
                    x + face.width() / 2, top + Math.max(0, (band.height() - BattleLayout.LINE) / 2),
                    playedCardColor(CardFaceTheme.TEXT, alpha));
            return;
        }
    }

    /**
     * Draws a rule across the top of the effect box. When there is room, the kind label goes in a
     * framed badge whose top is 16 pixels above the box bottom, at least 3 pixels below the box
     * top.
     */
    private void drawCardEffectBox(GuiGraphics g, BattleNetwork.HandCardView card,
                                   int x, int y, CardFaceLayout.Face face, float alpha) {
        CardFaceLayout.Band box = face.effect();
        if (box.height() <= 0) return;
        int top = y + box.top();
        int bottom = y + box.bottom();
        int left = x + CardFaceLayout.PAD;
        int right = x + face.width() - CardFaceLayout.PAD;
        g.m_280509_(left, top, right, top + 1,
                playedCardColor(CardFaceTheme.rule(card.kind()), alpha));
        String label = kindLabel(card).getString();
        if (label.isEmpty()) return;
        int labelWidth = textWidth(label) + 8;
        int labelTop = bottom - 16;
        if (labelTop < top + 3) return;
        int labelLeft = x + (face.width() - labelWidth) / 2;
        int edge = playedCardColor(CardFaceTheme.rule(card.kind()), alpha);
        g.m_280509_(labelLeft, labelTop, labelLeft + labelWidth, bottom - 3,
                playedCardColor(CardFaceTheme.panelWash(card.kind(), 0.16f), alpha));
        g.m_280509_(labelLeft, labelTop, labelLeft + labelWidth, labelTop + 1, edge);
        g.m_280509_(labelLeft, bottom - 4, labelLeft + labelWidth, bottom - 3, edge);
        drawText(g, label, labelLeft + 4, labelTop + 3, playedCardColor(CardFaceTheme.TEXT, alpha), false);
    }

    /**
     * A negative half-width for row 0 selects the blade shape, a vertical bar three quarters tall
     * with a crossbar. Otherwise every row is filled symmetrically using CardFaceLayout's
     * half-widths.
     */
    private void drawKindGlyph(GuiGraphics g, String kind, float centreX, float centreY,
                               int size, float alpha) {
        if (size <= 0) return;
        int accent = playedCardColor(CardFaceLayout.kindColor(kind), alpha);
        int edge = playedCardColor(CardFaceLayout.outlineColor(kind), alpha);
        int left = Math.round(centreX - size / 2f);
        int top = Math.round(centreY - size / 2f);
        if (CardFaceLayout.glyphHalfWidth(kind, 0, size) < 0) {
            int bladeWidth = Math.max(2, size / 4);
            int bladeLeft = left + (size - bladeWidth) / 2;
            g.m_280509_(bladeLeft, top, bladeLeft + bladeWidth, top + size * 3 / 4, accent);
            g.m_280509_(left, top + size * 3 / 5, left + size,
                    top + size * 3 / 5 + Math.max(1, size / 5), edge);
            return;
        }
        int centre = left + size / 2;
        for (int row = 0; row < size; row++) {
            int half = CardFaceLayout.glyphHalfWidth(kind, row, size);
            if (half > 0) {
                g.m_280509_(centre - half, top + row, centre + half, top + row + 1, accent);
            }
        }
    }

    /**
     * Black track, then the filled part from the left in a colour that DurabilityBar picks from
     * the wear.
     */
    private static void drawDurabilityBar(GuiGraphics g, BattleLayout.Rect track,
                                          int current, int max) {
        g.m_280509_(track.left(), track.top(), track.right(), track.bottom(), 0xFF000000);
        int filled = DurabilityBar.filledWidth(track, DurabilityBar.units(current, max));
        if (filled > 0) {
            g.m_280509_(track.left(), track.top(), track.left() + filled, track.bottom(),
                    DurabilityBar.color(current, max));
        }
    }

    private static void drawDurabilityBarOverlay(GuiGraphics g, BattleLayout.Rect track,
                                                 int current, int max) {
        g.m_280168_().m_85836_();
        // Lifted to z 200 so the bar sits over the item icon; the pose is popped in finally.
        g.m_280168_().m_252880_(0, 0, 200);
        try {
            drawDurabilityBar(g, track, current, max);
        } finally {
            g.m_280168_().m_85849_();
        }
    }

    /**
     * Box of a 16-pixel icon scaled about its centre: scale 1.5 gives a half-width of 12.
     */
    private static BattleLayout.Rect iconBox(int centreX, int centreY, float scale) {
        int half = Math.round(8f * scale);
        return new BattleLayout.Rect(centreX - half, centreY - half,
                centreX + half, centreY + half);
    }

    /**
     * Wraps greedily into at most {@code maxLines} lines of at most
     * {@code maxPixels} pixels; when text remains, the final line is cut
     * with a trailing "~".
     */
    private List<String> wrap(String text, int maxPixels, int maxLines) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A character that would overflow ends the line. If that character is a space it is
            // dropped, so the next line does not start with a space.
            if (line.length() > 0 && textWidth(line.toString() + c) > maxPixels) {
                lines.add(line.toString());
                line.setLength(0);
                // At the line cap, the last line is replaced by itself plus all the remaining
                // text, cut with fit, so it ends with '~'.
                if (lines.size() == maxLines) {
                    String last = lines.remove(maxLines - 1);
                    lines.add(fit(last + text.substring(i), maxPixels));
                    return lines;
                }
                if (c == ' ') continue;
            }
            line.append(c);
        }
        if (line.length() > 0) lines.add(line.toString());
        return lines;
    }

    /**
     * An empty key gives empty text and keys under cardbattle. are translated. Otherwise the icon
     * item's own name is used when the item exists, and the key is translated when it does not.
     */
    private Component cardName(BattleNetwork.HandCardView card) {
        String key = card.nameKey();
        if (key == null || key.isEmpty()) return Component.m_237119_();
        if (key.startsWith("cardbattle.")) return Component.m_237115_(key);
        ItemStack stack = stackFor(card.iconItemId());
        return stack.m_41619_() ? Component.m_237115_(key) : stack.m_41786_();
    }

    /**
     * A priced card shows the hunger icon and then the cost, the two centred together in the cost
     * box. An unpriced card shows only the not-playable text.
     */
    private void drawCostBadge(GuiGraphics g, BattleNetwork.HandCardView card,
                               int costLeft, int costTop, int costHeight, float costAlpha) {
        String text = costLabel(card).getString();
        boolean priced = card.costTenths() != BattleNetwork.HandCardView.COST_NOT_PLAYABLE;
        int textWidth = f_96547_.m_92895_(text);
        int content = priced ? CardFaceLayout.costBadgeWidth(textWidth) : textWidth;
        int x = costLeft + Math.max(0, (CardFaceLayout.COST_BOX_WIDTH - content) / 2);
        if (priced) {
            g.m_280218_(HUD_ICONS, x, costTop + (costHeight - CardFaceLayout.COST_ICON_SIZE) / 2,
                    HUNGER_ICON_U, HUNGER_ICON_V,
                    CardFaceLayout.COST_ICON_SIZE, CardFaceLayout.COST_ICON_SIZE);
            x += 10;
        }
        drawText(g, text, x, costTop + (costHeight - 9) / 2 + 1,
                playedCardColor(CardFaceLayout.outlineColor(card.kind()), costAlpha), false);
    }

    /**
     * The not-playable sentinel gets its label; any other cost is formatted from tenths by
     * CardFaceLayout.
     */
    private Component costLabel(BattleNetwork.HandCardView card) {
        if (card.costTenths() == BattleNetwork.HandCardView.COST_NOT_PLAYABLE) {
            return Component.m_237115_("cardbattle.ui.cost.not_playable");
        }
        return Component.m_237113_(CardFaceLayout.tenthsLabel(card.costTenths()));
    }

    /**
     * Unknown kinds give empty text, which drawCardEffectBox skips.
     */
    private Component kindLabel(BattleNetwork.HandCardView card) {
        String key = switch (card.kind()) {
            case "RESOURCE" -> "cardbattle.ui.kind.resource";
            case "UTILITY_PASSIVE" -> "cardbattle.ui.kind.utility_passive";
            case "UTILITY_ACTIVE" -> "cardbattle.ui.kind.utility_active";
            case "ARMOR" -> "cardbattle.ui.kind.armor";
            case "WEAPON" -> "cardbattle.ui.kind.weapon";
            case "FOOD" -> "cardbattle.ui.kind.food";
            default -> null;
        };
        return key == null ? Component.m_237119_() : Component.m_237115_(key);
    }

    private static boolean isPlayable(BattleNetwork.HandCardView card) {
        return PLAYABLE_KINDS.contains(card.kind());
    }

    /**
     * Searches the display hand, which includes the weapon card and the crafting pick adjustments.
     */
    private BattleNetwork.HandCardView handCardByInstance(String instanceId) {
        if (instanceId == null) return null;
        for (BattleNetwork.HandCardView card : displayHand()) {
            if (instanceId.equals(card.instanceId())) return card;
        }
        return null;
    }

    /**
     * Checks the weapon card first, then the first hand card with that id, so duplicate ids
     * resolve to the first one.
     */
    private BattleNetwork.HandCardView handCard(String cardId) {
        if (cardId == null) return null;
        BattleNetwork.HandCardView weapon = view.weaponCard();
        if (weapon != null && weapon.cardId().equals(cardId)) return weapon;
        return view.hand().stream().filter(card -> card.cardId().equals(cardId))
                .findFirst().orElse(null);
    }

    /**
     * Translates biome.<namespace>.<path>. When no translation exists the text equals the key, and
     * the id's path with underscores turned into spaces is shown instead.
     */
    private String biomeName(String biomeId) {
        String key = "biome." + biomeId.replace(':', '.');
        String resolved = Component.m_237115_(key).getString();
        return resolved.equals(key) ? shortItemName(biomeId) : resolved;
    }

    /**
     * Cards drop 2 pixels for each step away from the middle index: with 5 cards, index 0 sits 4
     * pixels below index 2.
     */
    private static int cardBaseY(int index, int count, int handTop) {
        return handTop + Math.abs(index - (count - 1) / 2) * 2;
    }

    /**
     * Handles a press in priority order: swallow it during generation, the four buttons on left
     * press (acting only when active), crafting panel routing, smelt panel presses, starting a
     * card drag, selecting a map move, then the superclass.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (battleStillGenerating()) return true;
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            if (inside(layout.endTurnButton(), mouseX, mouseY)) {
                if (buttonActive(layout.endTurnButton())) sendCommand("cardbattle endturn");
                return true;
            }
            if (inside(layout.gatherButton(), mouseX, mouseY)) {
                if (buttonActive(layout.gatherButton())) sendCommand("cardbattle gather");
                return true;
            }
            if (inside(layout.craftButton(), mouseX, mouseY)) {
                if (buttonActive(layout.craftButton())) togglePanel(PanelGestures.Panel.CRAFT);
                return true;
            }
            if (inside(layout.smeltButton(), mouseX, mouseY)) {
                if (buttonActive(layout.smeltButton())) togglePanel(PanelGestures.Panel.SMELT);
                return true;
            }
        }
        if (openPanel == PanelGestures.Panel.CRAFT)
            return craftMousePressed(mouseX, mouseY, button);
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && openPanel != PanelGestures.Panel.NONE) {
            BattleLayout.Rect panel = panelRect();
            if (inside(panel, mouseX, mouseY)) {
                // In the smelt panel, takeproduct is sent on press when mayTakeProductNow is
                // false; otherwise a product drag starts and the release sends it.
                if (isOutputSlot(panel, mouseX, mouseY)) {
                    if (openPanel == PanelGestures.Panel.SMELT && !mayTakeProductNow()) {
                        sendCommand("cardbattle takeproduct");
                    } else {
                        draggingProduct = true;
                    }
                    return true;
                }
                handlePanelClick(panel, mouseX, mouseY);
                return true;
            }
            boolean overHandCard = cardAt(mouseX, mouseY) >= 0;
            // PanelGestures decides whether a press outside the panel only closes it or falls
            // through to the hand and map.
            if (PanelGestures.outsidePressClosesOnly(overHandCard, view.activeTurn())) {
                setPanel(PanelGestures.Panel.NONE);
                return true;
            }
        }
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && view.activeTurn()) {
            int handIndex = cardAt(mouseX, mouseY);
            if (handIndex >= 0) {
                draggingCard = true;
                draggedCardId = displayHand().get(handIndex).cardId();
                draggedCardInstance = displayHand().get(handIndex).instanceId();
                return true;
            }
        }
        BattleLayout.Rect map = layout.map();
        // Map moves go only to the orthogonal neighbours of the centre cell. The first click
        // selects one, a second click on the same cell sends the move, and any other click on the
        // map clears the selection.
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && view.activeTurn()
                && mouseX >= map.left() && mouseX < map.right()
                && mouseY >= map.top() && mouseY < map.bottom()) {
            int cell = layout.cellSize();
            int centre = 3;
            // Cell from pixel position: with a cell of 20, a point 45 pixels right of the map's
            // left edge is column 2, so dx is -1.
            int col = (int) ((mouseX - map.left()) / cell);
            int row = (int) ((mouseY - map.top()) / cell);
            int dx = col - centre;
            int dz = row - centre;
            if (Math.abs(dx) + Math.abs(dz) == 1) {
                if (hasSelectedMove && dx == selectedDx && dz == selectedDz) {
                    sendMove(dx, dz);
                } else {
                    selectedDx = dx;
                    selectedDz = dz;
                    hasSelectedMove = true;
                }
                return true;
            }
            if (hasSelectedMove) {
                clearMoveSelection();
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Sends the move, then clears the selection.
     */
    private void sendMove(int dx, int dz) {
        if (f_96541_ != null && f_96541_.f_91074_ != null) {
            f_96541_.f_91074_.f_108617_.m_246623_("cardbattle move " + dx + " " + dz);
        }
        clearMoveSelection();
    }

    /**
     * Handles a release in order: crafting release, then a pending furnace press, then a product
     * drag, then a card drag, and otherwise the superclass.
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (battleStillGenerating()) return true;
        if (openPanel == PanelGestures.Panel.CRAFT && craftMouseReleased(mouseX, mouseY, button))
            return true;
        if (furnacePress != PanelGestures.FurnacePress.NONE) {
            PanelGestures.FurnacePress press = furnacePress;
            furnacePress = PanelGestures.FurnacePress.NONE;
            // A half press on input or fuel sends a half take-back for that slot instead of the
            // normal release commands.
            if (panelDragHalf && (press == PanelGestures.FurnacePress.INPUT
                    || press == PanelGestures.FurnacePress.FUEL)) {
                panelDragHalf = false;
                sendCommand(PanelGestures.halfTakeBackCommand(
                        press == PanelGestures.FurnacePress.INPUT ? 0 : 1, true));
                return true;
            }
            panelDragHalf = false;
            BattleLayout.Rect panel = panelRect();
            int scale = layout.panelScale();
            // Releasing over the flame or the fuel slot counts as the ignition zone. PanelGestures
            // turns the press and where it ended into the commands to send.
            boolean overIgnitionZone = inside(BattleLayout.smeltingFlameArea(panel, scale), mouseX, mouseY)
                    || inside(BattleLayout.smeltingFuelSlot(panel, scale), mouseX, mouseY);
            for (String command : PanelGestures.furnaceReleaseCommands(press,
                    overIgnitionZone, inside(layout.handArea(), mouseX, mouseY))) {
                sendCommand(command);
            }
            return true;
        }
        if (draggingProduct) {
            draggingProduct = false;
            if (openPanel == PanelGestures.Panel.CRAFT) {
                // The crafting product is taken with CRAFT_ALL when the modifier is held at
                // release, otherwise with CRAFT; both are queued like any other gesture.
                queueCraft(craftGesture(Screen.m_96638_()
                        ? CraftingPointer.Kind.CRAFT_ALL : CraftingPointer.Kind.CRAFT, 0, 0, 0));
            } else {
                sendCommand("cardbattle takeproduct");
            }
            return true;
        }
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && draggingCard) {
            String cardId = draggedCardId;
            draggingCard = false;
            draggedCardId = null;
            BattleNetwork.HandCardView card = cardId == null ? null : handCard(cardId);
            // A card released over an open panel goes to handlePanelDrop and is never played, even
            // when the drop is refused.
            if (card != null && openPanel != PanelGestures.Panel.NONE) {
                BattleLayout.Rect panel = panelRect();
                if (inside(panel, mouseX, mouseY)) {
                    handlePanelDrop(panel, card, mouseX, mouseY);
                    return true;
                }
            }
            boolean playable = card != null && isPlayable(card)
                    && mouseY < layout.handArea().top() - 15;
            if (playable && f_96541_ != null && f_96541_.f_91074_ != null) {
                // Plays by instance id when it is known, otherwise by card id.
                f_96541_.f_91074_.f_108617_.m_246623_(draggedCardInstance == null
                        ? "cardbattle play " + card.cardId() : "cardbattle playcard " + draggedCardInstance);
            }
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    /**
     * Escape closes an open panel and leaves the screen open.
     */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && openPanel != PanelGestures.Panel.NONE) {
            closePanel();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * The wheel is swallowed during generation. Over the feed, with no panel open, it scrolls one
     * step per notch through PanelGestures, and returning to offset 0 marks every entry read. Over
     * the hand band it scrolls the hand by 32 pixels per unit of delta, never below 0.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (battleStillGenerating()) return true;
        BattleLayout.Rect feed = actionFeedRect();
        boolean overFeed = openPanel == PanelGestures.Panel.NONE
                && !feed.isEmpty() && inside(feed, mouseX, mouseY);
        boolean overHand = mouseY >= layout.handArea().top() - 15;
        return switch (PanelGestures.wheelTarget(overFeed, overHand)) {
            case ACTION_FEED -> {
                int capacity = BattleLayout.actionFeedRowCapacity(feed);
                feedScroll = PanelGestures.scrollFeedOffset(
                        feedScroll, (int) Math.signum(delta), view.actions().size(), capacity);
                if (feedScroll == 0) {
                    feedPrevKeys = feedKeys(view.actions());
                    feedNewCount = 0;
                }
                yield true;
            }
            case HAND -> {
                handScroll = Math.max(0, handScroll - (int) (delta * 32));
                yield true;
            }
            default -> super.m_6050_(mouseX, mouseY, delta);
        };
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Puts the weapon card first, then the hand. While crafting with gestures queued, each queued
     * PICK_HAND lowers its card's count the way the server will. The right button takes half
     * rounded up, so 5 takes 3 and leaves 2, and a card left with nothing is removed.
     */
    private List<BattleNetwork.HandCardView> displayHand() {
        BattleNetwork.HandCardView weapon = view.weaponCard();
        List<BattleNetwork.HandCardView> cards = new ArrayList<>(view.hand().size() + 1);
        if (weapon != null) cards.add(weapon);
        cards.addAll(view.hand());
        if (craftQueue.isEmpty() || openPanel != PanelGestures.Panel.CRAFT) return cards;
        for (CraftGesture gesture : craftQueue) {
            if (gesture.kind() != CraftingPointer.Kind.PICK_HAND) continue;
            for (int i = 0; i < cards.size(); i++) {
                BattleNetwork.HandCardView card = cards.get(i);
                if (!card.instanceId().equals(gesture.handInstance().toString()))
                    continue;
                int taken = gesture.button() == GLFW.GLFW_MOUSE_BUTTON_RIGHT
                        ? (gesture.handPile().count() + 1) / 2 : gesture.handPile().count();
                int left = card.count() - taken;
                if (left <= 0) cards.remove(i);
                else cards.set(i, new BattleNetwork.HandCardView(card.cardId(),
                        card.nameKey(), card.iconItemId(), card.kind(), left,
                        card.material(), card.instanceId(), card.durability(),
                        card.maxDurability(), card.costTenths(), card.statValueHundredths(),
                        card.shieldAsleep()));
                break;
            }
        }
        return cards;
    }

    /**
     * Hit test against the boxes recorded by the last drawHand.
     */
    private int cardAt(double mouseX, double mouseY) {
        return PanelGestures.handCardAt(drawnCardBounds, mouseX, mouseY);
    }

    private void clearMoveSelection() {
        hasSelectedMove = false;
    }

    /**
     * A yellow border 2 pixels thick, drawn inside the cell's filled area.
     */
    private void drawSelectionBorder(GuiGraphics g, int x, int y, int cell) {
        int right = x + cell - 1;
        int bottom = y + cell - 1;
        g.m_280509_(x, y, right, y + 2, 0xFFFF_FF00);
        g.m_280509_(x, bottom - 2, right, bottom, 0xFFFF_FF00);
        g.m_280509_(x, y, x + 2, bottom, 0xFFFF_FF00);
        g.m_280509_(right - 2, y, right, bottom, 0xFFFF_FF00);
    }

    /**
     * A translucent white border 1 pixel thick, drawn inside the cell's filled area.
     */
    private void drawHoverBorder(GuiGraphics g, int x, int y, int cell) {
        int right = x + cell - 1;
        int bottom = y + cell - 1;
        g.m_280509_(x, y, right, y + 1, 0x80FFFFFF);
        g.m_280509_(x, bottom - 1, right, bottom, 0x80FFFFFF);
        g.m_280509_(x, y, x + 1, bottom, 0x80FFFFFF);
        g.m_280509_(right - 1, y, right, bottom, 0x80FFFFFF);
    }

    /**
     * One decimal place in the root locale, so the decimal separator is always a dot.
     */
    private static String fmt(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    private void drawText(GuiGraphics g, Component text, int x, int y, int color) {
        drawText(g, text, x, y, color, true);
    }

    private void drawText(GuiGraphics g, Component text, int x, int y, int color, boolean shadow) {
        drawText(g, text.getString(), x, y, color, shadow);
    }

    private void drawText(GuiGraphics g, String text, int x, int y, int color) {
        drawText(g, text, x, y, color, true);
    }

    private void drawText(GuiGraphics g, String text, int x, int y, int color, boolean shadow) {
        g.m_280056_(f_96547_, text, x, y, color, shadow);
    }

    private void drawCenteredText(GuiGraphics g, Component text, int centreX, int y, int color) {
        drawText(g, text, centreX - textWidth(text) / 2, y, color);
    }

    private void drawCenteredText(GuiGraphics g, String text, int centreX, int y, int color) {
        drawText(g, text, centreX - textWidth(text) / 2, y, color);
    }

    private int textWidth(String text) {
        return f_96547_.m_92895_(text);
    }

    private int textWidth(Component text) {
        return textWidth(text.getString());
    }

    private String fit(Component text, int maxPixels) {
        return fit(text.getString(), maxPixels);
    }

    /**
     * Returns the text unchanged when it fits. Otherwise it returns the longest prefix that still
     * fits with a trailing '~' added; when not even one character fits, the result is '~' alone.
     */
    private String fit(String text, int maxPixels) {
        if (textWidth(text) <= maxPixels) return text;
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length()
                && textWidth(out.toString() + text.charAt(i) + "~") <= maxPixels; i++) {
            out.append(text.charAt(i));
        }
        return out + "~";
    }

    /**
     * Drops the namespace and turns underscores into spaces, so 'minecraft:oak_log' becomes 'oak
     * log'; null becomes an empty string.
     */
    private static String shortItemName(String itemId) {
        String id = itemId == null ? "" : itemId;
        int colon = id.indexOf(':');
        if (colon >= 0) id = id.substring(colon + 1);
        return id.replace('_', ' ');
    }

    static int cellColor(String biomeId) {
        return MapCellColor.forBiome(biomeId);
    }

}
