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

        @Override
        public String toString() {
            return name;
        }
    }

    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    /** The value for that action, or null when this event is another action (stub-only). */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Action<T> action) {
        return this.action == action ? (T) value : null;
    }

    @Override
    public String toString() {
        return "HoverEvent{" + action + ", " + (value instanceof Component text ? text.getString() : value) + "}";
    }
}
