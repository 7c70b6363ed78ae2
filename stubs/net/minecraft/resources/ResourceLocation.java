// Stand-in for the host (Minecraft), not part of the mod: a namespaced id such as minecraft:stone.
package net.minecraft.resources;

public class ResourceLocation implements Comparable<ResourceLocation> {
    private final String namespace;
    private final String path;

    /** Parses "namespace:path"; a text without a colon is in the minecraft namespace. */
    public ResourceLocation(String text) {
        this(namespaceOf(text), pathOf(text));
    }

    public ResourceLocation(String namespace, String path) {
        // Empty parts fail these patterns and throw, unlike the game's class, which reads ":stone"
        // as minecraft:stone and allows an empty path.
        if (!valid(namespace, "[a-z0-9_.-]+") || !valid(path, "[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in location: " + namespace + ":" + path);
        }
        this.namespace = namespace;
        this.path = path;
    }

    /** tryParse: null when the text is not a valid location. */
    public static ResourceLocation m_135820_(String text) {
        try {
            return text == null ? null : new ResourceLocation(text);
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }

    /** getPath */
    public String m_135815_() {
        return path;
    }

    /** getNamespace */
    public String m_135827_() {
        return namespace;
    }

    private static String namespaceOf(String text) {
        int colon = text.indexOf(':');
        return colon < 0 ? "minecraft" : text.substring(0, colon);
    }

    private static String pathOf(String text) {
        int colon = text.indexOf(':');
        return colon < 0 ? text : text.substring(colon + 1);
    }

    private static boolean valid(String part, String pattern) {
        return part != null && part.matches(pattern);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ResourceLocation location
                && namespace.equals(location.namespace) && path.equals(location.path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public int compareTo(ResourceLocation other) {
        // Sorts by namespace first; the game's class compares paths first and namespaces only on a
        // tie.
        return toString().compareTo(other.toString());
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
