package com.mibefen.cardbattle.client;

/**
 * Pure geometry for the minimap's party markers. When the player and the opponent occupy the same
 * cell, the two faces share the cell side-by-side — each at half size and offset to its side — so
 * neither covers the other. Below {@link #SPLIT_MIN_CELL} no face is drawn.
 */
final class MapMarkers {

    private MapMarkers() {
    }

    /** Smallest cell at which faces are drawn and two faces in one cell are split side-by-side. */
    static final int SPLIT_MIN_CELL = 20;

    /** Whether both markers are in the cell and the cell is large enough to split. */
    static boolean canSplit(int cell, boolean player, boolean opponent) {
        return player && opponent && cell >= SPLIT_MIN_CELL;
    }

    /** How far each split marker sits from the cell's centre: a quarter of the cell, at least 3px. */
    static int shareOffset(int cell) {
        // A 20px cell gives offset 5.
        return Math.max(MIN_SHARE, cell / 4);
    }

    private static final int MIN_SHARE = 3;

    /**
     * Size of one marker's face within a cell: the cell less a two-pixel margin alone, half the cell
     * when split, at least 8px; nothing below {@link #SPLIT_MIN_CELL}.
     */
    static int faceSize(int cell, boolean shared) {
        if (cell < SPLIT_MIN_CELL) {
            return 0;
        }
        // A 20px cell gives an 18px face alone or a 10px face when shared.
        return Math.max(8, shared ? cell / 2 : cell - 2);
    }

    /**
     * Centre x for each marker: the cell centre, shifted left for the player and right for the
     * opponent when the cell is split.
     */
    static int playerX(int cellLeft, int cell, boolean shared) {
        // Cell 20 at left 0: centre 10, player at 5, opponent at 15. Each 10px face then spans
        // 0..10 and 10..20, touching without overlap.
        return cellLeft + cell / 2 - (shared ? shareOffset(cell) : 0);
    }

    static int opponentX(int cellLeft, int cell, boolean shared) {
        return cellLeft + cell / 2 + (shared ? shareOffset(cell) : 0);
    }
}
