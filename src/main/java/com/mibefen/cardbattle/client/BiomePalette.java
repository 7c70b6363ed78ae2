/*
 * Maps biome id strings to 0xRRGGBB colours for the client. colorFor checks the parsed overrides,
 * then the fixed BUILT_IN table, then a hash-derived colour for ids that pass isLegalId, and
 * returns UNKNOWN_RGB otherwise. Overrides come from a line-by-line regex scan of a JSON-like
 * file, each pair checked by isLegalId and parseOverrideRgb before it enters an unmodifiable map.
 * Hash colours are computed once per id and kept in a concurrent per-instance cache. shared()
 * builds one instance lazily with double-checked locking, finding the override file through Forge
 * by reflection.
 */
package com.mibefen.cardbattle.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Biome-id → colour table. Built-in colours are fixed data; a deterministic
 * hashed fallback covers every legal biome id that the table (or override file)
 * does not name.
 *
 * <p>An optional override file lives in the mod config directory:
 * {@code config/cardbattle/cardbattle-biome-colors.json}, a flat
 * {@code "namespace:path": "#RRGGBB"} object. Pairs with a legal exact id and a
 * six-digit hex colour override the table (and the fallback); invalid pairs are
 * skipped and reported once per load.
 */
public final class BiomePalette {
    private static final Logger LOGGER = Logger.getLogger("cardbattle/biome-palette");

    /** Neutral grey for ids that cannot be resolved. */
    public static final int UNKNOWN_RGB = 0x767676;

    /** Built-in biome id → 0xRRGGBB. */
    private static final Map<String, Integer> BUILT_IN = builtIn();

    public static final String OVERRIDE_FILE_NAME = "cardbattle-biome-colors.json";

    /**
     * Set lazily by shared(); volatile so the unlocked read there sees a fully built instance.
     */
    private static volatile BiomePalette shared;

    /**
     * Validated override id → colour, unmodifiable after construction.
     */
    private final Map<String, Integer> overrides;
    /**
     * If two callers miss the same id at once, both compute and store the same value, since
     * fallbackRgb is deterministic.
     */
    private final Map<String, Integer> fallbackCache = new ConcurrentHashMap<>();
    /**
     * Count of rejected pairs from the file read; zero for the no-argument constructor.
     */
    private final int skippedOverrides;

    /** Built-in biome table only, no override file. */
    public BiomePalette() {
        // No overrides, so colorFor goes straight to the built-in table.
        overrides = Map.of();
        skippedOverrides = 0;
    }

    /**
     * @param overrideFile override JSON location; {@code null} or a missing file
     *     means the built-in table alone. An unreadable file is reported and ignored
     *     wholesale; individually invalid pairs are skipped one by one.
     */
    public BiomePalette(Path overrideFile) {
        // Reading happens before construction, and every read failure yields an empty pair list,
        // so this constructor does not throw for IO errors.
        this(readOverrides(overrideFile));
    }

    private BiomePalette(List<Map.Entry<String, String>> pairs) {
        Map<String, Integer> parsed = new LinkedHashMap<>();
        int skipped = 0;
        for (Map.Entry<String, String> pair : pairs) {
            // Both checks run on every pair, and a bad id, a bad colour or both count as one skip.
            // A later pair with the same id replaces an earlier one, so two minecraft:plains lines
            // keep the second colour.
            String id = legalOverride(pair.getKey());
            Integer rgb = parseOverrideRgb(pair.getValue());
            if (id == null || rgb == null) {
                skipped++;
                continue;
            }
            parsed.put(id, rgb);
        }
        overrides = Map.copyOf(parsed);
        skippedOverrides = skipped;
        // Logged once per constructed palette, with the count rather than each rejected pair.
        if (skipped > 0) {
            LOGGER.warning("cardbattle: " + skipped + " biome colour override(s) in "
                    + OVERRIDE_FILE_NAME + " were ignored (only exact namespace:path ids "
                    + "and #RRGGBB colours are accepted); the built-in palette is unchanged for them");
        }
    }

    /**
     * The process-wide palette, loaded from the Forge config directory on first
     * use. Without Forge only the built-in table is used.
     */
    public static BiomePalette shared() {
        // The unlocked read serves the common case; the second read inside the lock stops two
        // threads from both building a palette.
        BiomePalette current = shared;
        if (current == null) {
            synchronized (BiomePalette.class) {
                current = shared;
                if (current == null) {
                    current = new BiomePalette(defaultOverrideFile());
                    shared = current;
                }
            }
        }
        return current;
    }

