/*
 * Turns a scaled GUI canvas size into the rectangles of the card-battle view and of vanilla-style
 * crafting and furnace panels, using integer arithmetic and no client classes. compute first
 * derives sizes (margin, gap, map cell, card, button, identity block), each a fraction of a canvas
 * dimension clamped between a MIN_ and a maximum constant. It then places the hand along the
 * bottom, stacks craft and smelt buttons above it on the left, fits the map between the opponent
 * row and the hand, and arranges buttons, identities, info column and action feed around it. The
 * returned Regions feeds identityParts and floatingPanel, whose panel rectangle feeds the slot
 * helpers.
 */
package com.mibefen.cardbattle.client;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure, client-framework-free composition rules for the battle view.
 *
 * <p>[compute] receives only the scaled GUI canvas size and returns rectangles in that same
 * coordinate space.
 */
public final class BattleLayout {

    /** The canvas height the automatically chosen GUI scale aims for. */
    public static final int TARGET_CANVAS_HEIGHT = 700;

    /** Minimum scaled-canvas width preserved when converting [TARGET_CANVAS_HEIGHT] to a GUI scale. */
    public static final int MIN_CANVAS_WIDTH = 480;

    /** Largest GUI scale selected automatically before rendering. */
    public static final int MAX_GUI_SCALE = 4;

    /** Minecraft UI text metrics used for row accounting independently from a [Font] instance. */
    public static final int LINE = 9;

    /**
     * Each size constant and its MIN_ partner bound one clamp in compute; e.g. the margin is 2.4%
     * of the shorter canvas side kept between 8 and 24, so a 960x540 canvas gets round(12.96) =
     * 13.
     */
    public static final int MARGIN = 24;
    public static final int MIN_MARGIN = 8;
    public static final int AVATAR = 60;
    public static final int MIN_AVATAR = 32;
    public static final int SLOT = 24;
    public static final int MIN_SLOT = 14;
    public static final int IDENTITY_WIDTH = 220;
    public static final int MIN_IDENTITY_WIDTH = 120;
    public static final int CELL = 64;
    public static final int CELL_MIN = 12;
    public static final int MAP_CELLS = 7;

    public static final int CARD_WIDTH = 200;
    public static final int CARD_WIDTH_MIN = 72;
    /** Card height-to-width ratio. */
    public static final double CARD_ASPECT = 137.0 / 100.0;

    public static final int BUTTON_HEIGHT = 48;
    public static final int BUTTON_HEIGHT_MIN = 20;
    public static final double BUTTON_WIDTH_RATIO = 0.10;
    public static final int BUTTON_WIDTH_MIN = 90;
    public static final int GAP = 12;
    public static final int MIN_GAP = 4;
    /**
     * Width-derived card size assumes seven cards and six gaps share the hand row.
     */
    public static final int HAND_VISIBLE_TARGET = 7;
    public static final double WEAPON_SLOT_RATIO = 0.10;
    public static final int WEAPON_SLOT_MIN = 56;
    public static final int WEAPON_SLOT_MAX = 210;

    public static final int VANILLA_TEXTURE_SIZE = 256;
    /**
     * Panels show only the top 84 texture rows of the 166-row vanilla background, so panelHeight
     * scales this crop, not VANILLA_PANEL_HEIGHT.
     */
    public static final int PANEL_CROP_HEIGHT = 84;
    public static final int VANILLA_PANEL_WIDTH = 176;
    public static final int VANILLA_PANEL_HEIGHT = 166;
    public static final int MAX_PANEL_SCALE = 3;

    /** Canvas side length per step of panel scale. */
    public static final int PANEL_BASE_SIDE = 400;

    public static final int INFO_WIDTH = 300;
    public static final int MIN_INFO_WIDTH = 140;
    public static final int ACTION_FEED_MAX_LINES = 4;

    /** Vertical distance between action-feed rows used for capacity accounting. */
    public static final int ACTION_FEED_LINE = 12;

    public static final int ACTION_FEED_MAX_WIDTH = 320;
    static final int ACTION_FEED_PAD = 4;

    /** Padding above the first action-feed row. */
    static final int ACTION_FEED_PAD_TOP = Math.max(0, ACTION_FEED_PAD - 1);
    static final int MIN_FEED_WIDTH = 96;

