// Stand-in for the host (Minecraft), not part of the mod: the text font. One Java2D sans-serif
// font sized so a line is 9 units high like the game's; each character advances a whole number of
// units, so the width measured here is exactly what GuiGraphics draws.
package net.minecraft.client.gui;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.util.HashMap;
import java.util.Map;

public class Font {
    static {
        System.setProperty("java.awt.headless", "true");
    }

    /** Units from the top of a line down to the text's baseline. */
    private static final int BASELINE = 7;
    /** Capital letters come out about 7 units high at this size. */
    private static final float SIZE = 9.5F;

    private final java.awt.Font awtFont =
            new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 1).deriveFont(SIZE);
    private final FontRenderContext measuring = new FontRenderContext(null, true, true);
    private final Map<Integer, Integer> advances = new HashMap<>();

    /** width: the text's width in screen units. */
    public int m_92895_(String text) {
        if (text == null) {
            return 0;
        }
        int width = 0;
        for (int offset = 0; offset < text.length(); ) {
            int codePoint = text.codePointAt(offset);
            width += advance(codePoint);
            offset += Character.charCount(codePoint);
        }
        return width;
    }

    /**
     * Stand-in only: paints the text with its top-left corner at (x, y) in the current colour and
     * transform of the Graphics2D, one character per advance.
     */
    public void paint(Graphics2D graphics, String text, float x, float y) {
        graphics.setFont(awtFont);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        float pen = x;
        for (int offset = 0; offset < text.length(); ) {
            int codePoint = text.codePointAt(offset);
            if (!Character.isWhitespace(codePoint)) {
                graphics.drawString(new String(Character.toChars(codePoint)), pen, y + BASELINE);
            }
            pen += advance(codePoint);
            offset += Character.charCount(codePoint);
        }
    }

    private int advance(int codePoint) {
        synchronized (advances) {
            return advances.computeIfAbsent(codePoint, unused -> Math.max(1, (int) Math.round(
                    awtFont.getStringBounds(new String(Character.toChars(codePoint)), measuring).getWidth())));
        }
    }
}