    private static Path defaultOverrideFile() {
        try {
            // Looked up by name so this code runs without Forge present; a missing class is caught
            // below.
            Class<?> paths = Class.forName("net.minecraftforge.fml.loading.FMLPaths");
            // CONFIGDIR is an enum constant; its get() is the config folder.
            Object constant = paths.getField("CONFIGDIR").get(null);
            Object configDir = paths.getMethod("get").invoke(constant);
            // The pattern test also rejects a null folder.
            if (!(configDir instanceof Path dir)) {
                return null;
            }
            // A config folder named config gives config/cardbattle/cardbattle-biome-colors.json.
            return dir.resolve("cardbattle").resolve(OVERRIDE_FILE_NAME);
        } catch (ReflectiveOperationException | RuntimeException unavailable) {
            // Reflection failures and runtime errors both mean no override file, so the palette
            // uses the built-in table alone.
            LOGGER.fine("No Forge config directory available; using the built-in biome palette");
            return null;
        }
    }

    /**
     * Resolution order: override file, built-in table, legal-id fallback hash,
     * else UNKNOWN_RGB. Malformed ids never get the fallback and return UNKNOWN_RGB.
     */
    public int colorFor(String biomeId) {
        // Null or empty ids return grey before any map lookup.
        if (biomeId == null || biomeId.isEmpty()) {
            return UNKNOWN_RGB;
        }
        // Overrides only hold ids that passed isLegalId, so a malformed id cannot match here.
        Integer override = overrides.get(biomeId);
        if (override != null) {
            return override;
        }
        Integer builtIn = BUILT_IN.get(biomeId);
        if (builtIn != null) {
            return builtIn;
        }
        // This check only filters ids that would otherwise get a hashed colour: Minecraft:Plains
        // gets grey, while mymod:ash_fields gets a stable hashed hue.
        if (!isLegalId(biomeId)) {
            return UNKNOWN_RGB;
        }
        return fallbackCached(biomeId);
    }

    /** The built-in table (unmodifiable). */
    public Map<String, Integer> builtInTable() {
        // Returns the static map itself; it is unmodifiable, so callers cannot change the palette
        // through it.
        return BUILT_IN;
    }

    /** Override pairs skipped at load (malformed ids or colours). */
    public int skippedOverrides() {
        return skippedOverrides;
    }

    static boolean isLegalId(String id) {
        int colon = id.indexOf(':');
        // Exactly one colon, neither first nor last: a:b passes, while :b, a:, a:b:c and ab
        // (indexOf gives -1) fail.
        if (colon <= 0 || colon != id.lastIndexOf(':') || colon == id.length() - 1) {
            return false;
        }
        return isLegalNamespace(id.substring(0, colon))
                && isLegalPath(id.substring(colon + 1));
    }

    /** Vanilla resource-location namespace rule ([a-z0-9._-]). */
    private static boolean isLegalNamespace(String namespace) {
        // An empty namespace would pass this loop, but isLegalId's colon test already rules it
        // out.
        for (int index = 0; index < namespace.length(); index++) {
            char character = namespace.charAt(index);
            if ((character >= 'a' && character <= 'z')
                    || (character >= '0' && character <= '9')
                    || character == '_' || character == '-' || character == '.') {
                continue;
            }
            return false;
        }
        return true;
    }

