// Stand-in for the host (Forge), not part of the mod: facts about the running game.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {
    /** dist: the physical side; set by the loader (null before it runs). */
    public static Dist dist;

    private FMLEnvironment() {
    }
}