    /**
     * The 36:48 ratio turns the clamped back-row width into a card-back height; 48 is also the
     * largest row width allowed.
     */
    public static final int BACK_WIDTH = 48;
    public static final int BACK_HEIGHT = 36;
    /**
     * One item slot in texture pixels; slotAt multiplies it by the panel scale.
     */
    public static final int SLOT_PITCH = 18;

    /** Canvases below this height use one-line identity values. */
    public static final int COMPACT_IDENTITY_BELOW = 560;

    /** Canvases below this height hide the opponent's hand row. */
    public static final int HIDE_OPPONENT_HAND_BELOW = 520;

    /** Below this height the chunk panel shows two lines instead of four. */
    public static final int COMPRESS_INFO_BELOW = 480;

    // Slot origins in the vanilla GUI textures, in texture pixels; each slot spans the
    // conventional 18-pixel item-slot pitch.
    private static final int CRAFT_GRID_U = 30;
    private static final int CRAFT_GRID_V = 17;
    private static final int CRAFT_RESULT_U = 124;
    private static final int CRAFT_RESULT_V = 35;
    private static final int FURNACE_INPUT_U = 56;
    private static final int FURNACE_INPUT_V = 17;
    private static final int FURNACE_FUEL_U = 56;
    private static final int FURNACE_FUEL_V = 53;
    private static final int FURNACE_OUTPUT_U = 116;
    private static final int FURNACE_OUTPUT_V = 35;
    // Origin of the furnace flame area.
    private static final int FURNACE_FLAME_U = 56;
    private static final int FURNACE_FLAME_V = 35;
    // Origin of the count down/up buttons.
    private static final int COUNT_U = 12;
    private static final int COUNT_V = 58;

    private BattleLayout() {
    }

    /**
     * Capacity of a one-row-per-entry action feed in scaled pixels.
     *
     * <p>An empty feed returns zero. Fractional remainders are discarded so a rendered row never
     * receives less than its [ACTION_FEED_LINE] stride.
     */
    public static int actionFeedRowCapacity(Rect feed) {
        // An empty feed rectangle may have a negative height, so it is answered before dividing.
        if (feed.isEmpty()) {
            return 0;
        }
        // With the 3-pixel top pad, a 54-pixel feed gives (54 - 3) / 12 = 4 rows; a feed shorter
        // than the pad gives a negative quotient, which max turns into zero.
        return Math.max(0, (feed.height() - ACTION_FEED_PAD_TOP) / ACTION_FEED_LINE);
    }

    /**
     * Chooses the GUI scale whose canvas height is nearest to [TARGET_CANVAS_HEIGHT], while keeping
     * the canvas at least [MIN_CANVAS_WIDTH] wide and the scale between one and [MAX_GUI_SCALE].
     */
    public static int chooseGuiScale(int windowWidth, int windowHeight) {
        // Non-positive window sizes, e.g. a minimised window, fall back to scale 1 instead of
        // dividing into nonsense.
        if (windowWidth <= 0 || windowHeight <= 0) {
            return 1;
        }
        // Rounds to the nearest scale: 1080 / 700 = 1.54 gives 2, while byWidth 1920 / 480 = 4, so
        // a 1920x1080 window gets min(2, 4) = 2; a 1280x720 window gets 1.
        int byHeight = Math.round(windowHeight / (float) TARGET_CANVAS_HEIGHT);
        int byWidth = windowWidth / MIN_CANVAS_WIDTH;
        return Math.max(1, Math.min(Math.min(byHeight, byWidth), MAX_GUI_SCALE));
    }

    /**
     * Edges are half-open: width and height are right minus left and bottom minus top, and any
     * rectangle with zero or negative extent counts as empty.
     */
    public record Rect(int left, int top, int right, int bottom) {
        public int width() {
            return right - left;
        }

        public int height() {
            return bottom - top;
        }

        public boolean isEmpty() {
            return right <= left || bottom <= top;
        }

        public boolean fitsWithin(int canvasWidth, int canvasHeight) {
            return left >= 0 && top >= 0 && right <= canvasWidth && bottom <= canvasHeight;
        }

        /**
         * Strict comparisons mean rectangles that only share an edge do not overlap.
         */
        public boolean overlaps(Rect other) {
            return left < other.right && other.left < right && top < other.bottom && other.top < bottom;
        }
    }

    public record IdentityParts(Rect avatar, Rect statusRow, Rect values, Rect equipment) {
    }

