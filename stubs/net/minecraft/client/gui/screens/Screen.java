// Stand-in for the host (Minecraft), not part of the mod: a full-window screen with vanilla's
// defaults. The launcher hands input to the current screen through the mouse and key methods.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public abstract class Screen {
    /** Stand-in only: whether Shift is held; the launcher sets it for a shift-click. */
    public static boolean shiftDown;

    private final Component title;
    /** minecraft: set by init. */
    protected Minecraft f_96541_;
    /** width: in screen units (gui-scaled). */
    public int f_96543_;
    /** height: in screen units (gui-scaled). */
    public int f_96544_;
    /** font */
    protected Font f_96547_;

    protected Screen(Component title) {
        this.title = title;
    }

    /**
     * Stand-in only (the game's init(Minecraft, int, int)): sets the client, font and size, then
     * lets the screen lay itself out. setScreen calls it on opening, resizeDisplay on each resize.
     */
    public final void init(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.font;
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_7856_();
    }

    /** init: lays out the screen at the current size; nothing by default. */
    protected void m_7856_() {
    }

    /** removed: the screen is being replaced or closed; nothing by default. */
    public void m_7861_() {
    }

    /** renderBackground: dims whatever lies behind the screen. */
    public void m_280273_(GuiGraphics graphics) {
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xC0101010);
    }

    /** render: a screen without widgets draws nothing itself. */
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    /** mouseClicked: not handled by default. */
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        return false;
    }

    /** mouseReleased: not handled by default. */
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        return false;
    }

    /** mouseDragged: not handled by default. */
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return false;
    }

    /** mouseScrolled: not handled by default. */
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        return false;
    }

    /** keyPressed: Escape closes the screen (every screen here closes on Escape). */
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            m_7379_();
            return true;
        }
        return false;
    }

    /** onClose: back to no screen. */
    public void m_7379_() {
        f_96541_.m_91152_(null);
    }

    /** isPauseScreen */
    public boolean m_7043_() {
        return true;
    }

    /** hasShiftDown */
    public static boolean m_96638_() {
        return shiftDown;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + title.getString() + "]";
    }
}
