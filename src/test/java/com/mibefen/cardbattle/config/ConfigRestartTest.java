/*
 * Starts the game twice in one run directory. After the first start, config/cardbattle/config.txt
 * must hold the default timeout line. A value edited between starts must be read on the second
 * start. A file holding an unreadable value must be used with the defaults and left exactly as it
 * was.
 */
package com.mibefen.cardbattle.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mibefen.cardbattle.Game;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** config.txt is written once with the defaults and read on the next start. */
class ConfigRestartTest {
    @TempDir
    Path runDir;

    @Test
    void editedValueIsReadOnTheNextStartAndTheFileIsKept() throws Exception {
        Path config = runDir.resolve("config/cardbattle/config.txt");
        // The default timeout of 120 seconds shows in the invitation as 2 min.
        try (Game game = new Game(runDir)) {
            game.run("/cardbattle invite Alex");
            assertTrue(game.last("Alex").contains("(expires in 2 min)"), game.last("Alex"));
        }
        // The replace matches the whole line with a newline on each side, so the check below fails
        // if the default line is missing or written differently. 300 seconds should then show as 5
        // min.
        String edited = Files.readString(config).replace("\ninvitation.timeout_seconds=120\n",
                "\ninvitation.timeout_seconds=300\n");
        assertTrue(edited.contains("invitation.timeout_seconds=300"));
        Files.writeString(config, edited);

        try (Game game = new Game(runDir)) {
            game.run("/cardbattle invite Alex");
            assertTrue(game.last("Alex").contains("(expires in 5 min)"), game.last("Alex"));
        }
        // The second start must leave the edited file unchanged.
        assertEquals(edited, Files.readString(config));
    }

    // A file that lacks keys or holds a bad value is kept as it is; the defaults stand in.
    @Test
    void badOrMissingValuesFallBackToTheDefaultsWithoutRewritingTheFile() throws Exception {
        // The file exists before the first start, so the game reads it instead of writing its own
        // defaults.
        Path config = Files.createDirectories(runDir.resolve("config/cardbattle")).resolve("config.txt");
        Files.writeString(config, "invitation.timeout_seconds=abc\n");
        try (Game game = new Game(runDir)) {
            game.run("/cardbattle invite Alex");
            assertTrue(game.last("Alex").contains("(expires in 2 min)"), game.last("Alex"));
        }
        // The unparsable value is not replaced by the default in the file.
        assertEquals("invitation.timeout_seconds=abc\n", Files.readString(config));
    }
}
