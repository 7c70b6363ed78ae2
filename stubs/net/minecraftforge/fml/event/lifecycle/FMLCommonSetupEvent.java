// Stand-in for the host (Forge), not part of the mod: the mod bus's common setup event.
package net.minecraftforge.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.eventbus.api.Event;

public class FMLCommonSetupEvent extends Event {
    private final List<Runnable> work = new ArrayList<>();

    /** enqueueWork: the work runs on the main thread once every listener has had the event. */
    public void enqueueWork(Runnable work) {
        this.work.add(work);
    }

    /**
     * Runs the enqueued work in order, including work enqueued meanwhile (stand-in only, for
     * ModLoader after posting).
     */
    public void runEnqueuedWork() {
        for (int i = 0; i < work.size(); i++) {
            work.get(i).run();
        }
        work.clear();
    }
}
