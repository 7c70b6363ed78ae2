// Stand-in for the host (Forge), not part of the mod: the base of every event posted on a bus.
package net.minecraftforge.eventbus.api;

public class Event {
    private boolean canceled;

    /** setCanceled: once canceled, the bus hands the event to no further listener. */
    public void setCanceled(boolean cancel) {
        canceled = cancel;
    }

    /** isCanceled */
    public boolean isCanceled() {
        return canceled;
    }
}
