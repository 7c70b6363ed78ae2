package com.mibefen.cardbattle.game.battle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mibefen.cardbattle.config.GameConfig;
import java.util.UUID;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The turn-start rules with the default config: restore 6, heal at most 6, 0.5 hunger per health. */
class TurnStartRulesTest {
    @BeforeEach
    void defaults() {
        GameConfig.resetToDefaults();
    }

    private static MatchPlayerState player(double health, double hunger) {
        MatchPlayerState state = new MatchPlayerState(UUID.randomUUID());
        state.setHealth(health);
        state.setHunger(hunger);
        return state;
    }

    private static void assertState(MatchPlayerState state, double health, double hunger) {
        assertEquals(health, state.health(), 1e-9, "health");
        assertEquals(hunger, state.hunger(), 1e-9, "hunger");
    }

    @Test
    void restoresHungerUpToMaxThenHealsAtMostTheCapSpendingHunger() {
        // 17 + 6 is capped at 20: 3 restored; full health heals nothing.
        MatchPlayerState full = player(20, 17);
        assertEquals(new TurnStartRules.TurnStartResult(false, 0, 3), TurnStartRules.apply(full, true));
        assertState(full, 20, 20);

        // Hunger 1 + 6 = 7 comes back first; 10 health missing, 6 healed for 3 hunger.
        MatchPlayerState hurt = player(10, 1);
        assertEquals(new TurnStartRules.TurnStartResult(false, 6, 6), TurnStartRules.apply(hurt, true));
        assertState(hurt, 16, 4);

        // Only 2 health missing: 2 healed for 1 hunger.
        MatchPlayerState scratched = player(18, 0);
        assertEquals(new TurnStartRules.TurnStartResult(false, 2, 6), TurnStartRules.apply(scratched, true));
        assertState(scratched, 20, 5);
    }

    @Test
    void anOverdraftLocksOneTurnStartsHungerAndHealingIsLimitedByHungerHeld() {
        MatchPlayerState state = player(20, 20);
        state.payHungerWithOverdraft(22);
        state.setHealth(10);
        state.setHunger(2);
        // Locked: nothing restored; the 2 hunger held pays for 4 health only.
        assertEquals(new TurnStartRules.TurnStartResult(true, 4, 0), TurnStartRules.apply(state, true));
        assertState(state, 14, 0);
        // The lock is one-shot: the next turn start restores hunger again.
        assertEquals(new TurnStartRules.TurnStartResult(false, 6, 6), TurnStartRules.apply(state, true));
        assertState(state, 20, 3);
    }

    @Test
    void theVillagerIsExemptFromHealingButStillRegainsHungerAndClearsItsLock() {
        MatchPlayerState villager = player(10, 10);
        assertEquals(new TurnStartRules.TurnStartResult(false, 0, 6), TurnStartRules.apply(villager, false));
        assertState(villager, 10, 16);

        villager.payHungerWithOverdraft(30);
        assertEquals(true, TurnStartRules.apply(villager, false).hungerLocked());
        assertEquals(false, TurnStartRules.apply(villager, false).hungerLocked());
    }
}
