/*
 * Draws the battle screen's backdrop, buttons, card frames and turn banner by pairing texture
 * handles and natural sizes from BattleUiTextures with rectangles computed in UiTextureGeometry.
 * Each public draw method first asks available(), which keeps a per-texture presence result in
 * AVAILABILITY. When art is missing, it falls back to flat fills in matching colours or, for the
 * banner, draws nothing. Nine-sliced pieces all go through blitNineSlice. Faded pieces set the
 * shader colour's alpha before blitting and reset it to opaque afterwards, so later draws are
 * unaffected, and refreshAvailability empties the cache and re-arms the single missing-art
 * warning.
 */
package com.mibefen.cardbattle.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.LoggerFactory;

/**
 * Draws the battle screen's textured UI pieces. Pure atlas/size math lives in
 * {@link UiTextureGeometry}; this class only binds textures and issues blits with
 * the textures' known dimensions.
 *
 * <p>When a texture is not present in the loaded resources, a solid placeholder
 * of the same geometry is drawn instead.
 */
public final class BattleUiRenderer {
    /**
     * Colours are packed as 0xAARRGGBB: TABLE_BASE is fully opaque, while the two scrims are black
     * at alpha 0x20 and 0x30, so they only darken what is already drawn.
     */
    private static final int TABLE_BASE = 0xFF10101A;
    private static final int TABLE_SCRIM = 0x20000000;
    private static final int SCREEN_SCRIM = 0x30000000;
    /** Upper bound on the table border width. */
    private static final int TABLE_FRAME_MAX = 12;

    /**
     * Set on the first missing texture, so only one warning is logged across all textures until
     * refreshAvailability clears it.
     */
    private static boolean missingLogged;

    private BattleUiRenderer() {}

    /** The board backdrop: solid base, nine-sliced table frame, fixed scrim. */
    public static void drawTable(GuiGraphics graphics, int screenWidth, int screenHeight,
            int frameThickness) {
        // The opaque base goes down first in both branches, so the screen is covered even when the
        // table art is absent.
        graphics.m_280509_(0, 0, screenWidth, screenHeight, TABLE_BASE);
        if (!available(BattleUiTextures.TABLE)) {
            // The scrim is still applied so the placeholder ends on the same darkening layer as
            // the textured path.
            graphics.m_280509_(0, 0, screenWidth, screenHeight, TABLE_SCRIM);
            return;
        }
        // Screen border is half the requested thickness clamped to 1..TABLE_FRAME_MAX: 30 gives 15
        // then 12, 10 gives 5, and 0 or 1 gives 0 then 1.
        int border = Math.max(1, Math.min(frameThickness / 2, TABLE_FRAME_MAX));
        // The table art is a full-screen backdrop, so its size is BACKGROUND_WIDTH/HEIGHT. The
        // 80-pixel source caps are drawn at only `border` screen pixels.
        blitNineSlice(graphics, BattleUiTextures.TABLE, BattleUiTextures.BACKGROUND_WIDTH,
                BattleUiTextures.BACKGROUND_HEIGHT,
                BattleUiTextures.TABLE_INSET, BattleUiTextures.TABLE_INSET,
                BattleUiTextures.TABLE_INSET, BattleUiTextures.TABLE_INSET,
                0, 0, screenWidth, screenHeight,
                border, border, border, border);
        // Drawn after the frame so it darkens the table art as well as the base.
        graphics.m_280509_(0, 0, screenWidth, screenHeight, TABLE_SCRIM);
    }

    /**
     * Draws the whole texture into the rectangle UiTextureGeometry.cover returns for these sizes,
     * or the base colour over the screen when the texture is missing; the optional scrim covers
     * the screen in both cases.
     */
    public static void drawCover(GuiGraphics graphics, ResourceLocation texture,
            int textureWidth, int textureHeight, int screenWidth, int screenHeight, boolean scrim) {
        if (available(texture)) {
            UiTextureGeometry.Cover cover = UiTextureGeometry.cover(
                    textureWidth, textureHeight, screenWidth, screenHeight);
            // A cover with zero width or height draws nothing instead of blitting an empty region.
            if (cover.width() > 0 && cover.height() > 0) {
                // The source region is the whole texture from (0,0) at full size, and that size is
                // also given as the texture dimensions, so UVs are in texture pixels.
                graphics.m_280411_(texture, cover.left(), cover.top(), cover.width(), cover.height(),
                        0.0F, 0.0F, textureWidth, textureHeight, textureWidth, textureHeight);
            }
        } else {
            graphics.m_280509_(0, 0, screenWidth, screenHeight, TABLE_BASE);
        }
        if (scrim) {
            graphics.m_280509_(0, 0, screenWidth, screenHeight, SCREEN_SCRIM);
        }
    }

