/*
 * Immutable record of what is known about one map cell: biome, gathering attempts left, wall and
 * lava layers, treasure state and surface. Every change goes through an update method that builds
 * a new instance with the canonical constructor, so each invariant that constructor checks still
 * holds after every update. The shorter constructors and the biomePreview factories fill the
 * missing fields with defaults and then pass through that same constructor.
 */
package com.mibefen.cardbattle.game.map;

import com.mibefen.cardbattle.config.GameConfig;

import java.util.Objects;

/** Known information about one world cell on the fixed global map. */
public record ChunkSnapshot(String biomeId, int remainingGatherAttempts, int wallLayers, boolean treasureStructure, boolean treasureDiscovered, boolean terrainGenerated, boolean gatherInfoKnown, boolean structureInfoKnown, int lavaLayers, SurfaceSample surface) {
    /**
     * The upper limits are read from GameConfig each time a snapshot is built. A
     * remainingGatherAttempts of -1 marks gather info as unknown, and -1 is rejected once
     * gatherInfoKnown is true.
     */
    public ChunkSnapshot {
        Objects.requireNonNull(biomeId, "biomeId");
        Objects.requireNonNull(surface, "surface");
        if (gatherInfoKnown && (remainingGatherAttempts < 0 || remainingGatherAttempts > GameConfig.integer("gather.max_attempts_per_chunk"))) {
            throw new IllegalArgumentException("Known remainingGatherAttempts must be between 0 and 5");
        }
        if (!gatherInfoKnown && remainingGatherAttempts != -1) {
            throw new IllegalArgumentException("Unknown gather attempts must use -1");
        }
        if (wallLayers < 0 || wallLayers > GameConfig.integer("world.wall.max_layers")) {
            throw new IllegalArgumentException("wallLayers must be between 0 and 5");
        }
        if (lavaLayers < 0 || lavaLayers > GameConfig.integer("world.lava.max_layers")) {
            throw new IllegalArgumentException("lavaLayers must be between 0 and 5");
        }
        if (treasureDiscovered && (!structureInfoKnown || !treasureStructure)) {
            throw new IllegalArgumentException("A discovered treasure must be known to exist in this chunk");
        }
    }

    /**
     * Sets lavaLayers to 0 and the surface to UNKNOWN by delegating to the nine-argument
     * constructor.
     */
    public ChunkSnapshot(String biomeId, int remainingGatherAttempts, int wallLayers, boolean treasureStructure, boolean treasureDiscovered, boolean terrainGenerated, boolean gatherInfoKnown, boolean structureInfoKnown) {
        this(biomeId, remainingGatherAttempts, wallLayers, treasureStructure, treasureDiscovered, terrainGenerated, gatherInfoKnown, structureInfoKnown, 0);
    }

    public ChunkSnapshot(String biomeId, int remainingGatherAttempts, int wallLayers, boolean treasureStructure, boolean treasureDiscovered, boolean terrainGenerated, boolean gatherInfoKnown, boolean structureInfoKnown, int lavaLayers) {
        this(biomeId, remainingGatherAttempts, wallLayers, treasureStructure, treasureDiscovered, terrainGenerated, gatherInfoKnown, structureInfoKnown, lavaLayers, SurfaceSample.UNKNOWN);
    }

    /**
     * Treats terrain, gather and structure info as all known, so remainingGatherAttempts must
     * already be a real count from 0 to the configured maximum, not -1.
     */
    public ChunkSnapshot(String biomeId, int remainingGatherAttempts, int wallLayers, boolean treasureStructure, boolean treasureDiscovered) {
        this(biomeId, remainingGatherAttempts, wallLayers, treasureStructure, treasureDiscovered, true, true, true, 0);
    }

    /**
     * Only the biome is known here: attempts are -1, there are no walls, lava or treasure, and
     * terrainGenerated is false.
     */
    public static ChunkSnapshot biomePreview(String biomeId) {
        return new ChunkSnapshot(biomeId, -1, 0, false, false, false, false, false, 0);
    }

    public static ChunkSnapshot biomePreview(String biomeId, SurfaceSample surface) {
        return new ChunkSnapshot(biomeId, -1, 0, false, false, false, false, false, 0, surface);
    }

    /**
     * For example, 3 known attempts become 2. At 0, or while the count is unknown, this throws
     * instead of going negative.
     */
    public ChunkSnapshot consumeGatherAttempt() {
        if (!gatherInfoKnown || remainingGatherAttempts <= 0) {
            throw new IllegalStateException("No known gathering attempt is available");
        }
        return new ChunkSnapshot(biomeId, remainingGatherAttempts - 1, wallLayers, treasureStructure, treasureDiscovered, terrainGenerated, true, structureInfoKnown, lavaLayers, surface);
    }

    /**
     * The range is checked before the known test, so an out-of-range value throws even when the
     * count is already known. A count that is already known is kept, not overwritten.
     */
    public ChunkSnapshot initializeGatherAttempts(int attempts) {
        if (attempts < 0 || attempts > GameConfig.integer("gather.max_attempts_per_chunk")) {
            throw new IllegalArgumentException("attempts exceeds configured per-chunk maximum");
        }
        if (gatherInfoKnown) {
            return this;
        }
        return new ChunkSnapshot(biomeId, attempts, wallLayers, treasureStructure, treasureDiscovered, terrainGenerated, true, structureInfoKnown, lavaLayers, surface);
    }

    /**
     * Unlike initializeGatherAttempts, this overwrites a known count and marks it known, so the
     * canonical constructor rejects -1 or any value above the maximum.
     */
    public ChunkSnapshot withRemainingGatherAttempts(int attempts) {
        return new ChunkSnapshot(biomeId, attempts, wallLayers, treasureStructure, treasureDiscovered, terrainGenerated, true, structureInfoKnown, lavaLayers, surface);
    }

    /**
     * The canonical constructor checks the layer range for both layer setters; every other field
     * carries over unchanged.
     */
    public ChunkSnapshot withWallLayers(int layers) {
        return new ChunkSnapshot(biomeId, remainingGatherAttempts, layers, treasureStructure, treasureDiscovered, terrainGenerated, gatherInfoKnown, structureInfoKnown, lavaLayers, surface);
    }

    public ChunkSnapshot withLavaLayers(int layers) {
        return new ChunkSnapshot(biomeId, remainingGatherAttempts, wallLayers, treasureStructure, treasureDiscovered, terrainGenerated, gatherInfoKnown, structureInfoKnown, layers, surface);
    }

    /**
     * Marks the treasure as discovered only when treasureStructure is true, and never clears an
     * earlier discovery. If treasureStructure is true while structureInfoKnown is false, the
     * canonical constructor throws.
     */
    public ChunkSnapshot discoverTreasure() {
        return new ChunkSnapshot(biomeId, remainingGatherAttempts, wallLayers, treasureStructure, treasureStructure || treasureDiscovered, terrainGenerated, gatherInfoKnown, structureInfoKnown, lavaLayers, surface);
    }

    /** @return this snapshot with the given surface, or this snapshot unchanged when the sample is unknown or equal to the current one. */
    public ChunkSnapshot withSurface(SurfaceSample sample) {
        Objects.requireNonNull(sample, "sample");
        if (!sample.known() || sample.equals(surface)) {
            return this;
        }
        return new ChunkSnapshot(biomeId, remainingGatherAttempts, wallLayers, treasureStructure, treasureDiscovered, terrainGenerated, gatherInfoKnown, structureInfoKnown, lavaLayers, sample);
    }
}
