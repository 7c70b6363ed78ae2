/*
 * Immutable record of one equipped item's armour value and durability inside a match. The
 * constructor rejects blank IDs, negative or non-finite armour, negative durability, and a broken
 * item that still has durability. damageBy never changes the record; it returns a new one, marked
 * broken once durability reaches zero.
 */
package com.mibefen.cardbattle.game.battle;

import java.util.Objects;

/** Immutable snapshot of one equipment item copied into a match. */
public record MatchEquipment(String itemId, double armorValue, int durability, boolean broken) {
    public MatchEquipment {
        Objects.requireNonNull(itemId, "itemId");
        if (itemId.isBlank()) {
            throw new IllegalArgumentException("itemId cannot be blank");
        }
        if (!Double.isFinite(armorValue) || armorValue < 0.0D) {
            throw new IllegalArgumentException("armorValue must be finite and non-negative");
        }
        if (durability < 0) {
            throw new IllegalArgumentException("durability cannot be negative");
        }
        // A broken item must have zero durability. An unbroken item with zero durability is still
        // allowed and counts as unusable.
        if (broken && durability > 0) {
            throw new IllegalArgumentException("Broken equipment cannot retain durability");
        }
    }

    public boolean usable() {
        return !broken && durability > 0;
    }

    public MatchEquipment damageBy(int amount) {
        // Damage of zero or less, or an item already at zero durability, returns this same
        // instance.
        if (amount <= 0 || durability == 0) {
            return this;
        }
        // Durability 3 hit for 5 goes to 0 and is marked broken; hit for 1 it goes to 2 and stays
        // unbroken.
        int remaining = Math.max(0, durability - amount);
        return new MatchEquipment(itemId, armorValue, remaining, remaining == 0);
    }
}
