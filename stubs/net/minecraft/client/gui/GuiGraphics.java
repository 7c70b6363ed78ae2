// Stand-in for the host (Minecraft), not part of the mod: draws a screen with Java2D into a
// BufferedImage. Every draw goes through the pose stack's current transform (on top of the GUI
// scale) and is multiplied by the shader colour of RenderSystem.
package net.minecraft.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    static {
        System.setProperty("java.awt.headless", "true");
    }

    /** Textures read so far; an empty Optional marks art that is missing or unreadable. */
    private static final Map<ResourceLocation, Optional<BufferedImage>> TEXTURES = new ConcurrentHashMap<>();

    /** Missing art: a flat grey box with a darker one-unit border. */
    private static final int PLACEHOLDER_FILL = 0xFF8B8B8B;
    private static final int PLACEHOLDER_BORDER = 0xFF555555;
    private static final int TOOLTIP_BACKGROUND = 0xF0100010;
    private static final int TOOLTIP_BORDER = 0xFF3A1A6E;

    private final Minecraft minecraft;
    private final Graphics2D graphics;
    private final AffineTransform base;
    private final int guiWidth;
    private final int guiHeight;
    private final PoseStack pose = new PoseStack();

    /** Stand-in only: draws into the image, one screen unit being guiScale pixels. */
    public GuiGraphics(Minecraft minecraft, BufferedImage image, int guiScale) {
        this.minecraft = minecraft;
        this.graphics = image.createGraphics();
        this.base = AffineTransform.getScaleInstance(guiScale, guiScale);
        this.guiWidth = (image.getWidth() + guiScale - 1) / guiScale;
        this.guiHeight = (image.getHeight() + guiScale - 1) / guiScale;
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
    }

    /** Stand-in only: releases the Java2D context once the frame is drawn. */
    public void close() {
        graphics.dispose();
    }

    /** pose */
    public PoseStack m_280168_() {
        return pose;
    }

    /** setColor: tints what follows, until set back to white. */
    public void m_280246_(float red, float green, float blue, float alpha) {
        RenderSystem.setShaderColor(red, green, blue, alpha);
    }

    /** fill: the rectangle between the two corners in one ARGB colour (either corner may come first). */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2), color);
    }

    /**
     * drawString: returns the x just past the text (one more with a shadow). A colour without
     * alpha bits counts as opaque; the shadow is the colour at a quarter brightness, one unit
     * down and right.
     */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) {
            return 0;
        }
        if ((color & 0xFC000000) == 0) {
            color |= 0xFF000000;
        }
        if (shadow) {
            paintText(font, text, x + 1, y + 1, (color & 0xFF000000) | ((color & 0xFCFCFC) >> 2));
        }
        paintText(font, text, x, y, color);
        return x + font.m_92895_(text) + (shadow ? 1 : 0);
    }

    /** drawCenteredString: centred on x, with a shadow. */
    public void m_280653_(Font font, Component text, int x, int y, int color) {
        String string = text.getString();
        m_280056_(font, string, x - font.m_92895_(string) / 2, y, color, true);
    }

    /**
     * renderTooltip: a dark bordered box beside the mouse with one line per component (the first
     * set apart a little), kept on the screen.
     */
    public void m_280677_(Font font, List<Component> lines, Optional<TooltipComponent> extra, int mouseX, int mouseY) {
        if (lines.isEmpty()) {
            return;
        }
        int width = 0;
        for (Component line : lines) {
            width = Math.max(width, font.m_92895_(line.getString()));
        }
        int height = lines.size() == 1 ? 8 : 10 + (lines.size() - 1) * 10;
        int left = mouseX + 12;
        int top = mouseY - 12;
        if (left + width + 4 > guiWidth) {
            left = Math.max(4, mouseX - 16 - width);
        }
        top = Math.max(4, Math.min(top, guiHeight - height - 4));
        fillRect(left - 3, top - 3, left + width + 3, top + height + 3, TOOLTIP_BACKGROUND);
        outline(left - 3, top - 3, left + width + 3, top + height + 3, TOOLTIP_BORDER);
        int y = top;
        for (int i = 0; i < lines.size(); i++) {
            m_280056_(font, lines.get(i).getString(), left, y, 0xFFFFFFFF, true);
            y += i == 0 ? 12 : 10;
        }
    }

    /** blit: a w x h region at (u, v) of a 256x256 texture, drawn at its own size. */
    public void m_280218_(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
        m_280411_(texture, x, y, width, height, u, v, width, height, 256, 256);
    }

    /**
     * blit: the uWidth x vHeight region at (u, v) of a texture that is textureWidth x
     * textureHeight, stretched over width x height. A placeholder box stands in for missing art.
     */
    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
            int uWidth, int vHeight, int textureWidth, int textureHeight) {
        if (width <= 0 || height <= 0) {
            return;
        }
        Optional<BufferedImage> image = texture(texture);
        if (image.isEmpty()) {
            fillRect(x, y, x + width, y + height, PLACEHOLDER_FILL);
            outline(x, y, x + width, y + height, PLACEHOLDER_BORDER);
            return;
        }
        // The texture's real size may differ from the one the caller assumes; the region scales
        // with it.
        BufferedImage art = image.get();
        double perU = art.getWidth() / (double) textureWidth;
        double perV = art.getHeight() / (double) textureHeight;
        int sx1 = clamp((int) Math.round(u * perU), art.getWidth());
        int sy1 = clamp((int) Math.round(v * perV), art.getHeight());
        int sx2 = clamp((int) Math.round((u + uWidth) * perU), art.getWidth());
        int sy2 = clamp((int) Math.round((v + vHeight) * perV), art.getHeight());
        if (sx2 <= sx1 || sy2 <= sy1) {
            return;
        }
        BufferedImage region = tinted(art.getSubimage(sx1, sy1, sx2 - sx1, sy2 - sy1));
        applyPose();
        graphics.drawImage(region, x, y, x + width, y + height, 0, 0, region.getWidth(), region.getHeight(), null);
    }

    /** renderItem: a 16x16 box in a colour of the item's own with the initial of its id's path. */
    public void m_280480_(ItemStack stack, int x, int y) {
        if (stack.m_41619_()) {
            return;
        }
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        String path = id == null ? "?" : id.m_135815_();
        float hue = Math.floorMod(path.hashCode(), 360) / 360F;
        int color = Color.HSBtoRGB(hue, 0.45F, 0.55F) | 0xFF000000;
        int border = Color.HSBtoRGB(hue, 0.45F, 0.85F) | 0xFF000000;
        fillRect(x, y, x + 16, y + 16, color);
        outline(x, y, x + 16, y + 16, border);
        String initial = path.isEmpty() ? "?" : path.substring(0, 1).toUpperCase(Locale.ROOT);
        Font font = minecraft.font;
        m_280056_(font, initial, x + (16 - font.m_92895_(initial) + 1) / 2, y + 4, 0xFFFFFFFF, true);
    }

    private void fillRect(int left, int top, int right, int bottom, int color) {
        if (right <= left || bottom <= top) {
            return;
        }
        applyPose();
        graphics.setColor(tint(color));
        graphics.fill(new Rectangle2D.Float(left, top, right - left, bottom - top));
    }

    /** A one-unit frame just inside the rectangle. */
    private void outline(int left, int top, int right, int bottom, int color) {
        fillRect(left, top, right, top + 1, color);
        fillRect(left, bottom - 1, right, bottom, color);
        fillRect(left, top + 1, left + 1, bottom - 1, color);
        fillRect(right - 1, top + 1, right, bottom - 1, color);
    }

    private void paintText(Font font, String text, int x, int y, int color) {
        applyPose();
        graphics.setColor(tint(color));
        font.paint(graphics, text, x, y);
    }

    private void applyPose() {
        AffineTransform transform = new AffineTransform(base);
        transform.concatenate(pose.transform());
        graphics.setTransform(transform);
    }

    /** The ARGB colour multiplied by the shader colour. */
    private static Color tint(int argb) {
        float[] shader = RenderSystem.getShaderColor();
        return new Color(channel(argb >> 16, shader[0]), channel(argb >> 8, shader[1]),
                channel(argb, shader[2]), channel(argb >>> 24, shader[3]));
    }

    private static int channel(int value, float factor) {
        return Math.max(0, Math.min(255, Math.round((value & 0xFF) * factor)));
    }

    /** The texture multiplied by the shader colour (itself when the colour is plain white). */
    private static BufferedImage tinted(BufferedImage region) {
        float[] shader = RenderSystem.getShaderColor();
        if (shader[0] == 1F && shader[1] == 1F && shader[2] == 1F && shader[3] == 1F) {
            return region;
        }
        BufferedImage copy = new BufferedImage(region.getWidth(), region.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D painter = copy.createGraphics();
        painter.drawImage(region, 0, 0, null);
        painter.dispose();
        return new RescaleOp(shader, new float[4], null).filter(copy, null);
    }

    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(max, value));
    }

    /** The texture at assets/<namespace>/<path> in the client's resources, read once. */
    private Optional<BufferedImage> texture(ResourceLocation location) {
        return TEXTURES.computeIfAbsent(location, unused -> {
            Optional<Resource> resource = minecraft.m_91098_().m_213713_(location);
            if (resource.isEmpty()) {
                return Optional.empty();
            }
            try (InputStream in = resource.get().open()) {
                BufferedImage read = ImageIO.read(in);
                if (read == null) {
                    return Optional.empty();
                }
                BufferedImage argb = new BufferedImage(read.getWidth(), read.getHeight(), BufferedImage.TYPE_INT_ARGB);
                Graphics2D painter = argb.createGraphics();
                painter.drawImage(read, 0, 0, null);
                painter.dispose();
                return Optional.of(argb);
            } catch (IOException unreadable) {
                return Optional.empty();
            }
        });
    }
}
