/*
 * Keeps a fixed square grid of chunk snapshots, addressed by coordinates relative to the centre,
 * and offers range checks for the map window, vision and adjacency. Cells start empty and are
 * filled through setChunk.
 */
package com.mibefen.cardbattle.game.map;

import com.mibefen.cardbattle.config.GameConfig;

import java.util.Objects;
import java.util.Optional;

public final class MatchMap {
    /**
     * CENTER is computed from SIZE, so this declaration must stay above it.
     */
    public static final int SIZE = configuredMapSize();
    public static final int CENTER = SIZE / 2;
    public static final int MAP_WINDOW_RADIUS = Math.max(1, GameConfig.integer("map.view_radius"));
    public static final int VISION_RADIUS = Math.max(1, GameConfig.integer("map.vision_radius"));

    private static int configuredMapSize() {
        int requested = GameConfig.integer("map.size_chunks");
        // Falls back to 25 unless the size is at least 5, odd so the grid has a single centre
        // cell, and wide enough for the view window. For example, a view radius of 3 needs at
        // least 7.
        return requested >= 5 && requested % 2 == 1 && requested >= GameConfig.integer("map.view_radius") * 2 + 1 ? requested : 25;
    }

    private final ChunkSnapshot[][] chunks = new ChunkSnapshot[SIZE][SIZE];

    public void setChunk(MapPosition position, ChunkSnapshot snapshot) {
        if (!isInside(position)) {
            throw new IllegalArgumentException("Chunk position is outside the match map: " + position);
        }
        // Rows are indexed by z and columns by x. With SIZE 25 and CENTER 12, coordinates -12 to
        // 12 map to indices 0 to 24.
        chunks[toIndex(position.z())][toIndex(position.x())] = Objects.requireNonNull(snapshot, "snapshot");
    }

    public Optional<ChunkSnapshot> getChunk(MapPosition position) {
        if (!isInside(position)) {
            return Optional.empty();
        }
        return Optional.ofNullable(chunks[toIndex(position.z())][toIndex(position.x())]);
    }

    public Optional<ChunkSnapshot> getVisibleChunk(MapPosition viewer, MapPosition target) {
        if (!isVisible(viewer, target)) {
            return Optional.empty();
        }
        return getChunk(target);
    }

    public boolean isInside(MapPosition position) {
        return position.x() >= -CENTER && position.x() <= CENTER
                && position.z() >= -CENTER && position.z() <= CENTER;
    }

    public boolean isInMapWindow(MapPosition player, MapPosition target) {
        return Math.abs(target.x() - player.x()) <= MAP_WINDOW_RADIUS
                && Math.abs(target.z() - player.z()) <= MAP_WINDOW_RADIUS
                && isInside(target);
    }

    /**
     * Uses the larger of the two axis distances, so the visible area is a square: with
     * VISION_RADIUS 2, a player at (0, 0) sees (2, 2).
     */
    public boolean isVisible(MapPosition player, MapPosition target) {
        return Math.abs(target.x() - player.x()) <= VISION_RADIUS
                && Math.abs(target.z() - player.z()) <= VISION_RADIUS
                && isInside(target);
    }

    /**
     * Only second is checked against the map bounds; first may lie outside the map.
     */
    public boolean isAdjacent(MapPosition first, MapPosition second) {
        return first.manhattanDistanceTo(second) == 1 && isInside(second);
    }

    private static int toIndex(int relativeCoordinate) {
        return relativeCoordinate + CENTER;
    }
}