    public record Regions(
            Rect opponentIdentity,
            Rect ownIdentity,
            Rect opponentHandRow,
            Rect map,
            int cellSize,
            Rect compassPanel,
            Rect chunkPanel,
            Rect actionFeed,
            Rect endTurnButton,
            Rect gatherButton,
            Rect craftButton,
            Rect smeltButton,
            Rect weaponSlot,
            Rect handArea,
            int cardWidth,
            int cardHeight,
            int margin,
            int avatarSize,
            int slotSize,
            int slotGap,
            int lineHeight,
            int panelScale,
            int backWidth,
            int backHeight,
            boolean compactIdentities,
            boolean opponentHandShown,
            boolean columnShown,
            int chunkPanelLines
    ) {
        public int panelWidth() {
            return VANILLA_PANEL_WIDTH * panelScale;
        }

        public int panelHeight() {
            return PANEL_CROP_HEIGHT * panelScale;
        }
    }

    /**
     * Argument order is min, value, max; if min exceeds max the result is min.
     */
    private static int clamp(int min, int value, int max) {
        return Math.max(min, Math.min(value, max));
    }

    /**
     * Worked on a 960x540 canvas: margin 13, gap 10, compact identities, opponent hand shown, four
     * chunk lines, identity 120 wide and 79 tall, buttons 96x26, cards 125x171, map cell 32.
     */
    public static Regions compute(int width, int height) {
        int minSide = Math.min(width, height);
        int margin = clamp(MIN_MARGIN, Math.round(minSide * 0.024f), MARGIN);
        int gap = clamp(MIN_GAP, Math.round(minSide * 0.018f), GAP);
        boolean compactIdentities = height < COMPACT_IDENTITY_BELOW;
        boolean opponentHandShown = height >= HIDE_OPPONENT_HAND_BELOW;
        int chunkPanelLines = height < COMPRESS_INFO_BELOW ? 2 : 4;

        // 62% of the shorter side split across seven cells: 540 * 0.62 / 7 rounds to 48 before the
        // vertical and horizontal limits below shrink it.
        int cell = clamp(CELL_MIN, Math.round(minSide * 0.62f / MAP_CELLS), CELL);
        int identityWidth = clamp(MIN_IDENTITY_WIDTH, Math.round(width * 0.11f), IDENTITY_WIDTH);
        int avatar = clamp(MIN_AVATAR, Math.round(identityWidth * 0.36f), AVATAR);
        int slot = clamp(MIN_SLOT, Math.round(identityWidth * 0.145f), SLOT);
        int slotGap = Math.max(2, slot / 8);
        int valueLines = compactIdentities ? 1 : 3;
        // Avatar, half gap, value text, half gap, equipment slot row: 43 + 5 + 9 + 5 + 17 = 79 at
        // 960x540.
        int identityHeight = avatar + gap / 2 + LINE * valueLines + gap / 2 + slot;
        int buttonHeight = clamp(BUTTON_HEIGHT_MIN, Math.round(height * 0.048f), BUTTON_HEIGHT);
        // The upper bound is raised to at least BUTTON_WIDTH_MIN so the clamp range never inverts
        // on narrow canvases.
        int buttonWidth = clamp(BUTTON_WIDTH_MIN, Math.round(width * 0.1f), Math.max(BUTTON_WIDTH_MIN, Math.round(width * 0.34f)));
        int backRowWidth = clamp(16, Math.round(identityWidth * 0.28f), BACK_WIDTH);
        int backHeight = Math.max(12, (backRowWidth * BACK_HEIGHT) / BACK_WIDTH);
        int backWidth = Math.max(10, Math.round(backHeight / (float) CARD_ASPECT));
        int panelScale = clamp(1, Math.round(minSide / (float) PANEL_BASE_SIDE), MAX_PANEL_SCALE);

        Rect opponentIdentity = new Rect(margin, margin, margin + identityWidth, margin + identityHeight);

        int handLeft = margin;
        int handRight = width - margin;
        int handLabelHeight = LINE + 6;
        int availableHandWidth = Math.max(CARD_WIDTH_MIN, handRight - handLeft);
        int widthDerivedCard = clamp(CARD_WIDTH_MIN, Math.round((availableHandWidth - (HAND_VISIBLE_TARGET - 1) * gap) / (float) HAND_VISIBLE_TARGET), CARD_WIDTH);
        // Height left for a card after both margins, the opponent identity, three gaps, one panel
        // crop and the hand label: 540 - 26 - 79 - 30 - 84 - 15 = 306.
        int verticalBudget = height - margin * 2 - identityHeight - gap * 3 - PANEL_CROP_HEIGHT - handLabelHeight;
        // The budget is floored at 96 before dividing by the aspect so a cramped canvas still
        // yields a positive width; 306 / 1.37 floors to 223.
        int heightDerivedCard = (int) Math.floor(Math.max(CARD_WIDTH_MIN * 4 / 3, verticalBudget) / CARD_ASPECT);
        // The smaller of the width- and height-derived sizes wins: min(125, 223) = 125, giving a
        // height of round(171.25) = 171.
        int cardWidth = clamp(CARD_WIDTH_MIN, Math.min(widthDerivedCard, heightDerivedCard), CARD_WIDTH);
        int cardHeight = Math.max(CARD_WIDTH_MIN * 4 / 3, Math.round(cardWidth * (float) CARD_ASPECT));

        // The hand is bottom-aligned, so every region above it is placed relative to handTop (356
        // at 960x540).
        int handTop = height - margin - cardHeight;
        Rect handArea = new Rect(handLeft, handTop, handRight, height - margin);

        int smeltBottom = handTop - handLabelHeight - gap;
        // The max calls keep the smelt button at or below the top margin and at least one button
        // tall even when the hand leaves no room; at 960x540 it spans 305 to 331.
        Rect smeltButton = new Rect(
                margin,
                Math.max(margin, smeltBottom - buttonHeight),
                margin + buttonWidth,
                Math.max(margin + buttonHeight, smeltBottom)
        );
        Rect craftButton = new Rect(
                margin,
                Math.max(margin, smeltButton.top() - gap - buttonHeight),
                margin + buttonWidth,
                Math.max(margin + buttonHeight, smeltButton.top() - gap)
        );

        // The map starts below the opponent identity and, when shown, below the card-back row; at
        // 960x540 this is max(92, 38) + 10 = 102.
        int mapTopLimit = Math.max(opponentIdentity.bottom(), opponentHandShown ? margin + backHeight : opponentIdentity.bottom()) + gap;
        int mapBottomLimit = Math.max(mapTopLimit + CELL_MIN, handTop - handLabelHeight - gap);
        // Shrinks the cell so seven rows fit between the limits: (331 - 102) / 7 = 32.
        cell = Math.min(cell, Math.max(CELL_MIN, (mapBottomLimit - mapTopLimit) / MAP_CELLS));
        // Reserve the button and identity columns on both sides; cells never shrink below CELL_MIN.
        int rightColumnWidth = Math.max(buttonWidth, identityWidth);
        int sideReserve = buttonWidth + gap + rightColumnWidth + gap;
        // A second shrink keeps seven columns clear of the left button column and the wider right
        // column; at 960x540 this allows 99, so 32 stands.
        cell = Math.min(cell, Math.max(CELL_MIN, (width - margin * 2 - sideReserve) / MAP_CELLS));
        int mapSize = cell * MAP_CELLS;
        int leftColumnWidth = buttonWidth + gap;
        // Centred horizontally when that clears the left column and the right column; otherwise
        // pushed against whichever side it would overlap. 960x540 gives (960 - 224) / 2 = 368.
        int mapLeft = clamp(
                margin + leftColumnWidth,
                (width - mapSize) / 2,
                Math.max(margin + leftColumnWidth, width - margin - rightColumnWidth - mapSize)
        );
        // Centres the map in the vertical band, clamped so it starts no higher than the top limit;
        // 102 + (229 - 224) / 2 = 104.
        int mapTop = clamp(mapTopLimit, mapTopLimit + (mapBottomLimit - mapTopLimit - mapSize) / 2, Math.max(mapTopLimit, mapBottomLimit - mapSize));
        Rect map = new Rect(mapLeft, mapTop, mapLeft + mapSize, mapTop + mapSize);

        // Centre the action buttons and own identity on the map when they fit; otherwise the
        // buttons are centred alone and the identity moves to the top margin.
        int mapCentreY = map.top() + mapSize / 2;
        int ownLeft = width - margin - identityWidth;
        int groupHeight = buttonHeight * 2 + gap * 2 + identityHeight;
        // At 960x540 the 151-pixel group centred on y = 216 spans 141 to 291, inside 102 and 331,
        // so it fits and the identity sits below the gather button at 213.
        boolean groupFits = mapCentreY - groupHeight / 2 >= mapTopLimit
                && mapCentreY + groupHeight / 2 <= handTop - handLabelHeight - gap;
        int groupTop = groupFits
                ? mapCentreY - groupHeight / 2
                : Math.max(margin, mapCentreY - (buttonHeight * 2 + gap) / 2);
        int actionLeft = width - margin - buttonWidth;
        Rect endTurnButton = new Rect(actionLeft, groupTop, actionLeft + buttonWidth, groupTop + buttonHeight);
        Rect gatherButton = new Rect(actionLeft, endTurnButton.bottom() + gap, actionLeft + buttonWidth, endTurnButton.bottom() + gap + buttonHeight);
        int ownTop = groupFits ? gatherButton.bottom() + gap : margin;
        Rect ownIdentity = new Rect(ownLeft, ownTop, width - margin, ownTop + identityHeight);
        // Spans the gap between the two identity blocks; max keeps right at or past left so a
        // crowded canvas yields an empty row, not an inverted one.
        Rect opponentHandRow = new Rect(
                opponentIdentity.right() + gap,
                margin,
                Math.max(opponentIdentity.right() + gap, ownIdentity.left() - gap),
                margin + backHeight
        );

        int infoWidth = clamp(MIN_INFO_WIDTH, Math.round(width * 0.19f), INFO_WIDTH);
        // Each chunk line takes one text line plus 16 pixels of panel padding: four lines give 52.
        int infoHeight = chunkPanelLines * LINE + 16;
        int compassHeight = 34;
        int columnLeftMin = margin + buttonWidth + gap;
        int columnSpace = map.left() - gap - columnLeftMin;
        // The info column is only shown when at least MIN_INFO_WIDTH fits left of the map.
        int columnWidth = clamp(MIN_INFO_WIDTH, Math.min(infoWidth, columnSpace), infoWidth);
        boolean columnShown = columnSpace >= MIN_INFO_WIDTH && !map.isEmpty();
        int columnLeft = Math.max(columnLeftMin, map.left() - gap - columnWidth);
        int pairHeight = compassHeight + gap + infoHeight;
        // The compass and chunk panels are centred as a pair on the map's height: 104 + (224 - 96)
        // / 2 = 168.
        int columnTop = map.top() + Math.max(0, (mapSize - pairHeight) / 2);
        Rect compassPanel = new Rect(columnLeft, columnTop, columnLeft + columnWidth, columnTop + compassHeight);
        Rect chunkPanel = new Rect(columnLeft, compassPanel.bottom() + gap, columnLeft + columnWidth, compassPanel.bottom() + gap + infoHeight);
        // Passing -1 tells feedRect there is no column to size the feed against, so it falls back
        // to the button width.
        Rect actionFeed = feedRect(margin, buttonWidth, columnShown ? columnLeft : -1, gap, craftButton, opponentIdentity);
        // The panels are blanked only after the feed has used columnLeft, so a hidden column still
        // leaves a usable feed.
        if (!columnShown) {
            Rect empty = new Rect(0, 0, 0, 0);
            compassPanel = empty;
            chunkPanel = empty;
        }

        return new Regions(
                opponentIdentity,
                ownIdentity,
                opponentHandRow,
                map,
                cell,
                compassPanel,
                chunkPanel,
                actionFeed,
                endTurnButton,
                gatherButton,
                craftButton,
                smeltButton,
                new Rect(0, 0, 0, 0),
                handArea,
                cardWidth,
                cardHeight,
                margin,
                avatar,
                slot,
                slotGap,
                LINE,
                panelScale,
                backWidth,
                backHeight,
                compactIdentities,
                opponentHandShown,
                columnShown,
                chunkPanelLines
        );
    }

