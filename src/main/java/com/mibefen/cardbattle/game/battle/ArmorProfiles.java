/*
 * Builds armor profiles for four materials from configuration and maps item ids to them. For each
 * slot, slotArmor reads a slot-specific key and falls back to a legacy whole-set value split by
 * the fixed slot weights. Durability is read from config and clamped through DurabilityLimits.
 * Item ids are matched by a material substring and an armor-piece suffix, and singlePieceArmor
 * combines both lookups to give the armor of one piece.
 */
package com.mibefen.cardbattle.game.battle;

import com.mibefen.cardbattle.config.GameConfig;

import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;

/** Armor values are per-slot. Legacy whole-set values are migrated by fixed slot weights. */
public final class ArmorProfiles {
    /**
     * The four weights sum to 1.0, so a migrated legacy value is split without loss: a legacy 20.0
     * gives head 3.0, chest 8.0, legs 6.0 and feet 3.0.
     */
    public static final double HEAD_WEIGHT = 0.15;
    public static final double CHEST_WEIGHT = 0.40;
    public static final double LEGS_WEIGHT = 0.30;
    public static final double FEET_WEIGHT = 0.15;

    public record Profile(String material, double headArmor, double chestArmor, double legsArmor,
                          double feetArmor, int pieceDurability) {
        /**
         * Rejects NaN, infinite or negative values for any slot; pieceDurability is not checked
         * here, and profile() clamps it before construction.
         */
        public Profile {
            for (double value : new double[]{headArmor, chestArmor, legsArmor, feetArmor}) {
                if (!Double.isFinite(value) || value < 0.0) {
                    throw new IllegalArgumentException("Armor values must be finite and non-negative");
                }
            }
        }

        /**
         * Throws for any slot other than the four armor slots.
         */
        public double forSlot(MatchEquipmentSlot slot) {
            return switch (slot) {
                case HEAD -> headArmor;
                case CHEST -> chestArmor;
                case LEGS -> legsArmor;
                case FEET -> feetArmor;
                default -> throw new IllegalArgumentException("Not an armor slot: " + slot);
            };
        }

        public double wholeSetArmor() {
            return headArmor + chestArmor + legsArmor + feetArmor;
        }
    }

    /**
     * Built once at class initialization; the records copy the config values, so later config
     * changes are not seen.
     */
    private static final Map<String, Profile> BY_MATERIAL = Map.of(
            "leather", profile("leather"),
            "golden", profile("golden"),
            "iron", profile("iron"),
            "diamond", profile("diamond")
    );

    private ArmorProfiles() {
    }

    private static Profile profile(String material) {
        return new Profile(material,
                slotArmor(material, "head", HEAD_WEIGHT),
                slotArmor(material, "chest", CHEST_WEIGHT),
                slotArmor(material, "legs", LEGS_WEIGHT),
                slotArmor(material, "feet", FEET_WEIGHT),
                DurabilityLimits.clamp("combat.armor." + material + ".durability",
                        GameConfig.integer("combat.armor." + material + ".durability")));
    }

    /** Explicit slot values always take precedence over legacy whole-set migration. */
    public static double slotArmorValue(double configuredSlot, boolean slotExplicit,
                                        double legacyWholeSet, boolean legacyExplicit,
                                        double slotWeight) {
        // With weight 0.40, an explicit slot value of -2 gives 0.0. With no explicit slot value
        // but an explicit legacy 10.0, the result is 4.0. With neither set, configuredSlot is
        // used, floored at 0.0.
        if (slotExplicit) return Math.max(0.0, configuredSlot);
        if (legacyExplicit) return Math.max(0.0, legacyWholeSet) * slotWeight;
        return Math.max(0.0, configuredSlot);
    }

    private static double slotArmor(String material, String slot, double weight) {
        String slotKey = "combat.armor." + material + "." + slot;
        String legacyKey = "combat.armor." + material + ".value";
        return slotArmorValue(GameConfig.decimal(slotKey), GameConfig.isExplicitlySet(slotKey),
                GameConfig.decimal(legacyKey), GameConfig.isExplicitlySet(legacyKey), weight);
    }

    public static Optional<Profile> forItemId(String itemId) {
        for (Map.Entry<String, Profile> entry : BY_MATERIAL.entrySet()) {
            // A material name anywhere in the id is enough when the id ends in an armor suffix, so
            // iron_boots maps to iron and iron_sword gives empty.
            if (itemId.contains(entry.getKey()) && isArmorItem(itemId)) {
                return Optional.of(entry.getValue());
            }
        }
        return Optional.empty();
    }

    public static Optional<MatchEquipmentSlot> slotForItemId(String itemId) {
        if (itemId.endsWith("_helmet")) return Optional.of(MatchEquipmentSlot.HEAD);
        if (itemId.endsWith("_chestplate")) return Optional.of(MatchEquipmentSlot.CHEST);
        if (itemId.endsWith("_leggings")) return Optional.of(MatchEquipmentSlot.LEGS);
        if (itemId.endsWith("_boots")) return Optional.of(MatchEquipmentSlot.FEET);
        return Optional.empty();
    }

    /**
     * Empty unless the id has both an armor suffix and a known material; diamond_chestplate gives
     * the diamond chest value.
     */
    public static OptionalDouble singlePieceArmor(String itemId) {
        Optional<MatchEquipmentSlot> slot = slotForItemId(itemId);
        Optional<Profile> profile = forItemId(itemId);
        if (slot.isEmpty() || profile.isEmpty()) return OptionalDouble.empty();
        return OptionalDouble.of(profile.get().forSlot(slot.get()));
    }

    private static boolean isArmorItem(String id) {
        return id.endsWith("_helmet") || id.endsWith("_chestplate")
                || id.endsWith("_leggings") || id.endsWith("_boots");
    }
}
