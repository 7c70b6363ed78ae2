// Stand-in for the host (Minecraft), not part of the mod: what clicking a chat text does.
package net.minecraft.network.chat;

public final class ClickEvent {
    public enum Action {
        /** Runs the value as a command typed by the clicking player. */
        RUN_COMMAND
    }

    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    /** The command (for RUN_COMMAND) this click runs (stub-only). */
    public String getValue() {
        return value;
    }
}
