/*
 * Bounds the smelt count stepper: the ceiling is the available count capped by the batch size, and
 * requests are kept within 1 to that ceiling, or 0 when nothing is available.
 */
package com.mibefen.cardbattle.client;

/** Client-side bounds for the smelt count stepper. */
final class SmeltCounts {
    private SmeltCounts() {
    }

    static int maxFor(int available, int maxBatch) {
        if (available <= 0) {
            return 0;
        }
        // A batch size below 1 counts as 1, so available 5 with maxBatch 0 gives 1.
        return Math.min(available, Math.max(1, maxBatch));
    }

    static int clamp(int requested, int available, int maxBatch) {
        int max = maxFor(available, maxBatch);
        if (max <= 0) {
            return 0;
        }
        return Math.max(1, Math.min(requested, max));
    }

    static boolean canIncrease(int requested, int available, int maxBatch) {
        return clamp(requested, available, maxBatch) < maxFor(available, maxBatch);
    }
}
