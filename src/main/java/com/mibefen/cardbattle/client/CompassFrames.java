/*
 * Turns a horizontal offset into one of 32 compass frames by its direction, with a zero offset
 * resting on frame 16.
 */
package com.mibefen.cardbattle.client;

final class CompassFrames {

    private static final int BASE_FRAME = 16;
    private static final double FIRST_THRESHOLD = 1.0 / 64.0;
    private static final double STEP = 1.0 / 32.0;

    private CompassFrames() {
    }

    static int frameFor(int dx, int dz) {
        if (dx == 0 && dz == 0) {
            return BASE_FRAME;
        }
        double turns = angleFor(dx, dz);
        if (turns < FIRST_THRESHOLD) {
            return BASE_FRAME;
        }
        // For example, 0.25 turns gives floor((0.25 - 1/64) / (1/32)) = 7, so the frame is 16 + 1
        // + 7 = 24; turns near 1 wrap back to 16.
        int step = (int) Math.floor((turns - FIRST_THRESHOLD) / STEP);
        return Math.floorMod(BASE_FRAME + 1 + step, 32);
    }

    static double angleFor(int dx, int dz) {
        if (dx == 0 && dz == 0) {
            return 0.0;
        }
        // atan2 gives (-π, π], which maps to turns in (0, 1]; the floor then wraps 1.0 to 0.
        double turns = Math.atan2(dz, dx) / (2 * Math.PI) + 0.5;
        return turns - Math.floor(turns);
    }
}
