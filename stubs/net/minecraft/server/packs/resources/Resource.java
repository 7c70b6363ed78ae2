// Stand-in for the host (Minecraft), not part of the mod: one file found in the loaded resources.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class Resource {
    private final URL url;

    Resource(URL url) {
        this.url = url;
    }

    /** Stand-in only: opens the file; the caller closes the stream. */
    public InputStream open() throws IOException {
        return url.openStream();
    }
}
