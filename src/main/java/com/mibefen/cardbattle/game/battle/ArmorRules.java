/*
 * Subtracts armor from incoming damage, treating negative inputs as zero so the result is never
 * negative.
 */
package com.mibefen.cardbattle.game.battle;

public final class ArmorRules {
    private ArmorRules() {
    }

    public static double damageAfterArmor(double incomingDamage, double armorValue) {
        return Math.max(0.0, Math.max(0.0, incomingDamage) - Math.max(0.0, armorValue));
    }
}
