// Stand-in for the host (Minecraft), not part of the mod: how far a chunk has been generated.
package net.minecraft.world.level.chunk;

public final class ChunkStatus {
    /** LIGHT: terrain, structure starts and block entities are in place, lit. */
    public static final ChunkStatus f_62315_ = new ChunkStatus("light");
    /** FULL: a finished chunk. */
    public static final ChunkStatus f_62326_ = new ChunkStatus("full");

    private final String name;

    private ChunkStatus(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
