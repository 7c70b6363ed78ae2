// Stand-in for the host (Minecraft), not part of the mod: a chat text, literal or translated.
package net.minecraft.network.chat;

public interface Component {
    /** getString: the text as a player reads it, keys resolved through the language table. */
    String getString();

    /** translatable */
    static MutableComponent m_237115_(String key) {
        return MutableComponent.translatable(key, new Object[0]);
    }

    /** translatable with arguments for the %s places */
    static MutableComponent m_237110_(String key, Object... args) {
        return MutableComponent.translatable(key, args);
    }

    /** literal */
    static MutableComponent m_237113_(String text) {
        return MutableComponent.literal(text);
    }

    /** empty */
    static MutableComponent m_237119_() {
        return MutableComponent.literal("");
    }
}
