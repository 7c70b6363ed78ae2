/*
 * Defines the eight directions as unit sign pairs, with negative z meaning north. fromDelta maps
 * any nonzero delta to the matching direction.
 */
package com.mibefen.cardbattle.game.map;

/** The eight compass directions. */
public enum CompassDirection {
    NORTH(0, -1),
    NORTH_EAST(1, -1),
    EAST(1, 0),
    SOUTH_EAST(1, 1),
    SOUTH(0, 1),
    SOUTH_WEST(-1, 1),
    WEST(-1, 0),
    NORTH_WEST(-1, -1);

    private final int xSign;
    private final int zSign;

    CompassDirection(int xSign, int zSign) {
        this.xSign = xSign;
        this.zSign = zSign;
    }

    public int xSign() {
        return xSign;
    }

    public int zSign() {
        return zSign;
    }

    /**
     * Only the signs matter: (5, -3) becomes (1, -1), which is NORTH_EAST. The delta (0, 0)
     * matches no constant and throws.
     */
    public static CompassDirection fromDelta(int deltaX, int deltaZ) {
        int x = Integer.signum(deltaX);
        int z = Integer.signum(deltaZ);
        for (CompassDirection direction : values()) {
            if (direction.xSign == x && direction.zSign == z) {
                return direction;
            }
        }
        throw new IllegalArgumentException("Cannot determine direction for identical positions");
    }
}
