package com.mibefen.cardbattle.game.map;

/**
 * Surface data carried by one chunk snapshot.
 *
 * @param known  true when the chunk was actually sampled
 * @param height world height of the surface sample
 * @param kind   color rule: grass, foliage and water surfaces take a biome tint,
 *               all other surfaces ignore the biome
 * @param baseRgb biome-independent surface color (0xRRGGBB)
 */
public record SurfaceSample(boolean known, int height, int kind, int baseRgb) {
    public static final int KIND_NONE = 0;
    public static final int KIND_GRASS = 1;
    public static final int KIND_FOLIAGE = 2;
    public static final int KIND_WATER = 3;
    public static final int MAX_KIND = KIND_WATER;

    /** The unsampled surface. */
    public static final SurfaceSample UNKNOWN = new SurfaceSample(false, 0, KIND_NONE, 0);

    public SurfaceSample {
        // Kind is range-checked before the unknown reset, so an invalid kind throws even when
        // known is false.
        if (kind < KIND_NONE || kind > MAX_KIND) {
            throw new IllegalArgumentException("Unknown surface tint kind: " + kind);
        }
        // Unknown samples are reset to all zeros, so every unknown sample equals UNKNOWN.
        if (!known) {
            height = 0;
            kind = KIND_NONE;
            baseRgb = 0;
        }
        // Drops the top byte; 0xFF123456 becomes 0x123456.
        baseRgb &= 0xFFFFFF;
    }

    public static SurfaceSample of(int height, int kind, int baseRgb) {
        return new SurfaceSample(true, height, kind, baseRgb);
    }

    /** @return true when the final color must be multiplied by a Minecraft biome tint. */
    public boolean needsBiomeTint() {
        return kind == KIND_GRASS || kind == KIND_FOLIAGE || kind == KIND_WATER;
    }
}
