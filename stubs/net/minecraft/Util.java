// Stand-in for the host (Minecraft), not part of the mod: Minecraft's small utilities.
package net.minecraft;

public final class Util {
    private Util() {
    }

    /** getMillis: the wall clock in milliseconds. */
    public static long m_137550_() {
        return System.currentTimeMillis();
    }
}
