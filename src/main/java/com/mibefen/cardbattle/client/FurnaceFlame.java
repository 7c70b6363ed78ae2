package com.mibefen.cardbattle.client;

/**
 * Pure helpers for the workbench's furnace flame: which phase lights it and where the flame
 * sprite sits on its source texture.
 */
final class FurnaceFlame {

    static final String SMELTING_PHASE = "SMELTING";

    /** U origin of the flame sprite. */
    static final int SOURCE_U = 176;
    /** V origin of the flame sprite. */
    static final int SOURCE_V = 0;
    /** Width and height of the flame sprite. */
    static final int SOURCE_SIZE = 14;

    private FurnaceFlame() {
    }

    /** The flame burns only during the SMELTING phase. */
    static boolean lit(String furnacePhase) {
        // Constant-first equals makes a null phase unlit instead of throwing. The match is
        // case-sensitive.
        return SMELTING_PHASE.equals(furnacePhase);
    }
}
