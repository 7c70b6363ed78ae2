// Stand-in for the host (Minecraft), not part of the mod: draws the face of a player's skin.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public final class PlayerFaceRenderer {
    private PlayerFaceRenderer() {
    }

    /** draw: the 8x8 face of the 64x64 skin, then the hat layer over it, as a size x size square. */
    public static void m_280354_(GuiGraphics graphics, ResourceLocation skin, int x, int y, int size) {
        graphics.m_280411_(skin, x, y, size, size, 8F, 8F, 8, 8, 64, 64);
        graphics.m_280411_(skin, x, y, size, size, 40F, 8F, 8, 8, 64, 64);
    }
}
