/*
 * Holds cell coordinates on the match map; manhattanDistanceTo sums the absolute differences on
 * each axis.
 */
package com.mibefen.cardbattle.game.map;

public record MapPosition(int x, int z) {
    public int manhattanDistanceTo(MapPosition other) {
        return Math.abs(x - other.x) + Math.abs(z - other.z);
    }
}
