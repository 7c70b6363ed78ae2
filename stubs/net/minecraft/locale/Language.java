// Stand-in for the host (Minecraft), not part of the mod: the en_us language table of every namespace on the class path.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

/**
 * Builds one key-to-text table on the first getInstance call, through a lazily initialised holder
 * class, from every assets/<namespace>/lang/en_us.json in the class path's directories and jars
 * and in the roots the context class loader serves. Roots go into an ordered set, so each is read
 * once, and where two files share a key the one read later wins. Only primitive JSON values are
 * kept. A root that cannot be read, or holds malformed JSON, is reported on standard error and the
 * rest of it is skipped, so the table may be partial.
 */
public final class Language {
    private static final Pattern LANG_ENTRY = Pattern.compile("assets/[^/]+/lang/en_us\\.json");

    private final Map<String, String> table;

    private Language(Map<String, String> table) {
        this.table = table;
    }

    /** The table, read on first use (stub-only). */
    public static Language getInstance() {
        return Holder.INSTANCE;
    }

    /** The text for a key, or the key itself when no language file names it (stub-only). */
    public String getOrDefault(String key) {
        return table.getOrDefault(key, key);
    }

    private static final class Holder {
        static final Language INSTANCE = new Language(load());
    }

    private static Map<String, String> load() {
        Map<String, String> table = new HashMap<>();
        for (Path root : classPathRoots()) {
            try {
                if (Files.isDirectory(root)) {
                    readDirectory(root, table);
                } else if (Files.isRegularFile(root)) {
                    readJar(root, table);
                }
            } catch (IOException | UncheckedIOException unreadable) {
                System.err.println("[Language] cannot read " + root + ": " + unreadable);
            }
        }
        return Collections.unmodifiableMap(table);
    }

    /**
     * Every directory and jar of java.class.path, then those the context class loader serves
     * (found through their assets folders and their manifests, which also covers a
     * manifest-only class path jar).
     */
    private static Set<Path> classPathRoots() {
        Set<Path> roots = new LinkedHashSet<>();
        for (String entry : System.getProperty("java.class.path", "").split(Pattern.quote(File.pathSeparator))) {
            if (!entry.isEmpty()) {
                roots.add(Paths.get(entry).toAbsolutePath().normalize());
            }
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = Language.class.getClassLoader();
        }
        for (String marker : new String[] {"assets", "META-INF/MANIFEST.MF"}) {
            try {
                Enumeration<URL> found = loader.getResources(marker);
                while (found.hasMoreElements()) {
                    Path root = rootOf(found.nextElement(), marker);
                    if (root != null) {
                        roots.add(root);
                    }
                }
            } catch (IOException | URISyntaxException | IllegalArgumentException unreadable) {
                System.err.println("[Language] cannot list the class loader's " + marker + ": " + unreadable);
            }
        }
        return roots;
    }

    /** The directory or jar a resource URL lies in, or null for any other kind of URL. */
    private static Path rootOf(URL url, String marker) throws IOException, URISyntaxException {
        if (url.getProtocol().equals("file")) {
            Path path = Paths.get(url.toURI()).normalize();
            for (int i = 0; i < marker.split("/").length; i++) {
                path = path.getParent();
            }
            return path;
        }
        if (url.getProtocol().equals("jar")) {
            URL jar = ((JarURLConnection) url.openConnection()).getJarFileURL();
            return jar.getProtocol().equals("file") ? Paths.get(jar.toURI()).normalize() : null;
        }
        return null;
    }

    private static void readDirectory(Path root, Map<String, String> table) throws IOException {
        Path assets = root.resolve("assets");
        if (!Files.isDirectory(assets)) {
            return;
        }
        try (DirectoryStream<Path> namespaces = Files.newDirectoryStream(assets)) {
            for (Path namespace : namespaces) {
                Path file = namespace.resolve("lang").resolve("en_us.json");
                if (Files.isRegularFile(file)) {
                    try (InputStream in = Files.newInputStream(file)) {
                        readJson(in, table);
                    }
                }
            }
        }
    }

    private static void readJar(Path jarPath, Map<String, String> table) throws IOException {
        try (JarFile jar = new JarFile(jarPath.toFile())) {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                if (LANG_ENTRY.matcher(entry.getName()).matches()) {
                    try (InputStream in = jar.getInputStream(entry)) {
                        readJson(in, table);
                    }
                }
            }
        }
    }

    /** Adds every "key": "text" pair of one en_us.json. */
    private static void readJson(InputStream in, Map<String, String> table) throws IOException {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonElement parsed = JsonParser.parseReader(reader);
            if (!parsed.isJsonObject()) {
                return;
            }
            JsonObject object = parsed.getAsJsonObject();
            for (Map.Entry<String, JsonElement> pair : object.entrySet()) {
                if (pair.getValue().isJsonPrimitive()) {
                    table.put(pair.getKey(), pair.getValue().getAsString());
                }
            }
        } catch (RuntimeException malformed) {
            // gson reports malformed JSON with unchecked exceptions.
            throw new IOException("malformed language file: " + malformed.getMessage(), malformed);
        }
    }
}
