// Stand-in for the host (Minecraft), not part of the mod: the client, with a 1280x720 window, the
// options, the client level, the local player and the current screen. There is no display; the
// launcher renders the current screen into a PNG with screenshot.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.Window;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.Level;

public class Minecraft {
    private static Minecraft instance;

    /** options */
    public final Options f_91066_ = new Options();
    /** level */
    public ClientLevel f_91073_;
    /** player */
    public LocalPlayer f_91074_;
    /** screen: the screen shown, or null for none. */
    public Screen f_91080_;
    /** Stand-in only: the font every screen gets. */
    public final Font font = new Font();

    private final Window window = new Window(1280, 720);
    private final ResourceManager resourceManager = new ResourceManager(Minecraft.class.getClassLoader());
    private final SoundManager soundManager = new SoundManager();
    private final SkinManager skinManager = new SkinManager();

    /** Stand-in only: the client of this player, in the overworld; it becomes the instance. */
    public Minecraft(GameProfile localProfile) {
        instance = this;
        f_91073_ = new ClientLevel(Level.f_46428_);
        f_91074_ = new LocalPlayer(f_91073_, localProfile, new ClientPacketListener(localProfile));
        m_5741_();
    }

    /** getInstance */
    public static Minecraft m_91087_() {
        return instance;
    }

    /** getWindow */
    public Window m_91268_() {
        return window;
    }

    /** getResourceManager */
    public ResourceManager m_91098_() {
        return resourceManager;
    }

    /** getSoundManager */
    public SoundManager m_91106_() {
        return soundManager;
    }

    /** getSkinManager */
    public SkinManager m_91109_() {
        return skinManager;
    }

    /** resizeDisplay: applies the GUI scale option, then lays the current screen out at the new size. */
    public void m_5741_() {
        window.setGuiScale(window.calculateScale(f_91066_.m_231928_().m_231551_()));
        if (f_91080_ != null) {
            f_91080_.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /**
     * setScreen: the old screen is told it is removed (while it is still the current screen),
     * then the new one becomes current and is laid out at the gui-scaled size. Null shows no screen.
     */
    public void m_91152_(Screen screen) {
        if (f_91080_ != null) {
            f_91080_.m_7861_();
        }
        f_91080_ = screen;
        if (screen != null) {
            screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /**
     * Stand-in only: draws one frame, as the game does many times a second between inputs: the
     * current screen's render at the mouse position (partial tick 0) over a black window, the GUI
     * scale being the base transform. Returns the window's pixels.
     */
    public BufferedImage render(int mouseX, int mouseY) {
        System.setProperty("java.awt.headless", "true");
        BufferedImage image = new BufferedImage(window.m_85441_(), window.m_85442_(), BufferedImage.TYPE_INT_RGB);
        GuiGraphics graphics = new GuiGraphics(this, image, window.getGuiScale());
        try {
            if (f_91080_ != null) {
                f_91080_.m_88315_(graphics, mouseX, mouseY, 0F);
            }
        } finally {
            graphics.close();
        }
        return image;
    }

    /** Stand-in only: writes a frame drawn at the mouse position into a PNG. */
    public void screenshot(Path png, int mouseX, int mouseY) {
        BufferedImage image = render(mouseX, mouseY);
        try {
            Path folder = png.toAbsolutePath().getParent();
            if (folder != null) {
                Files.createDirectories(folder);
            }
            ImageIO.write(image, "png", png.toFile());
        } catch (IOException failed) {
            throw new UncheckedIOException("Could not write " + png, failed);
        }
        System.out.println("[screenshot] " + png + ": " + (f_91080_ == null ? "no screen" : f_91080_)
                + " at GUI scale " + window.getGuiScale());
    }
}
