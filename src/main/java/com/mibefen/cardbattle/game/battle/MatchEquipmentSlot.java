package com.mibefen.cardbattle.game.battle;

/** Supported player equipment slots for armour and hand items. */
public enum MatchEquipmentSlot {
    /**
     * Only HEAD through FEET add to armour. Hand slots never change armorValue.
     */
    HEAD,
    CHEST,
    LEGS,
    FEET,
    MAIN_HAND,
    OFF_HAND
}
