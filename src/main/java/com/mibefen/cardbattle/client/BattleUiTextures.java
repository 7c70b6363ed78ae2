package com.mibefen.cardbattle.client;

import net.minecraft.resources.ResourceLocation;

/**
 * Resource handles and natural sizes for the battle-screen UI textures.
 */
public final class BattleUiTextures {
    /**
     * With the "cardbattle" namespace, files resolve under assets/cardbattle/textures/gui/battle/.
     */
    public static final String DIRECTORY = "textures/gui/battle/";

    // Full-screen backdrops (16:9), fitted to screen with a center crop.
    public static final ResourceLocation TABLE = texture("battle_table.png");
    public static final ResourceLocation LOADING = texture("battle_loading.png");
    public static final ResourceLocation VICTORY = texture("battle_victory.png");
    public static final ResourceLocation DEFEAT = texture("battle_defeat.png");

    /**
     * The banner's natural size is BANNER_WIDTH × BANNER_HEIGHT (768×168).
     */
    public static final ResourceLocation BANNER = texture("your_turn_banner.png");

    // Buttons, nine-sliced at 512×96 with 64px left/right and 30/31px top/bottom caps.
    public static final ResourceLocation WIDE_NORMAL = texture("wide_normal.png");
    public static final ResourceLocation WIDE_HOVER = texture("wide_hover.png");
    public static final ResourceLocation WIDE_DISABLED = texture("wide_disabled.png");

    // Square frames, nine-sliced at 128×128 with 25px borders on every side.
    public static final ResourceLocation SQUARE_NORMAL = texture("square_normal.png");
    public static final ResourceLocation SQUARE_HOVER = texture("square_hover.png");
    public static final ResourceLocation SQUARE_DISABLED = texture("square_disabled.png");

    /** Natural pixel size of the four full-screen backdrops. */
    public static final int BACKGROUND_WIDTH = 1280;
    public static final int BACKGROUND_HEIGHT = 720;

    /** Natural pixel size of the turn banner. */
    public static final int BANNER_WIDTH = 768;
    public static final int BANNER_HEIGHT = 168;

    /**
     * These sizes must equal the actual PNG dimensions. The renderer passes them as the full
     * texture size, so a mismatch would sample the wrong pixels.
     */
    public static final int WIDE_WIDTH = 512;
    public static final int WIDE_HEIGHT = 96;
    public static final int SQUARE_SIZE = 128;

    /** Table frame inset on every side, in texture pixels. */
    public static final int TABLE_INSET = 80;

    public static final int WIDE_INSET_LEFT = 64;
    /**
     * Caps take 30 + 31 = 61 of the 96 rows, leaving a 35-row centre. Horizontally, 64 + 64 leaves
     * 384 of 512 columns.
     */
    public static final int WIDE_INSET_TOP = 30;
    public static final int WIDE_INSET_RIGHT = 64;
    public static final int WIDE_INSET_BOTTOM = 31;

    /** Square frame inset on every side, in texture pixels. */
    public static final int SQUARE_INSET = 25;

    /** Horizontal fraction of the banner art usable for text. */
    public static final float BANNER_TEXT_LEFT = 0.25F;
    /**
     * These are fractions of the banner width. On the 768-wide art, 0.25–0.75 is columns 192 to
     * 576.
     */
    public static final float BANNER_TEXT_RIGHT = 0.75F;

    /** Vertical fraction of the banner art usable for text. */
    public static final float BANNER_TEXT_TOP = 0.35F;
    public static final float BANNER_TEXT_BOTTOM = 0.65F;

    private BattleUiTextures() {}

    private static ResourceLocation texture(String file) {
        return new ResourceLocation("cardbattle", DIRECTORY + file);
    }

    /** Every battle UI texture. */
    public static ResourceLocation[] all() {
        // A fresh array is built on each call, so callers may modify it.
        return new ResourceLocation[]{TABLE, LOADING, VICTORY, DEFEAT, BANNER,
                WIDE_NORMAL, WIDE_HOVER, WIDE_DISABLED,
                SQUARE_NORMAL, SQUARE_HOVER, SQUARE_DISABLED};
    }
}
