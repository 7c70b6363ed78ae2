package com.mibefen.cardbattle.game.battle;

/**
 * Compact encoding for one hurt-animation event.
 *
 * <p>Encoded value {@code -1} means no animation and no damage.
 * For non-negative values, bit 0 is the damage flag and the remaining bits are the
 * animation type.
 */
public final class AttackAnimationType {
    public static final int NONE = 0;
    public static final int SWEEP = 1;
    public static final int ARROW = 2;
    public static final int THROWN_TRIDENT = 3;
    public static final int NOTHING = -1;

    private AttackAnimationType() {
    }

    public static int forAttackKind(AttackKind kind) {
        if (kind == null) return NONE;
        return switch (kind) {
            case MELEE, TRIDENT_MELEE -> SWEEP;
            case BOW -> ARROW;
            case TRIDENT_THROW -> THROWN_TRIDENT;
        };
    }

    /**
     * NONE with no damage collapses to NOTHING (-1). ARROW with damage packs to (2 << 1) | 1 = 5.
     */
    public static int pack(int type, boolean damaged) {
        if (type == NONE && !damaged) return NOTHING;
        return (type << 1) | (damaged ? 1 : 0);
    }

    public static int typeOf(int packed) {
        // Values below 2, including NOTHING, 0 and 1, all decode as NONE.
        return packed < 2 ? NONE : packed >> 1;
    }

    public static boolean damaged(int packed) {
        // NOTHING is -1 and has bit 0 set, so the sign check keeps it undamaged.
        return packed >= 0 && (packed & 1) != 0;
    }
}
