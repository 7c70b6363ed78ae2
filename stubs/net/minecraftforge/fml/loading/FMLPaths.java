// Stand-in for the host (Forge), not part of the mod: the game folders the loader hands to mods.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    /** CONFIGDIR: the config folder. */
    CONFIGDIR;

    private Path path;

    /** get: the folder, as an absolute path; set by the loader before any mod is constructed. */
    public Path get() {
        if (path == null) {
            throw new IllegalStateException(name() + " is not known before the loader runs");
        }
        return path;
    }

    /** Sets the folder (stand-in only, for ModLoader). */
    public void set(Path path) {
        this.path = path;
    }
}