    /**
     * Places the action feed in the left column between the opponent identity and the craft
     * button; at 960x540 this yields a rectangle from 13,211 to 166,265.
     */
    private static Rect feedRect(int margin, int buttonWidth, int bandLeft, int gap, Rect craftButton, Rect opponentIdentity) {
        Rect empty = new Rect(0, 0, 0, 0);
        if (craftButton.isEmpty()) {
            return empty;
        }
        // Keeps 4 pixels between the feed and the craft button, and likewise below the opponent
        // identity.
        int bottom = craftButton.top() - 4;
        int highestAllowedTop = Math.max(margin, opponentIdentity.bottom() + 4);
        int available = bottom - highestAllowedTop;
        // Under 15 pixels there is no room for one row plus padding, so the feed is dropped.
        if (available < 15) {
            return empty;
        }
        // Caps the height at four rows plus top and bottom padding, 48 + 6 = 54.
        int height = Math.min(ACTION_FEED_LINE * ACTION_FEED_MAX_LINES + ACTION_FEED_PAD_TOP * 2, available);
        // The band is the space from the margin to just left of the info column: 176 - 10 - 13 =
        // 153, wide enough to use since it exceeds MIN_FEED_WIDTH.
        int bandWidth = bandLeft < 0 ? 0 : bandLeft - gap - margin;
        int width = bandWidth >= MIN_FEED_WIDTH ? bandWidth : buttonWidth;
        width = Math.min(width, ACTION_FEED_MAX_WIDTH);
        return new Rect(margin, bottom - height, margin + width, bottom);
    }

