package com.mibefen.cardbattle.game.battle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mibefen.cardbattle.game.map.MapPosition;
import org.junit.jupiter.api.Test;

/** The villager's turn choice: attack inside the weapon's range band, else one orthogonal step. */
class VillagerBattleAiTest {
    private static final WeaponProfile SWORD = WeaponProfiles.find("minecraft:iron_sword").orElseThrow();
    private static final WeaponProfile BOW = WeaponProfiles.find("minecraft:bow").orElseThrow();

    private static VillagerBattleAi.Decision choose(int x, int z, int foeX, int foeZ, WeaponProfile weapon) {
        return VillagerBattleAi.choose(new MapPosition(x, z), new MapPosition(foeX, foeZ), weapon);
    }

    private static VillagerBattleAi.Move step(int x, int z) {
        return new VillagerBattleAi.Move(new MapPosition(x, z));
    }

    @Test
    void attacksWhenTheRangeBandHoldsTheDistance() {
        assertEquals(new VillagerBattleAi.Attack(), choose(2, 2, 2, 2, SWORD));
        assertEquals(new VillagerBattleAi.Attack(), choose(0, 0, 1, 0, BOW));
        assertEquals(new VillagerBattleAi.Attack(), choose(0, 0, 2, -1, BOW));
    }

    @Test
    void otherwiseStepsOneChunkTowardTheOpponentNeverDiagonally() {
        // Out of the sword's band: x is closed before z.
        assertEquals(step(1, 0), choose(0, 0, 2, 3, SWORD));
        assertEquals(step(-1, 5), choose(0, 5, -1, 2, SWORD));
        // x aligned: step along z.
        assertEquals(step(3, 1), choose(3, 2, 3, -4, SWORD));
        // Beyond the bow's band at distance 4.
        assertEquals(step(0, 1), choose(0, 0, 0, 4, BOW));
        // Without a weapon the villager only walks, even onto the opponent's chunk.
        assertEquals(step(1, 1), choose(1, 0, 1, 1, null));
        // On the opponent's chunk with a bow there is no closer step.
        assertEquals(new VillagerBattleAi.Wait(), choose(1, 1, 1, 1, BOW));
    }
}