    public static void drawBackground(GuiGraphics graphics, ResourceLocation texture,
            int screenWidth, int screenHeight, boolean dim) {
        // Uses the 1280×720 backdrop size, so a texture drawn here must have that natural size;
        // dim becomes the scrim flag.
        drawCover(graphics, texture, BattleUiTextures.BACKGROUND_WIDTH,
                BattleUiTextures.BACKGROUND_HEIGHT, screenWidth, screenHeight, dim);
    }

    public static void drawWideButton(GuiGraphics graphics, boolean active, boolean hovered,
            int left, int top, int width, int height) {
        // Inactive buttons use the disabled art whatever hovered is.
        ResourceLocation atlas = active
                ? hovered ? BattleUiTextures.WIDE_HOVER : BattleUiTextures.WIDE_NORMAL
                : BattleUiTextures.WIDE_DISABLED;
        if (!available(atlas)) {
            // The placeholder colour follows the same state choice: lighter when hovered, darker
            // when idle, greyest when inactive.
            graphics.m_280509_(left, top, left + width, top + height,
                    active ? hovered ? 0xFF3B4A6B : 0xFF2A3350 : 0xFF23262E);
            return;
        }
        // The vertical value is passed as the top and bottom caps and the horizontal one as the
        // left and right caps; both come from the button's size.
        int vertical = UiTextureGeometry.wideBorder(width, height);
        int horizontal = UiTextureGeometry.wideBorderHorizontal(width, height);
        blitNineSlice(graphics, atlas,
                BattleUiTextures.WIDE_WIDTH, BattleUiTextures.WIDE_HEIGHT,
                BattleUiTextures.WIDE_INSET_LEFT, BattleUiTextures.WIDE_INSET_TOP,
                BattleUiTextures.WIDE_INSET_RIGHT, BattleUiTextures.WIDE_INSET_BOTTOM,
                left, top, width, height,
                horizontal, vertical, horizontal, vertical);
    }

    public static void drawSquareButton(GuiGraphics graphics, boolean active, boolean hovered,
            int left, int top, int size) {
        ResourceLocation atlas = active
                ? hovered ? BattleUiTextures.SQUARE_HOVER : BattleUiTextures.SQUARE_NORMAL
                : BattleUiTextures.SQUARE_DISABLED;
        if (!available(atlas)) {
            graphics.m_280509_(left, top, left + size, top + size,
                    active ? hovered ? 0xFF3B4A6B : 0xFF2A3350 : 0xFF23262E);
            return;
        }
        // One border value serves all four sides because the square art has equal insets.
        int border = UiTextureGeometry.squareBorder(size, size);
        blitNineSlice(graphics, atlas,
                BattleUiTextures.SQUARE_SIZE, BattleUiTextures.SQUARE_SIZE,
                BattleUiTextures.SQUARE_INSET, BattleUiTextures.SQUARE_INSET,
                BattleUiTextures.SQUARE_INSET, BattleUiTextures.SQUARE_INSET,
                left, top, size, size, border, border, border, border);
    }

    /**
     * Card-face frame: a dark fill under the frame art, both faded by alpha.
     *
     * @param alpha whole-art opacity in [0,1].
     */
    public static void drawCardFrame(GuiGraphics graphics, int x, int y, int width, int height,
            float alpha) {
        // Non-positive sizes return before anything is drawn, including the backing fill.
        if (width <= 0 || height <= 0) {
            return;
        }
        // The backing is faded by the same alpha as the frame art so the two fade together.
        graphics.m_280509_(x, y, x + width, y + height, CardFaceTheme.alpha(CardFaceTheme.BACKING, alpha));
        frameTexture(graphics, x, y, width, height, alpha);
    }

    /**
     * Card back: dark fill, the frame art, then the same dark fill again inside the
     * frame border so the back reads as a single dark block.
     */
    public static void drawCardBackFrame(GuiGraphics graphics, int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        graphics.m_280509_(x, y, x + width, y + height, CardFaceTheme.BACK_INNER);
        frameTexture(graphics, x, y, width, height, 1.0F);
        // Same cardBorder arguments as frameTexture, so this inner fill starts exactly where the
        // frame's border ends and hides the centre of the frame art.
        int border = UiTextureGeometry.cardBorder(width, height, 4);
        graphics.m_280509_(x + border, y + border, x + width - border, y + height - border, CardFaceTheme.BACK_INNER);
    }