    /**
     * Both branches lay the block out the same way: avatar top-left, status row right of it and
     * vertically centred on it, values below the avatar, equipment row below the values.
     */
    public static IdentityParts identityParts(Rect block, boolean opponent, Regions sizes) {
        int avatar = sizes.avatarSize();
        int slot = sizes.slotSize();
        int slotGap = sizes.slotGap();
        // Four status slots with three gaps and six equipment slots with five gaps: 74 and 112
        // pixels with 17-pixel slots and 2-pixel gaps.
        int statusWidth = 4 * slot + 3 * slotGap;
        int equipWidth = 6 * slot + 5 * slotGap;
        // Inner spacing is a quarter of the margin, at least 2: a margin of 13 gives 3.
        int gap = Math.max(2, sizes.margin() / 4);
        int textHeight = (sizes.compactIdentities() ? 1 : 3) * sizes.lineHeight();

        if (opponent) {
            Rect avatarRect = new Rect(block.left(), block.top(), block.left() + avatar, block.top() + avatar);
            // (avatar - slot) / 2 centres the slot row on the avatar: with 43 and 17 it starts 13
            // pixels down.
            Rect status = new Rect(avatarRect.right() + gap, block.top() + (avatar - slot) / 2, avatarRect.right() + gap + statusWidth, block.top() + (avatar - slot) / 2 + slot);
            int valuesTop = block.top() + avatar + gap;
            Rect values = new Rect(block.left(), valuesTop, block.right(), valuesTop + textHeight);
            Rect equipment = new Rect(block.left(), values.bottom() + gap, block.left() + equipWidth, values.bottom() + gap + slot);
            return new IdentityParts(avatarRect, status, values, equipment);
        }

        Rect avatarRect = new Rect(block.left(), block.top(), block.left() + avatar, block.top() + avatar);
        Rect status = new Rect(avatarRect.right() + gap, block.top() + (avatar - slot) / 2, avatarRect.right() + gap + statusWidth, block.top() + (avatar - slot) / 2 + slot);
        int valuesTop = block.top() + avatar + gap;
        Rect values = new Rect(block.left(), valuesTop, block.right(), valuesTop + textHeight);
        Rect equipment = new Rect(block.left(), values.bottom() + gap, block.left() + equipWidth, values.bottom() + gap + slot);
        return new IdentityParts(avatarRect, status, values, equipment);
    }

