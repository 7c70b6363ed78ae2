// Stand-in for the host (Minecraft), not part of the mod: what hovering over a chat text shows.
package net.minecraft.network.chat;

public final class HoverEvent {
    public static final class Action<T> {
        /** SHOW_TEXT: a tooltip text. */
        public static final Action<Component> f_130831_ = new Action<>("show_text");

        private final String name;

        private Action(String name) {
            this.name = name;
        }
    }

    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }
}
