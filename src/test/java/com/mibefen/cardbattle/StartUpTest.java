/*
 * Starts the game once in a fresh run folder while capturing standard output, then checks what
 * start-up left behind: the init message, the default config file, the card_box item's
 * registration and tab, the logged card stack limits and the messages registered on the
 * cardbattle:main channel.
 */
package com.mibefen.cardbattle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.network.NetworkRegistry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod loads, sets up and fills its creative tab. */
class StartUpTest {
    @TempDir
    Path runDir;

    @Test
    void loadsSetsUpAndFillsTheToolsTab() throws Exception {
        // The real stream is kept so it can be put back once the game is closed.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes each printed line reach the buffer at once, so the check inside the try
        // block sees it.
        System.setOut(new PrintStream(printed, true));
        try (Game game = new Game(runDir)) {
            assertTrue(printed.toString().contains("Tabletop Card Battle mod initialized."));
        } finally {
            // Restored even when an assertion fails.
            System.setOut(out);
        }
        Path config = runDir.resolve("config/cardbattle/config.txt");
        assertTrue(Files.readString(config).contains("player.max_health=20"));

        // The card_box item is looked up by its id in the built-in registry, and its m_41459_
        // value must be 1.
        assertEquals(1, BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("cardbattle:card_box")).m_41459_());
        Map<ResourceLocation, List<ResourceLocation>> tabs = ModLoader.creativeTabEntries();
        // For every tab, card_box must be listed exactly when the tab's m_135815_ value is
        // tools_and_utilities, so it appears in that tab and in no other.
        tabs.forEach((tab, items) -> assertEquals(tab.m_135815_().equals("tools_and_utilities"),
                items.contains(new ResourceLocation("cardbattle:card_box")), tab.toString()));

        // Read again after the game is closed, so everything printed during start-up is included.
        String log = printed.toString();
        assertTrue(log.contains("Resolved card stack limits:"));
        assertTrue(log.contains(" iron_ingot=64 ") && log.contains(" ender_pearl=16 ") && log.contains(" water_bucket=1 "), log);

        // List equality also checks order, so a message added or reordered on the channel fails
        // here.
        assertEquals(List.of("BattleViewPacket", "MatchEndPacket", "BearingPacket", "Input"),
                NetworkRegistry.findChannel(new ResourceLocation("cardbattle:main")).registeredMessages()
                        .values().stream().map(Class::getSimpleName).toList());
    }
}
