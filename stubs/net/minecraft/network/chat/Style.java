// Stand-in for the host (Minecraft), not part of the mod: colour, weight and click/hover actions of a chat text.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Style {
    /** No colour, not bold, no events (stub-only). */
    public static final Style EMPTY = new Style(null, null, null, null);

    private final ChatFormatting color;
    private final Boolean bold;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;

    private Style(ChatFormatting color, Boolean bold, ClickEvent clickEvent, HoverEvent hoverEvent) {
        this.color = color;
        this.bold = bold;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    /** withBold */
    public Style m_131136_(Boolean bold) {
        return new Style(color, bold, clickEvent, hoverEvent);
    }

    /** withColor */
    public Style m_131140_(ChatFormatting color) {
        return new Style(color, bold, clickEvent, hoverEvent);
    }

    /** withClickEvent */
    public Style m_131142_(ClickEvent clickEvent) {
        return new Style(color, bold, clickEvent, hoverEvent);
    }

    /** withHoverEvent */
    public Style m_131144_(HoverEvent hoverEvent) {
        return new Style(color, bold, clickEvent, hoverEvent);
    }

    /** The click action, or null (stub-only). */
    public ClickEvent getClickEvent() {
        return clickEvent;
    }
}
