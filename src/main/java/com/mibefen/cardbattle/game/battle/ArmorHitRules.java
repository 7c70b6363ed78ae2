/*
 * Picks which equipped armor slots take a hit and sums their armor. candidateSlots maps the
 * terrain and whether the hit is ranged to a small list of slots. planFor keeps only the slots
 * that hold a usable item and returns them, with their summed armor, as a HitPlan whose slot list
 * is an immutable copy.
 */
package com.mibefen.cardbattle.game.battle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Selects the equipped armor pieces relevant to the player's current terrain and hit type. */
public final class ArmorHitRules {
    public enum Environment { LAND, OCEAN }

    private ArmorHitRules() {
    }

    public static List<MatchEquipmentSlot> candidateSlots(Environment environment, boolean ranged) {
        if (environment == Environment.OCEAN) {
            // For example, a ranged hit on OCEAN checks only FEET, while a melee hit on LAND
            // checks CHEST and LEGS.
            return ranged ? List.of(MatchEquipmentSlot.FEET) : List.of(MatchEquipmentSlot.FEET, MatchEquipmentSlot.LEGS);
        }
        return ranged ? List.of(MatchEquipmentSlot.HEAD, MatchEquipmentSlot.CHEST)
                : List.of(MatchEquipmentSlot.CHEST, MatchEquipmentSlot.LEGS);
    }

    public record HitPlan(List<MatchEquipmentSlot> slots, double armorValue) {
        public HitPlan {
            slots = List.copyOf(slots);
            if (!Double.isFinite(armorValue) || armorValue < 0.0) {
                throw new IllegalArgumentException("armorValue must be finite and non-negative");
            }
        }

        public boolean unarmored() {
            return slots.isEmpty();
        }
    }

    public static HitPlan planFor(Map<MatchEquipmentSlot, MatchEquipment> equipped, Environment environment, boolean ranged) {
        List<MatchEquipmentSlot> struck = new ArrayList<>(2);
        double armor = 0.0;
        for (MatchEquipmentSlot slot : candidateSlots(environment, ranged)) {
            MatchEquipment item = equipped.get(slot);
            // An empty or unusable slot adds neither armor nor a struck slot, so a plan with no
            // slots counts as unarmored and has armor 0.0.
            if (item == null || !item.usable()) continue;
            struck.add(slot);
            armor += item.armorValue();
        }
        return new HitPlan(struck, armor);
    }

    public static HitPlan planFor(MatchPlayerState defender, Environment environment, boolean ranged) {
        return planFor(defender.equipmentSnapshot(), environment, ranged);
    }
}
