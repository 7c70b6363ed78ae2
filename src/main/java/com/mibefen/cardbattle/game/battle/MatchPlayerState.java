/*
 * Mutable per-player combat resources for one match: health, hunger, temporary health with a turn
 * lifetime, totem charges, per-turn action counters and equipment with a derived armour total.
 * Incoming damage is reduced by armour, then taken from temporary health before permanent health.
 * Hunger costs are paid either strictly through spendHunger, which refuses a shortfall, or through
 * payHungerWithOverdraft, which turns the shortfall into health damage and may spend a totem. Each
 * change to equipment recalculates armorValue, while setArmorValue overrides it until the next
 * such change.
 */
package com.mibefen.cardbattle.game.battle;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class MatchPlayerState {
    /**
     * Only these four slots add to armour; items in the hand slots are stored but never counted.
     */
    private static final List<MatchEquipmentSlot> ARMOR_SLOTS = List.of(
        MatchEquipmentSlot.HEAD,
        MatchEquipmentSlot.CHEST,
        MatchEquipmentSlot.LEGS,
        MatchEquipmentSlot.FEET
    );

    /**
     * Both maxima are read from config once, when the class is initialised, so later config
     * changes do not affect them.
     */
    public static final double MAX_HEALTH = com.mibefen.cardbattle.config.GameConfig.decimal("player.max_health");
    public static final double MAX_HUNGER = com.mibefen.cardbattle.config.GameConfig.decimal("player.max_hunger");

    private final UUID playerId;
    private double health = MAX_HEALTH;
    private double hunger = MAX_HUNGER;
    private double temporaryHealth;
    private int temporaryHealthTurnsRemaining;
    private int movesThisTurn;
    private int totemCharges;
    private boolean overdraftPenaltyPending;
    private int ordinaryMeleeAttacksThisTurn;
    /**
     * Equipment methods keep this as the sum of usable armour pieces, but setArmorValue can
     * overwrite it directly.
     */
    private double armorValue;
    private final EnumMap<MatchEquipmentSlot, MatchEquipment> equipment =
        new EnumMap<>(MatchEquipmentSlot.class);

    public MatchPlayerState(UUID playerId) {
        this.playerId = Objects.requireNonNull(playerId, "playerId");
    }

    public UUID playerId() { return playerId; }
    public double health() { return health; }
    public double hunger() { return hunger; }
    public double temporaryHealth() { return temporaryHealth; }
    public int temporaryHealthTurnsRemaining() { return temporaryHealthTurnsRemaining; }
    /**
     * The copy cannot be modified, so callers cannot change equipment through it; equip and
     * unequip must be used instead.
     */
    public Map<MatchEquipmentSlot, MatchEquipment> equipmentSnapshot() { return Map.copyOf(equipment); }
    public MatchEquipment equipmentIn(MatchEquipmentSlot slot) { return equipment.get(slot); }

    public void equip(MatchEquipmentSlot slot, MatchEquipment item) {
        // Any item already in the slot is replaced without being returned.
        equipment.put(Objects.requireNonNull(slot, "slot"), Objects.requireNonNull(item, "item"));
        recalculateArmor();
    }

    /** Copies the configured armour profile values into match equipment. */
    public void equipConfiguredArmor(MatchEquipmentSlot slot, String itemId) {
        // The item needs an armour profile, must be placed in an armour slot, and that slot must
        // be its natural slot. For example, a chest item placed in LEGS is rejected. The new piece
        // takes the profile's value for that slot and the profile's piece durability, and starts
        // unbroken.
        ArmorProfiles.Profile profile = ArmorProfiles.forItemId(itemId).orElseThrow(
            () -> new IllegalArgumentException("No confirmed armor profile for " + itemId));
        if (slot != MatchEquipmentSlot.HEAD && slot != MatchEquipmentSlot.CHEST
            && slot != MatchEquipmentSlot.LEGS && slot != MatchEquipmentSlot.FEET) {
            throw new IllegalArgumentException("Armor must use a head/chest/legs/feet slot");
        }
        MatchEquipmentSlot natural = ArmorProfiles.slotForItemId(itemId).orElseThrow(
            () -> new IllegalArgumentException("No equipment slot for " + itemId));
        if (slot != natural) {
            throw new IllegalArgumentException(itemId + " does not fit slot " + slot);
        }
        equip(slot, new MatchEquipment(itemId, profile.forSlot(slot), profile.pieceDurability(), false));
    }

    public MatchEquipment unequip(MatchEquipmentSlot slot) {
        // Returns null when the slot was empty; armour is recalculated either way.
        MatchEquipment removed = equipment.remove(Objects.requireNonNull(slot, "slot"));
        recalculateArmor();
        return removed;
    }

    public void damageEquipment(MatchEquipmentSlot slot) {
        damageEquipment(slot, 1);
    }

    public void damageEquipment(MatchEquipmentSlot slot, int durabilityDamage) {
        MatchEquipment item = equipment.get(slot);
        if (item == null) {
            return;
        }
        // A piece that breaks is removed from its slot rather than kept, so equipmentIn then
        // returns null. For example, durability 1 hit for 1 leaves the slot empty.
        MatchEquipment damaged = item.damageBy(durabilityDamage);
        if (damaged.broken()) {
            equipment.remove(slot);
        } else {
            equipment.put(slot, damaged);
        }
        recalculateArmor();
    }

    private void recalculateArmor() {
        double total = 0.0D;
        for (MatchEquipmentSlot slot : ARMOR_SLOTS) {
            MatchEquipment item = equipment.get(slot);
            // An unbroken item with zero durability stays equipped but adds no armour.
            if (item != null && item.usable()) {
                total += item.armorValue();
            }
        }
        armorValue = total;
    }
    public int totemCharges() { return totemCharges; }
    public double armorValue() { return armorValue; }

    public void setArmorValue(double armorValue) {
        // Negative values become 0. The value is not checked against the equipment and lasts until
        // the next equip, unequip or equipment damage.
        this.armorValue = Math.max(0.0, armorValue);
    }

    /** Applies armour reduction, then the remaining damage; never touches hunger. */
    public double applyIncomingDamage(double amount) {
        // Returns only the permanent health lost; the part taken by temporary health is not
        // included.
        return applyDamage(ArmorRules.damageAfterArmor(amount, armorValue));
    }
    public int movesThisTurn() { return movesThisTurn; }
    public void addTotemCharge() { totemCharges++; }

    public boolean consumeTotemForCombat() {
        return consumeTotemCharge();
    }

    private boolean consumeTotemCharge() {
        if (totemCharges <= 0) {
            return false;
        }
        totemCharges--;
        // The heal is capped at MAX_HEALTH. The added absorption also restarts the
        // temporary-health lifetime.
        health = clamp(health + com.mibefen.cardbattle.config.GameConfig.decimal("combat.totem.heal"), 0.0, MAX_HEALTH);
        grantTemporaryHealth(com.mibefen.cardbattle.config.GameConfig.decimal("combat.totem.absorption"));
        return true;
    }

    public double nextMoveBaseHungerCost() {
        // The cost grows linearly with moves already made: with a base of 1 the first move costs
        // 1, the second 2 and the third 3.
        return com.mibefen.cardbattle.config.GameConfig.decimal("action.move_base_hunger") * (1 + movesThisTurn);
    }

    public void recordMove() {
        movesThisTurn++;
    }
    public int ordinaryMeleeAttacksThisTurn() { return ordinaryMeleeAttacksThisTurn; }
    public double nextOrdinaryMeleeHungerCost() {
        // The cost is the base plus the repeat cost for each earlier ordinary melee attack this
        // turn: with base 2 and repeat 1, the costs run 2, 3, 4.
        return com.mibefen.cardbattle.config.GameConfig.decimal("action.melee_base_hunger")
            + com.mibefen.cardbattle.config.GameConfig.decimal("action.melee_repeat_hunger") * ordinaryMeleeAttacksThisTurn;
    }

    public void recordOrdinaryMeleeAttack() {
        ordinaryMeleeAttacksThisTurn++;
    }

    /** Clears all action-sequence counters at the start of this player's own turn. */
    public void resetTurnActions() {
        // Temporary-health lifetime is not handled here; onOwnTurnStart counts that down
        // separately.
        movesThisTurn = 0;
        ordinaryMeleeAttacksThisTurn = 0;
    }

    public void setHealth(double health) {
        this.health = clamp(health, 0.0, MAX_HEALTH);
    }

    public void setHunger(double hunger) {
        this.hunger = clamp(hunger, 0.0, MAX_HUNGER);
    }

    /** Adds temporary health and restarts its turn lifetime. */
    public void grantTemporaryHealth(double amount) {
        // A non-positive grant changes nothing and does not restart the lifetime.
        if (amount <= 0.0) {
            return;
        }
        temporaryHealth += amount;
        // New temporary health is added to any that remains, and the lifetime restarts at the
        // configured turns, at least 1 even when the config gives 0 or less.
        temporaryHealthTurnsRemaining = Math.max(
            1,
            com.mibefen.cardbattle.config.GameConfig.integer("player.temporary_health_turns")
        );
    }

    public boolean spendHunger(double amount) {
        // Negative costs count as 0. Payment is all or nothing: on a shortfall nothing is taken
        // and no overdraft flag is set.
        double cost = Math.max(0.0, amount);
        if (hunger < cost) {
            return false;
        }
        hunger -= cost;
        return true;
    }

    /** Returns and clears the pending overdraft penalty flag. */
    public boolean takeOverdraftPenalty() {
        // The flag is reported once; a second call returns false until another overdraft happens.
        boolean pending = overdraftPenaltyPending;
        overdraftPenaltyPending = false;
        return pending;
    }

    /**
     * Spends a cost without rejecting overdraft. Hunger is depleted first; the
     * unpaid remainder converts to health damage at the configured ratio, and a
     * totem charge is used if health drops to zero.
     */
    public HungerPaymentResult payHungerWithOverdraft(double amount) {
        double cost = Math.max(0.0, amount);
        // With hunger 3 and cost 5, hunger pays 3 and 2 stays unpaid, so the damage is 2 times the
        // configured ratio. That damage goes through applyDamage, so temporary health absorbs it
        // first.
        double paid = Math.min(hunger, cost);
        hunger -= paid;
        double unpaid = cost - paid;
        if (unpaid > 0.0) {
            overdraftPenaltyPending = true;
        }
        double overdraftDamage = unpaid * com.mibefen.cardbattle.config.GameConfig.decimal("player.overdraft_damage_per_hunger");
        double healthDamage = applyDamage(overdraftDamage);
        // Damage is capped at the remaining health, so death is checked on the
        // resulting health rather than on the size of the damage.
        boolean totemTriggered = health <= 0.0 && consumeTotemCharge();
        // damageToHealth is recorded before the totem heal, so it shows the loss even when a totem
        // then restores health.
        return new HungerPaymentResult(cost, paid, unpaid, overdraftDamage, healthDamage, totemTriggered);
    }

    /** Result of charging a cost against the hunger pool. */
    public record HungerPaymentResult(
        double requestedCost,
        double hungerPaid,
        double unpaidHunger,
        double overdraftDamage,
        double damageToHealth,
        boolean totemTriggered
    ) {
        public boolean overdrafted() {
            return unpaidHunger > 0.0;
        }
    }

    /** Applies loss to temporary health first, then permanent health. Returns permanent loss. */
    public double applyDamage(double amount) {
        // With 4 temporary and 10 health, damage 6 clears the temporary health and takes 2 from
        // health, returning 2. Damage beyond the remaining health is discarded, and negative
        // amounts count as 0.
        double remaining = Math.max(0.0, amount);
        double absorbed = Math.min(temporaryHealth, remaining);
        temporaryHealth -= absorbed;
        remaining -= absorbed;
        double dealtToHealth = Math.min(health, remaining);
        health -= dealtToHealth;
        return dealtToHealth;
    }

    /** Decrements the temporary-health lifetime at this player's own turn start. */
    public void onOwnTurnStart() {
        // With no lifetime left there is nothing to count down. Grants always set a lifetime of at
        // least 1, so this only happens before any grant or after expiry.
        if (temporaryHealthTurnsRemaining <= 0) {
            return;
        }
        temporaryHealthTurnsRemaining--;
        // A lifetime of 2 drops to 1 on the first own turn start, then to 0 on the second, which
        // also clears any remaining temporary health.
        if (temporaryHealthTurnsRemaining == 0) {
            temporaryHealth = 0.0;
        }
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
