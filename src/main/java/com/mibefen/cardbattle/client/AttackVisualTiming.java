package com.mibefen.cardbattle.client;

import com.mibefen.cardbattle.game.battle.AttackAnimationType;

/**
 * Pure visual timing and sizing for attack presentations, kept outside the Minecraft client.
 */
public final class AttackVisualTiming {

    public static final long PROJECTILE_FLIGHT_MILLIS = 200L;
    public static final float ARROW_SCALE = 3.0F;
    public static final float TRIDENT_SCALE = 2.2F;

    private AttackVisualTiming() {
    }

    public static float projectileScale(int projectileType) {
        // Only the thrown trident uses the trident scale; every other value, including unknown ones, falls
        // back to the arrow scale.
        return projectileType == AttackAnimationType.THROWN_TRIDENT ? TRIDENT_SCALE : ARROW_SCALE;
    }

    public static long millisFor(int animationType) {
        // Only the sweep gets 320 ms; all other types share the 200 ms projectile flight.
        return animationType == AttackAnimationType.SWEEP ? SwordSweepAnimation.SWEEP_MILLIS : PROJECTILE_FLIGHT_MILLIS;
    }
}
