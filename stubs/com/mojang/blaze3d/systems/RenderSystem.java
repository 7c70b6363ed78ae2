// Stand-in for the host (Mojang blaze3d), not part of the mod: the global render state. Java2D
// always blends, so only the shader colour changes what GuiGraphics paints.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private static final float[] SHADER_COLOR = {1f, 1f, 1f, 1f};
    /** Kept as the game keeps it; Java2D blends whatever this says. */
    private static boolean blend;

    private RenderSystem() {
    }

    /** enableBlend */
    public static void enableBlend() {
        blend = true;
    }

    /** disableBlend */
    public static void disableBlend() {
        blend = false;
    }

    /** defaultBlendFunc: source-over, which is what Java2D does anyway. */
    public static void defaultBlendFunc() {
    }

    /** setShaderColor: every later fill, text, item and texture is multiplied by this colour. */
    public static void setShaderColor(float red, float green, float blue, float alpha) {
        SHADER_COLOR[0] = red;
        SHADER_COLOR[1] = green;
        SHADER_COLOR[2] = blue;
        SHADER_COLOR[3] = alpha;
    }

    /** Stand-in only: a copy of the shader colour {red, green, blue, alpha}. */
    public static float[] getShaderColor() {
        return SHADER_COLOR.clone();
    }
}
