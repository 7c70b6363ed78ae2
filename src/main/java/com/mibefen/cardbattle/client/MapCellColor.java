package com.mibefen.cardbattle.client;

/**
 * Maps a world-map cell's biome id to a colour for the minimap, from the shared
 * {@link BiomePalette}. Pure (no OpenGL).
 */
final class MapCellColor {

    private MapCellColor() {
    }

    /** Colour for a biome id from the shared palette. */
    static int forBiome(String biomeId) {
        return BiomePalette.shared().colorFor(biomeId);
    }

    /** Packs an opaque colour from a {@code 0xRRGGBB} mask. */
    static int opaque(int rgb) {
        return 0xFF000000 | mask(rgb);
    }

    /** Reduces a {@code 0xAARRGGBB} colour to its {@code 0xRRGGBB} mask. */
    static int mask(int argb) {
        // Clears the alpha byte only. opaque() then sets it to FF, so 0x80123456 becomes
        // 0xFF123456.
        return argb & 0xFFFFFF;
    }
}
