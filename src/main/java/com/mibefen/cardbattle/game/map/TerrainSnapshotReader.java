package com.mibefen.cardbattle.game.map;

/**
 * Contract for world-specific terrain snapshot readers.
 */
public interface TerrainSnapshotReader<D, C> {
    /**
     * Reads one target chunk from the given world data.
     */
    C readChunk(D data, int chunkX, int chunkZ);
}
