/*
 * Checks the weapon profiles built from the default config: range band, attack kind, durability,
 * damage by distance and hunger cost. Damage is looked up by distance and hunger cost by a count
 * of attacks. A profile exists only for a full weapon item id.
 */
package com.mibefen.cardbattle.game.battle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mibefen.cardbattle.config.GameConfig;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Weapon profiles from the default combat.weapon.* config (weapon attacks rest on them). */
class WeaponProfilesTest {
    @BeforeEach
    void defaults() {
        // The profiles come from the shared static config, so it is reset before each test in case
        // an earlier test changed it.
        GameConfig.resetToDefaults();
    }

    @Test
    void meleeWeaponsStrikeOnTheirChunkAndCostMoreWithEachMeleeAttack() {
        WeaponProfile sword = WeaponProfiles.find("minecraft:iron_sword").orElseThrow();
        // A melee range of 0 to 0 means the sword reaches only its own chunk; durability is 3.
        assertEquals(List.of(WeaponProfile.WeaponFamily.SWORD, AttackKind.MELEE, 0, 0, 3),
                List.of(sword.family(), sword.kind(), sword.minimumRange(), sword.maximumRange(), sword.durability()));
        assertFalse(sword.isRanged());
        assertEquals(3.0, sword.damageAt(0));
        // The cost starts at 3 and grows by 1 for each step of the argument: 3, 4, 5.
        assertEquals(List.of(3.0, 4.0, 5.0), List.of(sword.hungerCost(0), sword.hungerCost(1), sword.hungerCost(2)));

        WeaponProfile axe = WeaponProfiles.find("minecraft:diamond_axe").orElseThrow();
        assertEquals(WeaponProfile.WeaponFamily.AXE, axe.family());
        // The axe belongs to a different family from the sword and deals 8 against the sword's 3
        // at distance 0.
        assertEquals(8.0, axe.damageAt(0));
    }

    @Test
    void theBowHitsHarderCloserAtAFixedCostAndTheTridentIsThrown() {
        WeaponProfile bow = WeaponProfiles.find("minecraft:bow").orElseThrow();
        assertEquals(List.of(AttackKind.BOW, 1, 3, 7), List.of(bow.kind(), bow.minimumRange(), bow.maximumRange(), bow.durability()));
        assertTrue(bow.isRanged());
        // Bow damage falls by 1 for each chunk of distance: 3 at 1, 2 at 2, 1 at 3.
        assertEquals(List.of(3.0, 2.0, 1.0), List.of(bow.damageAt(1), bow.damageAt(2), bow.damageAt(3)));
        // The bow costs a flat 2, whatever the argument.
        assertEquals(List.of(2.0, 2.0), List.of(bow.hungerCost(0), bow.hungerCost(3)));

        WeaponProfile trident = WeaponProfiles.find("minecraft:trident").orElseThrow();
        assertEquals(List.of(AttackKind.TRIDENT_THROW, 1, 2), List.of(trident.kind(), trident.minimumRange(), trident.maximumRange()));
        // At distance 2 the trident deals 4 and costs 5.
        assertEquals(List.of(4.0, 5.0), List.of(trident.damageAt(2), trident.hungerCost(2)));
    }

    @Test
    void onlyWeaponItemsHaveAProfile() {
        assertTrue(WeaponProfiles.find("minecraft:arrow").isEmpty());
        assertTrue(WeaponProfiles.find("minecraft:shield").isEmpty());
        // A bare item name without a namespace finds no profile, nor do non-weapon items such as
        // arrows and shields.
        assertTrue(WeaponProfiles.find("iron_sword").isEmpty());
    }
}
