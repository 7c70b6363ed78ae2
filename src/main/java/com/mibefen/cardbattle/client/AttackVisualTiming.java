package com.mibefen.cardbattle.client;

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
        // Only type 3 uses the trident scale; every other value, including unknown ones, falls
        // back to the arrow scale.
        return projectileType == 3 ? TRIDENT_SCALE : ARROW_SCALE;
    }

    public static long millisFor(int actionType) {
        // Only action type 1 gets 320 ms; all other types share the 200 ms projectile flight.
        return actionType == 1 ? 320L : PROJECTILE_FLIGHT_MILLIS;
    }
}