    /**
     * Same formulas as identityParts, for callers that only need the row widths.
     */
    public static int statusRowWidth(Regions sizes) {
        return 4 * sizes.slotSize() + 3 * sizes.slotGap();
    }

    public static int equipRowWidth(Regions sizes) {
        return 6 * sizes.slotSize() + 5 * sizes.slotGap();
    }

    /**
     * Anchors the panel's bottom to the smelt button's bottom and its left half a margin right of
     * the wider button, then clamps it inside the margins; at 960x540 with scale 1 this gives
     * 115,247 to 291,331.
     */
    public static Rect floatingPanel(Rect craftButton, Rect smeltButton, Regions sizes, int canvasWidth, int canvasHeight) {
        int buttonRight = Math.max(craftButton.isEmpty() ? sizes.margin() : craftButton.right(), smeltButton.isEmpty() ? sizes.margin() : smeltButton.right());
        int bottom = smeltButton.isEmpty() ? Math.min(canvasHeight - sizes.margin(), smeltButton.bottom()) : smeltButton.bottom();
        int panelWidth = sizes.panelWidth();
        int panelHeight = sizes.panelHeight();
        int left = buttonRight + sizes.margin() / 2;
        int top = bottom - panelHeight;
        // The right bound is clamped first, so if the panel is wider than the canvas the left
        // margin wins.
        left = Math.max(sizes.margin(), Math.min(left, canvasWidth - sizes.margin() - panelWidth));
        top = Math.max(sizes.margin(), Math.min(top, canvasHeight - sizes.margin() - panelHeight));
        return new Rect(left, top, left + panelWidth, top + panelHeight);
    }

