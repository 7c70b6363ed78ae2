package com.mibefen.cardbattle.client;

/**
 * Pure geometry and timing for the attack sword sweep: the blade turns from -34 to 20 degrees
 * while it grows and is revealed, then fades out.
 */
public final class SwordSweepAnimation {
    public static final long SWEEP_MILLIS = 320L;
    public static final float AVATAR_FACTOR = 1.8F;
    public static final int MIN_SIZE = 96;
    public static final int MAX_SIZE = 160;
    public static final float START_ANGLE = -34F;
    public static final float END_ANGLE = 20F;
    public static final float MIN_SCALE = 0.65F;

    private static final float REVEAL_DONE = 0.70F;
    private static final float GROWTH_DONE = 0.55F;
    private static final float FADE_FROM = 0.65F;

    public record Shape(float angleDegrees, float scale, float reveal, float alpha) {}

    private SwordSweepAnimation() {}

    public static Shape shape(float progress) {
        float p = Math.max(0F, Math.min(1F, progress));
        // Reveal finishes at 70% of progress and growth at 55%, both before the fade starts at
        // 65%.
        float reveal = smooth(Math.min(1F, p / REVEAL_DONE));
        float growth = Math.min(1F, p / GROWTH_DONE);
        float scale = MIN_SCALE + ((1F - MIN_SCALE) * growth);
        float angle = START_ANGLE + ((END_ANGLE - START_ANGLE) * smooth(p));
        // For example, p = 0.825 gives alpha (1 - 0.825) / 0.35 = 0.5.
        float alpha = p <= FADE_FROM ? 1F : Math.max(0F, (1F - p) / (1F - FADE_FROM));
        return new Shape(angle, scale, reveal, alpha);
    }

    /**
     * The sweep's drawn size: the avatar width times {@link #AVATAR_FACTOR}, clamped to
     * {@link #MIN_SIZE}..{@link #MAX_SIZE} and to the available width.
     */
    public static int size(int avatarWidth, int availableWidth) {
        // For example, avatar width 80 gives 144, which is inside 96..160. A negative width counts
        // as 0, which lifts to MIN_SIZE.
        int fromAvatar = Math.round(Math.max(0, avatarWidth) * AVATAR_FACTOR);
        int clamped = Math.max(MIN_SIZE, Math.min(MAX_SIZE, fromAvatar));
        // The available width can cut below MIN_SIZE, but the result is never below 1.
        return Math.max(1, Math.min(clamped, availableWidth));
    }

    private static float smooth(float t) {
        // Smoothstep, 3t² - 2t³: it runs from 0 to 1 with zero slope at both ends.
        return t * t * (3F - (2F * t));
    }
}
