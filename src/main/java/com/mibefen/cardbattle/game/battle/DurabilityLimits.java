/*
 * Clamps configured durability values into [1, 4096] and logs a warning once for each config
 * source whose value had to change.
 */
package com.mibefen.cardbattle.game.battle;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public final class DurabilityLimits {
    public static final int LIMIT = 4_096;
    private static final Logger LOGGER = Logger.getLogger("cardbattle/durability");
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

    private DurabilityLimits() {
    }

    public static int clamp(String source, int configured) {
        // For example, 0 becomes 1 and 10000 becomes 4096; WARNED.add returns false for a source
        // already seen, so a repeat logs nothing.
        int clamped = Math.max(1, Math.min(LIMIT, configured));
        if (clamped != configured && WARNED.add(source)) {
            LOGGER.warning("Config " + source + "=" + configured + " is outside [1, " + LIMIT + "]; using " + clamped);
        }
        return clamped;
    }
}