    /**
     * Texture-pixel offsets and the 18-pixel pitch are both multiplied by scale, e.g. scale 2
     * turns an offset of 66,35 into 132,70 pixels from the panel's corner and a 36-pixel slot.
     */
    private static Rect slotAt(Rect panel, int scale, int u, int v) {
        int pitch = SLOT_PITCH * scale;
        return new Rect(
                panel.left() + u * scale,
                panel.top() + v * scale,
                panel.left() + u * scale + pitch,
                panel.top() + v * scale + pitch
        );
    }

    /**
     * Slots are listed row by row, left to right, and returned as an unmodifiable list of nine.
     */
    public static List<Rect> craftingGridSlots(Rect panel, int scale) {
        List<Rect> slots = new ArrayList<>(9);
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                slots.add(slotAt(panel, scale, CRAFT_GRID_U + col * SLOT_PITCH, CRAFT_GRID_V + row * SLOT_PITCH));
            }
        }
        return List.copyOf(slots);
    }

    public static Rect craftingResultSlot(Rect panel, int scale) {
        return slotAt(panel, scale, CRAFT_RESULT_U, CRAFT_RESULT_V);
    }

    public static Rect smeltingInputSlot(Rect panel, int scale) {
        return slotAt(panel, scale, FURNACE_INPUT_U, FURNACE_INPUT_V);
    }

    public static Rect smeltingFuelSlot(Rect panel, int scale) {
        return slotAt(panel, scale, FURNACE_FUEL_U, FURNACE_FUEL_V);
    }

    public static Rect smeltingOutputSlot(Rect panel, int scale) {
        return slotAt(panel, scale, FURNACE_OUTPUT_U, FURNACE_OUTPUT_V);
    }

    public static Rect smeltingFlameArea(Rect panel, int scale) {
        return slotAt(panel, scale, FURNACE_FLAME_U, FURNACE_FLAME_V);
    }

    /**
     * Item icons are 16 texture pixels, aligned to the slot's top-left corner inside its 18-pixel
     * pitch.
     */
    public static Rect panelIconRect(Rect slot, int scale) {
        int size = 16 * scale;
        return new Rect(slot.left(), slot.top(), slot.left() + size, slot.top() + size);
    }

    public static Rect panelConfirmButton(Rect panel, int scale) {
        // One unit is half of 26 texture pixels times scale, in integer math: 13 at scale 1 and 26
        // at scale 2.
        int unit = 26 * scale / 2;
        // At scale 1 the confirm button spans left + 13 to left + 71 and sits between 26 and 13
        // pixels above the panel bottom.
        return new Rect(panel.left() + unit, panel.bottom() - unit * 2, panel.left() + unit * 11 / 2, panel.bottom() - unit);
    }

    public static Rect panelClearButton(Rect panel, int scale) {
        int unit = 26 * scale / 2;
        // Two units above the confirm button: at scale 1 it spans 52 to 39 pixels above the panel
        // bottom.
        return new Rect(panel.left() + unit, panel.bottom() - unit * 4, panel.left() + unit * 11 / 2, panel.bottom() - unit * 3);
    }

    public static Rect panelCountDownButton(Rect panel, int scale) {
        return slotAt(panel, scale, COUNT_U, COUNT_V);
    }

    public static Rect panelCountUpButton(Rect panel, int scale) {
        // The up button sits one slot pitch right of the down button on the same row.
        return slotAt(panel, scale, COUNT_U + SLOT_PITCH, COUNT_V);
    }

    public static Rect panelCountLabel(Rect panel, int scale) {
        // The label covers both count buttons' width and the 18 texture rows directly above them.
        return new Rect(panel.left() + COUNT_U * scale, panel.top() + (COUNT_V - 18) * scale, panel.left() + (COUNT_U + SLOT_PITCH * 2) * scale, panel.top() + COUNT_V * scale);
    }
}
