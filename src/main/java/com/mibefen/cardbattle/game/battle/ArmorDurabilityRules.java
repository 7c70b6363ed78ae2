package com.mibefen.cardbattle.game.battle;

/** Applies one armor wear point to a pre-selected hit plan. */
public final class ArmorDurabilityRules {
    private ArmorDurabilityRules() {
    }

    /**
     * Each struck slot loses exactly one durability point. An unarmored plan, with no slots, wears
     * nothing.
     */
    public static void wear(MatchPlayerState defender, ArmorHitRules.HitPlan plan) {
        for (MatchEquipmentSlot slot : plan.slots()) defender.damageEquipment(slot, 1);
    }
}
