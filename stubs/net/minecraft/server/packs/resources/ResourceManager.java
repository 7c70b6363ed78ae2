// Stand-in for the host (Minecraft), not part of the mod: the client's resources, which are the
// files under assets/<namespace>/ on the class path (the mod's jar and any resource folders).
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public class ResourceManager {
    private final ClassLoader classPath;

    public ResourceManager(ClassLoader classPath) {
        this.classPath = classPath;
    }

    /** getResource: the file assets/<namespace>/<path>, when the class path has it. */
    public Optional<Resource> m_213713_(ResourceLocation location) {
        URL url = classPath.getResource("assets/" + location.m_135827_() + "/" + location.m_135815_());
        return url == null ? Optional.empty() : Optional.of(new Resource(url));
    }
}
