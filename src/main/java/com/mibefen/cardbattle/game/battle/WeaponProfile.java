package com.mibefen.cardbattle.game.battle;

import com.mibefen.cardbattle.config.GameConfig;

/**
 * Combat values of one weapon card, taken from its {@code combat.weapon.<name>.*} config keys when
 * the profile is built. WeaponProfiles builds the profiles.
 */
public final class WeaponProfile {
    /** Weapons that share rules beyond their numbers: an axe also puts a blocking shield to sleep. */
    public enum WeaponFamily {
        SWORD,
        AXE,
        BOW,
        TRIDENT
    }

    private final WeaponFamily family;
    private final AttackKind kind;
    private final int minimumRange;
    private final int maximumRange;
    private final double meleeDamage;
    private final double rangedDamage;
    private final int durability;
    private final double fixedHungerCost;
    /** Key prefix of a per-distance damage table, such as the bow's; null when there is none. */
    private final String distanceDamagePrefix;

    WeaponProfile(WeaponFamily family, AttackKind kind, String configName, String distanceDamagePrefix) {
        String prefix = "combat.weapon." + configName + ".";
        this.family = family;
        this.kind = kind;
        this.minimumRange = GameConfig.integer(prefix + "min_range");
        this.maximumRange = GameConfig.integer(prefix + "max_range");
        this.meleeDamage = GameConfig.decimal(prefix + "melee_damage");
        this.rangedDamage = GameConfig.decimal(prefix + "ranged_damage");
        // Clamped under its own key, like armor and shield durability, so a weapon always has at
        // least one use.
        this.durability = DurabilityLimits.clamp(prefix + "durability", GameConfig.integer(prefix + "durability"));
        this.fixedHungerCost = GameConfig.decimal(prefix + "hunger_cost");
        this.distanceDamagePrefix = distanceDamagePrefix;
    }

    public WeaponFamily family() {
        return family;
    }

    public AttackKind kind() {
        return kind;
    }

    /** Smallest Manhattan chunk distance the weapon reaches, inclusive. */
    public int minimumRange() {
        return minimumRange;
    }

    /** Largest Manhattan chunk distance the weapon reaches, inclusive. */
    public int maximumRange() {
        return maximumRange;
    }

    public double meleeDamage() {
        return meleeDamage;
    }

    public double rangedDamage() {
        return rangedDamage;
    }

    /** Uses a new card of this weapon has. */
    public int durability() {
        return durability;
    }

    /** Bows and thrown tridents hit from a distance; every other kind strikes in melee. */
    public boolean isRanged() {
        return kind == AttackKind.BOW || kind == AttackKind.TRIDENT_THROW;
    }

    /**
     * Base hunger cost of the next attack. A weapon with a fixed cost above zero always charges
     * it. Any other weapon charges the ordinary melee cost, which grows with the ordinary melee
     * attacks already made this turn.
     */
    public double hungerCost(int ordinaryMeleeAttacksThisTurn) {
        if (fixedHungerCost > 0.0) {
            return fixedHungerCost;
        }
        // The same sum as MatchPlayerState.nextOrdinaryMeleeHungerCost, read live: with base 3 and
        // repeat 1 the attacks of a turn cost 3, 4, 5.
        return GameConfig.decimal("action.melee_base_hunger")
                + GameConfig.decimal("action.melee_repeat_hunger") * ordinaryMeleeAttacksThisTurn;
    }

    /** Raw damage at a chunk distance the caller has already checked against the range band. */
    public double damageAt(int distance) {
        if (!isRanged()) {
            return meleeDamage;
        }
        if (distanceDamagePrefix != null) {
            // The bow reads combat.weapon.bow.damage.distance_<n>. A distance with no such key,
            // for example after max_range was raised, falls back to the ranged damage.
            String key = distanceDamagePrefix + distance;
            if (!GameConfig.defaultValue(key).isEmpty() || GameConfig.isExplicitlySet(key)) {
                return GameConfig.decimal(key);
            }
        }
        return rangedDamage;
    }
}
