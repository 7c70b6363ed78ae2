/*
 * Writes a biome colour override that paints eight biomes magenta, runs the launcher in a separate
 * JVM in a temporary working directory, feeds it the lines of a villager match and a screenshot,
 * and counts magenta pixels in the image. The override file is written before the process starts,
 * since the palette is read only once per process.
 */
package com.mibefen.cardbattle.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * BiomePalette.defaultOverrideFile: config/cardbattle/cardbattle-biome-colors.json
 * recolours the map. The palette is read once per process, so the launcher runs in its own JVM,
 * as `mvn exec:exec` starts it, with the run folder as working directory.
 */
class BiomeColourOverrideTest {
    @TempDir
    Path workDir;

    @Test
    void overrideFileInTheConfigFolderColoursTheMapCells() throws Exception {
        // The launcher's run folder is run inside the working directory, so the override goes
        // under run/config/cardbattle.
        Path folder = Files.createDirectories(workDir.resolve("run/config/cardbattle"));
        StringBuilder json = new StringBuilder("{\n");
        for (String biome : new String[] {"plains", "forest", "taiga", "swamp", "river", "ocean", "desert", "windswept_hills"}) {
            json.append("  \"minecraft:").append(biome).append("\": \"#FF00FF\",\n");
        }
        Files.writeString(folder.resolve("cardbattle-biome-colors.json"), json.append("}\n"));

        // The same java executable and classpath as the test JVM are used; standard error is
        // merged into out.txt so that a failure message shows the whole output.
        Process launcher = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "net.minecraft.client.main.Main")
                .directory(workDir.toFile()).redirectErrorStream(true)
                .redirectOutput(workDir.resolve("out.txt").toFile()).start();
        // Closing the writer ends the launcher's input after quit.
        try (Writer input = launcher.outputWriter(StandardCharsets.UTF_8)) {
            input.write("/cardbattle invitevillager Villager\ntick 100\nscreenshot map.png\nquit\n");
        } finally {
            // A launcher still running after 120 s is killed, and the assertions below then read
            // whatever it wrote.
            if (!launcher.waitFor(120, TimeUnit.SECONDS)) {
                launcher.destroyForcibly();
            }
        }
        String out = Files.readString(workDir.resolve("out.txt"));
        // Without the terrain snapshots the map cells would have no biome to colour, so this is
        // checked before the image is read.
        assertTrue(out.contains("[Steve chat] Match map terrain snapshots loaded."), out);

        BufferedImage shot = ImageIO.read(workDir.resolve("map.png").toFile());
        int magenta = 0;
        for (int y = 0; y < shot.getHeight(); y++) {
            for (int x = 0; x < shot.getWidth(); x++) {
                // The alpha byte is masked off, so only the RGB value has to be exactly FF00FF.
                magenta += (shot.getRGB(x, y) & 0xFFFFFF) == 0xFF00FF ? 1 : 0;
            }
        }
        // The 7x7 map cells are about 42 px square; all but Steve's own are painted magenta.
        assertTrue(magenta > 40 * 40 * 40, "magenta pixels: " + magenta);
    }
}
