// Stand-in for the host (Mojang blaze3d), not part of the mod: the game window, with its size in
// pixels and the GUI scale that maps screen coordinates onto those pixels.
package com.mojang.blaze3d.platform;

public class Window {
    /** The smallest screen, in scaled coordinates, that a GUI scale may leave. */
    private static final int MIN_SCALED_WIDTH = 320;
    private static final int MIN_SCALED_HEIGHT = 240;
    private static final int MAX_AUTO_SCALE = 4;

    private final int width;
    private final int height;
    private int guiScale = 1;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** getWidth: the window width in pixels. */
    public int m_85441_() {
        return width;
    }

    /** getHeight: the window height in pixels. */
    public int m_85442_() {
        return height;
    }

    /** Stand-in only: pixels per screen unit. */
    public int getGuiScale() {
        return guiScale;
    }

    /**
     * Stand-in only: the scale an option value gives. 0 is automatic, the largest scale up to 4
     * that keeps at least 320x240; a chosen scale is lowered to the largest that still fits.
     */
    public int calculateScale(int option) {
        int largest = 1;
        while (width / (largest + 1) >= MIN_SCALED_WIDTH && height / (largest + 1) >= MIN_SCALED_HEIGHT) {
            largest++;
        }
        return option <= 0 ? Math.min(largest, MAX_AUTO_SCALE) : Math.min(option, largest);
    }

    /** Stand-in only: sets the scale the scaled size is computed from. */
    public void setGuiScale(int scale) {
        guiScale = Math.max(1, scale);
    }

    /** Stand-in only (the game's getGuiScaledWidth): the width in screen units, rounded up. */
    public int getGuiScaledWidth() {
        return (width + guiScale - 1) / guiScale;
    }

    /** Stand-in only (the game's getGuiScaledHeight): the height in screen units, rounded up. */
    public int getGuiScaledHeight() {
        return (height + guiScale - 1) / guiScale;
    }
}
