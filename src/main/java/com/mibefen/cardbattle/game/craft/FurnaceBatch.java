package com.mibefen.cardbattle.game.craft;

import com.mibefen.cardbattle.config.GameConfig;

/**
 * Calculates how many furnaces can run from the available input and fuel.
 */
public final class FurnaceBatch {
    private FurnaceBatch() {
    }

    public record Plan(int furnaces, int workingFurnaces, int inputCount, int fuelCount) {
    }

    /** Calculates how many counted furnaces can run from stored fuel and input counts. */
    public static Plan plan(int furnaces, int inputCount, int fuelCount) {
        // Per-furnace costs below 1 are raised to 1, which also prevents division by zero.
        // Negative inputs count as 0.
        int itemsPerFurnace = Math.max(1, GameConfig.integer("furnace.items_per_furnace"));
        int fuelPerFurnace = Math.max(1, GameConfig.integer("furnace.fuel_per_furnace"));
        int count = Math.max(0, furnaces);
        int input = Math.max(0, inputCount);
        int fuel = Math.max(0, fuelCount);
        int fueledFurnaces = Math.min(count, fuel / fuelPerFurnace);
        // Rounds up, so a partial load still needs a furnace. 20 items at 8 per furnace need 3.
        int requiredFurnaces = (input + itemsPerFurnace - 1) / itemsPerFurnace;
        int workingFurnaces = Math.min(fueledFurnaces, requiredFurnaces);
        int usedInput = Math.min(input, workingFurnaces * itemsPerFurnace);
        int usedFuel = workingFurnaces * fuelPerFurnace;
        // Plan holds the used input and fuel, not the given amounts. With 3 furnaces, 20 input, 2
        // fuel, 8 items and 1 fuel per furnace, the plan is 2 working, 16 input and 2 fuel.
        return new Plan(count, workingFurnaces, usedInput, usedFuel);
    }
}
