// Stand-in for the host (Minecraft), not part of the mod: the game options (only the GUI scale).
package net.minecraft.client;

public class Options {
    /** 0 is automatic, the largest scale the window allows. */
    private final OptionInstance<Integer> guiScale = new OptionInstance<>(0);

    Options() {
    }

    /** guiScale */
    public OptionInstance<Integer> m_231928_() {
        return guiScale;
    }
}
