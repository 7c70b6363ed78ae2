// Stand-in for the host (Forge), not part of the mod: runs code only on one physical side.
package net.minecraftforge.fml;

import java.util.function.Supplier;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;

public final class DistExecutor {
    private DistExecutor() {
    }

    /**
     * unsafeRunWhenOn: on that side, gets the runnable from the supplier and runs it; on another
     * side the supplier is never called, so the classes it names are never loaded.
     */
    public static void unsafeRunWhenOn(Dist dist, Supplier<Runnable> toRun) {
        if (FMLEnvironment.dist == dist) {
            toRun.get().run();
        }
    }
}
