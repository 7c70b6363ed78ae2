// Stand-in for the host (Minecraft), not part of the mod: one value of the game options.
package net.minecraft.client;

public class OptionInstance<T> {
    private T value;

    OptionInstance(T initial) {
        this.value = initial;
    }

    /** get */
    public T m_231551_() {
        return value;
    }

    /** set: takes effect where the game next reads it (the GUI scale on resizeDisplay). */
    public void m_231514_(T value) {
        this.value = value;
    }
}
