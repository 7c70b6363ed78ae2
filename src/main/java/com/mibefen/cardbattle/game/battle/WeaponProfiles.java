package com.mibefen.cardbattle.game.battle;

import java.util.Map;
import java.util.Optional;

/**
 * The weapon cards and their profiles. An item with a profile here is a weapon card
 * (MatchCardCatalog.kindOf); every other item is not.
 */
public final class WeaponProfiles {
    private record Entry(WeaponProfile.WeaponFamily family, AttackKind kind, String configName,
                         String distanceDamagePrefix) {
    }

    /**
     * Item ids to the config name under combat.weapon. The trident card uses its thrown mode
     * (trident_throw): one profile gives one attack kind, range band and cost per card.
     */
    private static final Map<String, Entry> WEAPONS = Map.ofEntries(
            melee("minecraft:wooden_sword", WeaponProfile.WeaponFamily.SWORD),
            melee("minecraft:stone_sword", WeaponProfile.WeaponFamily.SWORD),
            melee("minecraft:iron_sword", WeaponProfile.WeaponFamily.SWORD),
            melee("minecraft:golden_sword", WeaponProfile.WeaponFamily.SWORD),
            melee("minecraft:diamond_sword", WeaponProfile.WeaponFamily.SWORD),
            melee("minecraft:wooden_axe", WeaponProfile.WeaponFamily.AXE),
            melee("minecraft:stone_axe", WeaponProfile.WeaponFamily.AXE),
            melee("minecraft:iron_axe", WeaponProfile.WeaponFamily.AXE),
            melee("minecraft:golden_axe", WeaponProfile.WeaponFamily.AXE),
            melee("minecraft:diamond_axe", WeaponProfile.WeaponFamily.AXE),
            Map.entry("minecraft:bow", new Entry(WeaponProfile.WeaponFamily.BOW, AttackKind.BOW,
                    "bow", "combat.weapon.bow.damage.distance_")),
            Map.entry("minecraft:trident", new Entry(WeaponProfile.WeaponFamily.TRIDENT,
                    AttackKind.TRIDENT_THROW, "trident_throw", null))
    );

    private WeaponProfiles() {
    }

    // A sword or axe is configured under its item path, for example combat.weapon.iron_axe.
    private static Map.Entry<String, Entry> melee(String itemId, WeaponProfile.WeaponFamily family) {
        String path = itemId.substring(itemId.indexOf(':') + 1);
        return Map.entry(itemId, new Entry(family, AttackKind.MELEE, path, null));
    }

    /** The profile of a weapon item id, or empty for any item that is not a weapon card. */
    public static Optional<WeaponProfile> find(String itemId) {
        Entry entry = WEAPONS.get(itemId);
        if (entry == null) {
            return Optional.empty();
        }
        // Built on every call from the current config, never cached.
        return Optional.of(new WeaponProfile(entry.family(), entry.kind(), entry.configName(),
                entry.distanceDamagePrefix()));
    }
}