    private static void frameTexture(GuiGraphics graphics, int x, int y, int width, int height,
            float alpha) {
        // Shared by the front and back frames, with the square normal art serving as the card
        // frame.
        int border = UiTextureGeometry.cardBorder(width, height, 4);
        if (!available(BattleUiTextures.SQUARE_NORMAL)) {
            // A zero or negative border would give empty strips, so nothing is drawn.
            if (border <= 0) {
                return;
            }
            int frame = CardFaceTheme.alpha(CardFaceTheme.FRAME_FALLBACK, alpha);
            // Top and bottom strips span the full width while the side strips run only between
            // them, so no corner pixel is filled twice, which would darken a translucent frame's
            // corners double.
            graphics.m_280509_(x, y, x + width, y + border, frame);
            graphics.m_280509_(x, y + height - border, x + width, y + height, frame);
            graphics.m_280509_(x, y + border, x + border, y + height - border, frame);
            graphics.m_280509_(x + width - border, y + border, x + width, y + height - border, frame);
            return;
        }
        RenderSystem.enableBlend();
        // Alpha is clamped to [0,1] here because it scales every slice through the shader colour.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, Math.max(0.0F, Math.min(1.0F, alpha)));
        blitNineSlice(graphics, BattleUiTextures.SQUARE_NORMAL,
                BattleUiTextures.SQUARE_SIZE, BattleUiTextures.SQUARE_SIZE,
                BattleUiTextures.SQUARE_INSET, BattleUiTextures.SQUARE_INSET,
                BattleUiTextures.SQUARE_INSET, BattleUiTextures.SQUARE_INSET,
                x, y, width, height, border, border, border, border);
        // Reset to opaque white so later draws are not faded by this frame.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    /** The turn banner stretched into the given rectangle and faded by alpha; nothing if the art is missing. */
    public static void drawBanner(GuiGraphics graphics, UiTextureGeometry.Dest rect, float alpha) {
        // Alpha at or below 0 returns here, so the shader colour below only needs to clamp the upper end.
        if (rect.width() <= 0 || rect.height() <= 0 || alpha <= 0.0F) {
            return;
        }
        if (!available(BattleUiTextures.BANNER)) {
            return;
        }
        RenderSystem.enableBlend();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, Math.min(1.0F, alpha));
        // The whole banner art is stretched into rect; its natural size is given both as the
        // source size and as the texture size.
        graphics.m_280411_(BattleUiTextures.BANNER, rect.x(), rect.y(), rect.width(), rect.height(),
                0.0F, 0.0F, BattleUiTextures.BANNER_WIDTH, BattleUiTextures.BANNER_HEIGHT,
                BattleUiTextures.BANNER_WIDTH, BattleUiTextures.BANNER_HEIGHT);
        // Restores full opacity for whatever draws next.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    /**
     * 9-slice blit: {@link UiTextureGeometry#nineSlice} carves the source and
     * destination rectangles; each slice is blitted separately.
     */
    private static void blitNineSlice(GuiGraphics graphics, ResourceLocation texture,
            int atlasWidth, int atlasHeight,
            int sourceLeft, int sourceTop, int sourceRight, int sourceBottom,
            int destinationX, int destinationY, int destinationWidth, int destinationHeight,
            int scaledLeft, int scaledTop, int scaledRight, int scaledBottom) {
        // Slice count and order come from nineSlice; this method only passes each slice on.
        List<UiTextureGeometry.Slice> slices = UiTextureGeometry.nineSlice(
                atlasWidth, atlasHeight, sourceLeft, sourceTop, sourceRight, sourceBottom,
                destinationX, destinationY, destinationWidth, destinationHeight,
                scaledLeft, scaledTop, scaledRight, scaledBottom);
        for (UiTextureGeometry.Slice slice : slices) {
            // The atlas size is passed as the texture size, so each slice's source rectangle is
            // read in texture pixels.
            graphics.m_280411_(texture,
                    slice.dest().x(), slice.dest().y(), slice.dest().width(), slice.dest().height(),
                    slice.source().x(), slice.source().y(),
                    slice.source().width(), slice.source().height(),
                    atlasWidth, atlasHeight);
        }
    }

    /** Cached texture existence checks; cleared by {@link #refreshAvailability()}. */
    private static final Map<ResourceLocation, Boolean> AVAILABILITY = new HashMap<>();

    /**
     * Both true and false results are cached, so a missing texture is looked up once until
     * refreshAvailability.
     */
    private static boolean available(ResourceLocation texture) {
        Boolean cached = AVAILABILITY.get(texture);
        if (cached != null) {
            return cached;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // When m_91087_ or m_91098_ yields null, the answer is false and is not cached, so a later
        // call tries again.
        if (minecraft == null || minecraft.m_91098_() == null) {
            return false;
        }
        boolean present = minecraft.m_91098_().m_213713_(texture).isPresent();
        // Only the first missing texture is named in the log; later misses stay silent until the
        // guard is reset.
        if (!present && !missingLogged) {
            missingLogged = true;
            LoggerFactory.getLogger("cardbattle-ui")
                    .warn("Battle UI art is missing ({}); drawing solid placeholders instead.", texture);
        }
        AVAILABILITY.put(texture, present);
        return present;
    }

    /** Resets the resource availability cache and the missing-art log guard. */
    public static void refreshAvailability() {
        // Clearing forces every texture to be looked up again on its next draw.
        AVAILABILITY.clear();
        missingLogged = false;
    }
}