    /** Vanilla resource-location path rule ([a-z0-9/._-]). */
    private static boolean isLegalPath(String path) {
        for (int index = 0; index < path.length(); index++) {
            char character = path.charAt(index);
            // Slash is the one character a path allows beyond the namespace rule, so a:b/c is
            // legal and a/b:c is not.
            if ((character >= 'a' && character <= 'z')
                    || (character >= '0' && character <= '9')
                    || character == '_' || character == '-' || character == '.' || character == '/') {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * Deterministic hashed fallback: SHA-256 of the UTF-8 id. Three 16-bit words
     * become hue (full circle), saturation 45–65% and lightness 42–58%.
     */
    static int fallbackRgb(String biomeId) {
        byte[] digest;
        try {
            // The same id always gives the same digest, so its colour is stable across runs.
            digest = MessageDigest.getInstance("SHA-256")
                    .digest(biomeId.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException impossible) {
            // SHA-256 is a required algorithm on Java platforms, so this branch only satisfies the
            // checked exception.
            return UNKNOWN_RGB;
        }
        // Bytes 0-1, 2-3 and 4-5 each give a value in 0..65535.
        int u0 = unsignedPair(digest, 0);
        int u1 = unsignedPair(digest, 2);
        int u2 = unsignedPair(digest, 4);
        // Example: u0 = 400 gives hue 40/360; u1 = 100 gives 100 % 21 = 16, so saturation 0.61; u2
        // = 20 gives 20 % 17 = 3, so lightness 0.45.
        float hue = (u0 % 360) / 360.0f;
        float saturation = (45 + (u1 % 21)) / 100.0f;
        float lightness = (42 + (u2 % 17)) / 100.0f;
        return hslToRgb(hue, saturation, lightness);
    }

    private int fallbackCached(String biomeId) {
        Integer cached = fallbackCache.get(biomeId);
        if (cached != null) {
            return cached;
        }
        int rgb = fallbackRgb(biomeId);
        fallbackCache.put(biomeId, rgb);
        return rgb;
    }

    private static int unsignedPair(byte[] digest, int offset) {
        // Masking with 0xFF stops sign extension: bytes 0xFF and 0x01 give 65281 rather than a
        // negative number.
        return ((digest[offset] & 0xFF) << 8) | (digest[offset + 1] & 0xFF);
    }

    static int hslToRgb(float hue, float saturation, float lightness) {
        // Chroma is the spread between the largest and smallest channel, widest at lightness 0.5
        // and zero at 0 or 1.
        float chroma = (1 - Math.abs(2 * lightness - 1)) * saturation;
        // A hue in [0,1) times 6 picks one of six sectors, each fixing which channel gets chroma,
        // which gets second and which gets 0.
        float sector = hue * 6;
        float second = chroma * (1 - Math.abs(sector % 2 - 1));
        float red;
        float green;
        float blue;
        if (sector < 1) {
            red = chroma; green = second; blue = 0;
        } else if (sector < 2) {
            red = second; green = chroma; blue = 0;
        } else if (sector < 3) {
            red = 0; green = chroma; blue = second;
        } else if (sector < 4) {
            red = 0; green = second; blue = chroma;
        } else if (sector < 5) {
            red = second; green = 0; blue = chroma;
        } else {
            red = chroma; green = 0; blue = second;
        }
        // Example: hue 0, saturation 0.5, lightness 0.5 gives chroma 0.5, second 0 and match 0.25,
        // so channels 0.75, 0.25 and 0.25 become 191, 64, 64 = 0xBF4040.
        float match = lightness - chroma / 2;
        return (channel(red + match) << 16) | (channel(green + match) << 8) | channel(blue + match);
    }

    private static int channel(float value) {
        // Rounds to nearest and clamps to 0..255, so float error at either end cannot spill into a
        // neighbouring channel's bits.
        return Math.max(0, Math.min(255, Math.round(value * 255)));
    }

    /**
     * Minimal reader for the override file: the first string pair matching
     * {@code "key": "value"} on each line, in file order.
     */
    private static List<Map.Entry<String, String>> readOverrides(Path overrideFile) {
        // No path or a missing file gives no pairs and no warning; only a read failure is logged.
        if (overrideFile == null) {
            return List.of();
        }
        List<String> lines;
        try {
            if (Files.notExists(overrideFile)) {
                return List.of();
            }
            lines = Files.readAllLines(overrideFile, StandardCharsets.UTF_8);
        } catch (IOException unreadable) {
            LOGGER.log(Level.WARNING, "Could not read " + overrideFile
                    + "; using the built-in biome palette", unreadable);
            return List.of();
        }
        List<Map.Entry<String, String>> pairs = new ArrayList<>();
        for (String line : lines) {
            // find() takes only the first match, so a line holding 'a:b' then 'c:d' pairs keeps
            // only a:b. Lines without a pair, such as braces, are skipped.
            Matcher matcher = OVERRIDE_PAIR.matcher(line);
            if (!matcher.find()) {
                continue;
            }
            pairs.add(Map.entry(matcher.group(1), matcher.group(2)));
        }
        return pairs;
    }

    private static String legalOverride(String id) {
        // Returns null for an illegal id so the constructor treats id and colour failures alike.
        return isLegalId(id) ? id : null;
    }

    private static Integer parseOverrideRgb(String value) {
        // Requires # plus exactly six characters: #1a2B3c passes, while #123 and 112233 fail.
        if (value == null || !value.startsWith("#") || value.length() != 7) {
            return null;
        }
        // Checking each character first rejects forms parseInt would accept, such as #-12345,
        // which would otherwise parse as a negative number.
        for (int index = 1; index < value.length(); index++) {
            if (Character.digit(value.charAt(index), 16) < 0) {
                return null;
            }
        }
        // Six hex digits give a result in 0..0xFFFFFF.
        return Integer.parseInt(value.substring(1), 16);
    }

    /**
     * Keys and values may not contain quotes or backslashes, so a line with escaped strings does
     * not match and is dropped without being counted as skipped.
     */
    private static final Pattern OVERRIDE_PAIR =
            Pattern.compile("\"([^\"\\\\]*)\"\\s*:\\s*\"([^\"\\\\]*)\"");

    // region Built-in palette

    private static Map<String, Integer> builtIn() {
        // Insertion order groups biomes by kind, but Map.copyOf at the end does not keep it, so
        // builtInTable's iteration order may differ.
        Map<String, Integer> table = new LinkedHashMap<>();
        // 平原・寒冷
        put(table, "minecraft:plains", 0x9AB866);
        put(table, "minecraft:sunflower_plains", 0xE0BF45);
        put(table, "minecraft:snowy_plains", 0xFDE7F5);
        put(table, "minecraft:ice_spikes", 0x87BEFB);
        // 砂漠・湿地
        put(table, "minecraft:desert", 0xE5C38A);
        put(table, "minecraft:swamp", 0x787A3D);
        put(table, "minecraft:mangrove_swamp", 0x34766A);
        // 森・タイガ
        put(table, "minecraft:forest", 0x4D923F);
        put(table, "minecraft:flower_forest", 0xC77FAC);
        put(table, "minecraft:birch_forest", 0xB0E683);
        put(table, "minecraft:dark_forest", 0x254C3A);
        put(table, "minecraft:old_growth_birch_forest", 0x8E982A);
        put(table, "minecraft:old_growth_pine_taiga", 0x8B6A45);
        put(table, "minecraft:old_growth_spruce_taiga", 0x3B7480);
        put(table, "minecraft:taiga", 0x46A792);
        put(table, "minecraft:snowy_taiga", 0xA8B9C8);
        // サバンナ・丘
        put(table, "minecraft:savanna", 0xBBA65A);
        put(table, "minecraft:savanna_plateau", 0xA87832);
        put(table, "minecraft:windswept_savanna", 0xD6936B);
        put(table, "minecraft:windswept_hills", 0x8A888C);
        put(table, "minecraft:windswept_gravelly_hills", 0x654656);
        put(table, "minecraft:windswept_forest", 0x739CBA);
        // ジャングル
        put(table, "minecraft:jungle", 0x196F40);
        put(table, "minecraft:sparse_jungle", 0x88CC9F);
        put(table, "minecraft:bamboo_jungle", 0xB4C438);
        // バッドランド
        for (String id : List.of("minecraft:badlands", "minecraft:wooded_badlands",
                "minecraft:eroded_badlands")) {
            // All three badlands variants share one colour.
            put(table, id, 0xBA613E);
        }
        // 高山
        put(table, "minecraft:meadow", 0xB5C49F);
        put(table, "minecraft:cherry_grove", 0xF2B7CB);
        put(table, "minecraft:grove", 0xB4F1DA);
        put(table, "minecraft:snowy_slopes", 0xD7B5EA);
        put(table, "minecraft:frozen_peaks", 0xBED7FB);
        put(table, "minecraft:jagged_peaks", 0x8781A3);
        put(table, "minecraft:stony_peaks", 0xA89B88);
        // 水辺
        put(table, "minecraft:river", 0x3C94D5);
        put(table, "minecraft:frozen_river", 0xC8F2FA);
        put(table, "minecraft:beach", 0xFFCEB8);
        put(table, "minecraft:snowy_beach", 0xDEDCD0);
        put(table, "minecraft:stony_shore", 0x555F65);
        // 地下
        put(table, "minecraft:mushroom_fields", 0xAA4E87);
        put(table, "minecraft:dripstone_caves", 0x956C6A);
        put(table, "minecraft:lush_caves", 0x5EBB57);
        put(table, "minecraft:deep_dark", 0x333557);
        // 海
        for (String id : List.of("minecraft:warm_ocean", "minecraft:lukewarm_ocean",
                "minecraft:ocean", "minecraft:cold_ocean")) {
            put(table, id, 0x4772C1);
        }
        put(table, "minecraft:deep_lukewarm_ocean", 0x2D347D);
        put(table, "minecraft:deep_ocean", 0x2D347D);
        put(table, "minecraft:deep_cold_ocean", 0x2D347D);
        put(table, "minecraft:frozen_ocean", 0x8E91D3);
        put(table, "minecraft:deep_frozen_ocean", 0x8E91D3);
        // Map.copyOf yields the unmodifiable table that builtInTable hands out directly.
        return Map.copyOf(table);
    }

    private static void put(Map<String, Integer> table, String id, int rgb) {
        // Masking keeps only the low 24 bits, so any value above 0xFFFFFF loses its top byte.
        table.put(id, rgb & 0xFFFFFF);
    }

    // endregion
}
