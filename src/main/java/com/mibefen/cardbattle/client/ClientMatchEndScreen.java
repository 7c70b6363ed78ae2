package com.mibefen.cardbattle.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Minimal client-side battle-result screen. Opening it does not touch server match state; any key
 * or click closes it.
 */
public final class ClientMatchEndScreen extends Screen {

    private final Component titleText;
    private final Component detailText;
    private final ResourceLocation background;

    /**
     * Built only through open(), which derives the background from the title key.
     */
    private ClientMatchEndScreen(Component titleText, Component detailText, ResourceLocation background) {
        super(titleText);
        this.titleText = titleText;
        this.detailText = detailText;
        this.background = background;
    }

    public static void open(String titleKey, Component titleText, Component detailText) {
        Minecraft client = Minecraft.m_91087_();
        // The background is fixed at construction; the key is not consulted again while the screen
        // is shown.
        client.m_91152_(new ClientMatchEndScreen(titleText, detailText, backgroundFor(titleKey)));
    }

    /**
     * Picks the screen art from the title's localization key: the victory plate for keys ending in
     * {@code .victory}, the defeat plate for keys ending in {@code .defeat}, and the table otherwise
     * (including a null key).
     */
    static ResourceLocation backgroundFor(String titleKey) {
        // Null is tested before endsWith, which would throw on a null receiver.
        if (titleKey == null) {
            return BattleUiTextures.TABLE;
        }
        if (titleKey.endsWith(".victory")) {
            return BattleUiTextures.VICTORY;
        }
        if (titleKey.endsWith(".defeat")) {
            return BattleUiTextures.DEFEAT;
        }
        return BattleUiTextures.TABLE;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        BattleUiRenderer.drawBackground(graphics, background, this.f_96543_, this.f_96544_, true);
        // Three centred rows at the middle -24, +2 and +28, which puts them 26px apart.
        graphics.m_280653_(this.f_96547_, this.titleText, this.f_96543_ / 2, this.f_96544_ / 2 - 24, 0xFFFFD56A);
        graphics.m_280653_(this.f_96547_, this.detailText, this.f_96543_ / 2, this.f_96544_ / 2 + 2, 0xFFFFFFFF);
        graphics.m_280653_(this.f_96547_, Component.m_237115_("cardbattle.ui.end.press_any_key"),
            this.f_96543_ / 2, this.f_96544_ / 2 + 28, 0xFFCCCCCC);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        m_7379_();
        return true;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        m_7379_();
        return true;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
