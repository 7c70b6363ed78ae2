/*
 * Holds the game's numeric and text rules as string key/value pairs. There are two tables: a fixed
 * table of built-in defaults, each with a one-line description, and an effective table in which a
 * config file overlays those defaults. load creates the file from the defaults when it is absent,
 * reads it, and swaps in new effective values together with the set of keys the file named;
 * resetToDefaults swaps back to the defaults alone. Callers read values through integer, decimal
 * or text, which parse the stored text and fall back to the built-in default, or to zero or empty
 * for unknown keys, when the text cannot be used. All state is static, and the two swapping
 * methods are synchronized so they never run at once.
 */
package com.mibefen.cardbattle.config;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/** External numerical configuration with typed defaults. */
public final class GameConfig {
  private static final Logger LOGGER = Logger.getLogger("cardbattle/config");
  /**
   * This field must stay declared above values. Static fields initialize top to bottom, and
   * defaultsProperties reads DEFAULTS, so with values declared first it would see null and class
   * initialization would fail.
   */
  private static final Map<String, Setting> DEFAULTS = createDefaults();
  /** Effective values: built-in defaults overlaid with whatever the loaded config file contains. */
  private static volatile Properties values = defaultsProperties();
  /**
   * Keys the loaded config file actually contains, as opposed to values that merely equal a
   * default.
   */
  private static volatile Set<String> explicitKeys = Set.of();

  /**
   * One default, holding its value already turned into the text a config file would hold, plus the
   * description written as a comment line above that key when the file is generated.
   */
  private record Setting(String value, String comment) {}

  /**
   * Never instantiated; everything is reached through the static methods.
   */
  private GameConfig() {}

  /**
   * Builds every default by key through put and the add helpers, which turn numbers into text as
   * they go; the result is reachable only through DEFAULTS.
   */
  private static Map<String, Setting> createDefaults() {
    Map<String, Setting> d = new LinkedHashMap<>();
    put(d, "player.max_health", 20, "Max match health.");
    put(d, "player.max_hunger", 20, "Max match hunger.");
    // This default is passed as 0.5d and stored as "0.5", so integer() cannot parse it and ends up
    // returning 0; decimal() is the reader that fits this key.
    put(d, "player.overdraft_damage_per_hunger", 0.5d,
        "Health damage per unpaid hunger point.");
    put(d, "player.temporary_health_turns", 3,
        "Owner turns before temporary health expires.");
    put(d, "turn.heal_max_per_turn", 6, "Max mandatory healing per own turn.");
    put(d, "turn.hunger_per_health", 0.5d, "Hunger spent per health restored.");
    put(d, "turn.hunger_restore_per_turn", 6,
        "Hunger restored at the start of the owner's turn, capped at max hunger.");
    put(d, "ui.table_hide_timeout_seconds", 5,
        "Seconds before a table closed on the owner's own turn is brought back (5s = 100 ticks).");
    put(d, "food.raw_meat_hunger", 4, "Hunger restored by a raw meat food card.");
    put(d, "food.cooked_meat_hunger", 7, "Hunger restored by a cooked meat food card.");
    put(d, "food.rotten_flesh_hunger", 3, "Hunger restored by rotten flesh.");
    put(d, "food.raw_fish_hunger", 2, "Hunger restored by raw fish.");
    put(d, "food.cooked_fish_hunger", 3.5d, "Hunger restored by cooked fish.");
    put(d, "food.golden_carrot_hunger", 9, "Hunger restored by a golden carrot.");
    put(d, "action.move_base_hunger", 1, "First move cost; each successful move adds this amount.");
    put(d, "action.melee_base_hunger", 3, "First ordinary melee attack cost.");
    put(d, "action.melee_repeat_hunger", 1, "Extra cost per previous legal melee attack this turn.");
    put(d, "action.card_hunger", 1, "Base active-card play cost.");
    put(d, "action.wall_hunger_per_layer", 1, "Final-added wall surcharge per layer.");
    put(d, "movement.boat_cost_multiplier", 0.5d,
        "Movement base-cost multiplier with boat in ocean/river.");
    put(d, "movement.mountain_cost_reduction", 1,
        "Movement base-cost reduction with ladder/water bucket in mountain.");
    put(d, "invitation.timeout_seconds", 120, "Player invitation timeout.");
    put(d, "map.size_chunks", 25,
        "Odd match map width/depth; restart required.");
    put(d, "map.view_radius", 4, "Fixed 9x9 UI protocol radius; do not change.");
    put(d, "map.vision_radius", 3, "Fixed 7x7 rules radius; do not change.");
    put(d, "map.spawn_manhattan_distance", 4,
        "Spawn-pair Manhattan distance; supported values divisible by 4.");
    // The underscores exist only in source; put stores the text "-10000", which Integer.parseInt
    // reads back unchanged.
    put(d, "map.world_center_min", -10_000, "Minimum randomized world-center chunk coordinate.");
    put(d, "map.world_center_max", 10_000, "Maximum randomized world-center chunk coordinate.");
    put(d, "map.anchor_attempts", 12, "Candidate map anchors sampled when looking for dry land.");
    // This switch and the other map switches below default to the integer text "1" or "0", not to
    // true/false words.
    put(d, "map.avoid_wet_spawns", 1,
        "Prefer a map anchor whose centre and spawn chunks are not ocean or river.");
    put(d, "map.read_chunks_per_tick", 32, "Hard cap on map snapshots per server tick.");
    put(d, "map.read_chunk_budget_millis", 8,
        "Milliseconds per tick the map reader may spend before yielding.");
    put(d, "map.light_chunk_read", 1,
        "Read biome and structure starts without forcing full chunk generation.");
    put(d, "map.treasure_full_read", 0,
        "Force full chunk generation for the treasure check (old behaviour, for comparison).");
    put(d, "gather.initial_attempts", 5, "Shared ordinary gather attempts per chunk.");
    put(d, "gather.max_attempts_per_chunk", 5,
        "Chunk attempt capacity; >= initial_attempts.");
    put(d, "gather.max_mining_draws", 5, "Maximum additional mining draws per action.");
    put(d, "gather.ordinary_hunger_per_draw", 1,
        "Hunger per ordinary draw, including empty desert/badlands draws.");
    put(d, "gather.mining_hunger_per_draw", 0.5d, "Hunger per mining draw.");
    put(d, "gather.torch_per_mining_draw", 1, "Torches spent per mining draw.");
    put(d, "gather.structure_bonus_chance", 0.04d,
        "Treasure roll chance per gather action on eligible structure chunks (lowered from 0.075 now that common chest-bearing structures count).");
    put(d, "treasure.roll_scale", 1000,
        "Integer precision scale for treasure probability.");

    // Each call adds a count and a weight for one item in one biome. Within every biome listed
    // here the weights total 100, for example forest 35 + 35 + 15 + 10 + 5.
    addBiome(d, "forest", "oak_log", 4, 35); addBiome(d, "forest", "dirt", 6, 35);
    addBiome(d, "forest", "stone", 6, 15); addBiome(d, "forest", "coal", 4, 10);
    addBiome(d, "forest", "animal", 2, 5);
    addBiome(d, "mountain", "oak_log", 1, 7.5); addBiome(d, "mountain", "stone", 8, 45);
    addBiome(d, "mountain", "gravel", 2, 25); addBiome(d, "mountain", "coal", 6, 15);
    addBiome(d, "mountain", "ice", 1, 2.5); addBiome(d, "mountain", "animal", 3, 5);
    addBiome(d, "plains", "oak_log", 2, 25); addBiome(d, "plains", "dirt", 12, 55);
    addBiome(d, "plains", "flower", 5, 10); addBiome(d, "plains", "animal", 4, 10);
    addBiome(d, "swamp", "oak_log", 4, 35); addBiome(d, "swamp", "dirt", 3, 17.5);
    addBiome(d, "swamp", "gravel", 3, 17.5); addBiome(d, "swamp", "slime_ball", 3, 25);
    addBiome(d, "swamp", "animal", 2, 5);
    addBiome(d, "ocean", "kelp", 10, 35); addBiome(d, "ocean", "gravel", 4, 35);
    addBiome(d, "ocean", "sand", 4, 25); addBiome(d, "ocean", "animal", 3, 5);
    addBiome(d, "river", "kelp", 5, 35); addBiome(d, "river", "sand", 4, 35);
    addBiome(d, "river", "gravel", 4, 25); addBiome(d, "river", "animal", 3, 5);

    // The monster weight is put directly instead of through addMining, so it gets a weight key but
    // no count key, and it is stored as "15" rather than "15.0".
    addMining(d, "raw_iron", 6, 25); addMining(d, "coal", 8, 25); addMining(d, "stone", 12, 17.5);
    addMining(d, "raw_gold", 10, 15); addMining(d, "diamond", 2, 5);
    put(d, "gather.mining.monster.weight", 15, "Relative mining loot weight in percent.");
    addMining(d, "flint", 1, 2.5);
    put(d, "gather.monster_material.min_count", 1, "Minimum random monster material count.");
    put(d, "gather.monster_material.max_count", 2, "Maximum random monster material count.");
    put(d, "gather.animal.chicken.meat", 1, "Chicken meat count."); put(d, "gather.animal.chicken.feather", 1, "Chicken feather count.");
    put(d, "gather.animal.cow.beef", 1, "Beef count."); put(d, "gather.animal.cow.leather", 1, "Leather count.");
    put(d, "gather.animal.pig.porkchop", 2, "Porkchop count."); put(d, "gather.animal.sheep.mutton", 2, "Mutton count.");
    put(d, "gather.animal.fish.cod", 2, "Cod count.");
    // The four land-animal weights are equal, 25 each, out of a total of 100.
    put(d, "gather.animal.land_weights.chicken", 25, "Relative land-animal weight.");
    put(d, "gather.animal.land_weights.cow", 25, "Relative land-animal weight.");
    put(d, "gather.animal.land_weights.pig", 25, "Relative land-animal weight.");
    put(d, "gather.animal.land_weights.sheep", 25, "Relative land-animal weight.");
    // The treasure weights total exactly 100: 25 + 25 + 15 + 15 + 11.5 + 5 + 2.5 + 0.325 + 0.125 +
    // 0.05 + 0.5.
    addTreasure(d, "gold_ingot", 10, 25); addTreasure(d, "iron_ingot", 10, 25);
    addTreasure(d, "golden_sword", 1, 15); addTreasure(d, "random_golden_armor", 1, 15);
    addTreasure(d, "iron_sword", 1, 11.5); addTreasure(d, "random_iron_armor", 1, 5);
    addTreasure(d, "golden_carrot", 3, 2.5); addTreasure(d, "golden_apple", 1, 0.325);
    addTreasure(d, "totem_of_undying", 1, 0.125);
    addTreasure(d, "enchanted_golden_apple", 1, 0.05);
    addTreasure(d, "trident", 1, 0.5);

    // The arguments are, in order, min range, max range, melee, ranged, durability and hunger
    // cost. For example, the bow below gets range 1 to 3, no melee, 3 ranged damage, 7 durability
    // and cost "2.0".
    addWeapon(d, "wooden_sword", 0, 0, 2, 0, 1, 0);
    addWeapon(d, "stone_sword", 0, 0, 2, 0, 2, 0);
    addWeapon(d, "iron_sword", 0, 0, 3, 0, 3, 0);
    addWeapon(d, "golden_sword", 0, 0, 2, 0, 1, 0);
    addWeapon(d, "diamond_sword", 0, 0, 4, 0, 3, 0);
    addWeapon(d, "wooden_axe", 0, 0, 5, 0, 1, 0);
    addWeapon(d, "stone_axe", 0, 0, 5, 0, 2, 0);
    addWeapon(d, "iron_axe", 0, 0, 7, 0, 3, 0);
    addWeapon(d, "golden_axe", 0, 0, 5, 0, 1, 0);
    addWeapon(d, "diamond_axe", 0, 0, 8, 0, 3, 0);
    addWeapon(d, "bow", 1, 3, 0, 3, 7, 2);
    addWeapon(d, "trident_melee", 0, 0, 8, 0, 5, 8);
    addWeapon(d, "trident_throw", 1, 2, 0, 4, 5, 5);
    // These three keys are added on top of the six the bow already got from addWeapon; the
    // distance_1 value equals the bow's ranged_damage of 3.
    put(d, "combat.weapon.bow.damage.distance_1", 3, "Bow damage at distance 1.");
    put(d, "combat.weapon.bow.damage.distance_2", 2, "Bow damage at distance 2.");
    put(d, "combat.weapon.bow.damage.distance_3", 1, "Bow damage at distance 3.");
    put(d, "combat.shield.durability", 2, "Passive shield durability.");
    put(d, "combat.shield.sleep_turns", 1,
        "Axe shield sleeps until owner's next turn start.");
    put(d, "combat.totem.heal", 10, "Health restored when a totem of undying triggers.");
    put(d, "combat.totem.absorption", 4,
        "Absorption granted when a totem of undying triggers.");
    put(d, "combat.armor.leather.value", 1,
        "Legacy whole-set armor value; slot keys below win when set.");
    put(d, "combat.armor.leather.durability", 3, "Per-piece armor durability.");
    put(d, "combat.armor.iron.value", 2,
        "Legacy whole-set armor value; slot keys below win when set.");
    put(d, "combat.armor.iron.durability", 5, "Per-piece armor durability.");
    put(d, "combat.armor.golden.value", 1,
        "Legacy whole-set armor value; slot keys below win when set.");
    put(d, "combat.armor.golden.durability", 3, "Per-piece armor durability.");
    put(d, "combat.armor.diamond.value", 3,
        "Legacy whole-set armor value; slot keys below win when set.");
    put(d, "combat.armor.diamond.durability", 7, "Per-piece armor durability.");
    // For every material here the four slot values add up to its whole-set value above: leather
    // and golden 0.15 + 0.40 + 0.30 + 0.15 = 1.0, iron 0.30 + 0.80 + 0.60 + 0.30 = 2.0, and
    // diamond 0.45 + 1.20 + 0.90 + 0.45 = 3.0.
    addArmorSlots(d, "leather", 0.15, 0.40, 0.30, 0.15);
    addArmorSlots(d, "golden", 0.15, 0.40, 0.30, 0.15);
    addArmorSlots(d, "iron", 0.30, 0.80, 0.60, 0.30);
    addArmorSlots(d, "diamond", 0.45, 1.20, 0.90, 0.45);
    put(d, "card.iron_bucket.water_chance", 0.85d,
        "Probability iron bucket produces water bucket.");
    put(d, "card.chest.base_hand_limit", 15,
        "Base hand limit (resource slots; the weapon slot is extra).");
    put(d, "card.chest.hand_limit_bonus", 5, "Hand-limit bonus per chest.");
    put(d, "card.chest.max_count", 2, "Maximum effective chests.");
    put(d, "action.discard_resource_hunger", 0.5d,
        "Hunger charged for playing a resource card to discard it.");
    put(d, "world.wall.max_layers", 5, "Shared wood/stone wall cap.");
    put(d, "world.lava.max_layers", 5, "Lava layer cap.");
    put(d, "world.lava.action_damage", 1, "Damage per action in any chunk with lava.");
    put(d, "craft.max_batch", 64, "Maximum items per smelting batch.");
    put(d, "smelt.max_batches_per_turn", 1,
        "Ignitions per own turn: one batch may be lit each turn (it settles when the turn passes to the opponent).");
    put(d, "furnace.items_per_furnace", 3, "Input items one furnace smelts per ignition.");
    put(d, "furnace.fuel_per_furnace", 1, "Fuel items one furnace burns per ignition.");
    put(d, "furnace.max_count", 8, "Most furnace cards one player may stack.");
    put(d, "card.wall.wood_planks_per_wall", 1, "Planks spent to craft one wooden wall card.");
    put(d, "card.wall.stone_per_wall", 1, "Stone spent to craft one stone wall card.");
    put(d, "card.wall.wood_layers", 1, "Wall layers one wooden wall card adds.");
    put(d, "card.wall.stone_layers", 2,
        "Wall layers one stone wall card adds (it costs an extra smelting step).");
    put(d, "card.medkit.paper_cost", 2, "Paper needed to craft the medkit card.");
    put(d, "card.medkit.wool_cost", 1, "White wool needed to craft the medkit card.");
    put(d, "card.reinforced_wall.craft_planks", 1, "Planks needed to craft the reinforced wall card.");
    put(d, "card.reinforced_wall.craft_stone", 2, "Stone needed to craft the reinforced wall card.");
    put(d, "card.medkit.heal", 4,
        "Health one medkit card restores, capped at player.max_health.");
    put(d, "card.medkit.extra_hunger", 1,
        "Hunger a medkit adds on top of action.card_hunger: the card face and the charge both read it.");
    put(d, "card.reinforced_wall.stone_cost", 2,
        "Stone cards one reinforced wall spends from the hand; a play without them is refused before any cost.");
    put(d, "card.reinforced_wall.layers", 1,
        "Wall layers one reinforced wall adds to the player's chunk, capped by world.wall.max_layers.");
    // This value is read back through text(). The ':' in it survives a round trip through the
    // file, because on reading the key already ends at the '='.
    put(d, "villager.turn_weapon_card", "minecraft:iron_sword",
        "Weapon card the villager opponent receives at the start of each of its turns (a wooden sword could never finish a player off).");
    // If the file sets this key to nothing, text() returns an empty string rather than falling
    // back to "leather".
    put(d, "villager.starting_armor_material", "leather",
        "Armor material the villager opponent wears from the start; empty for none. Pieces are <material>_helmet/_chestplate/_leggings/_boots.");
    put(d, "debug.grant_totem_each_turn", 0,
        "TEMPORARY recording aid: 1 hands a human player one totem of undying at the start of their turn when they hold none, so the revival animation can be recorded reliably. Set back to 0 before giving a build to testers.");
    // The copy cannot be modified afterwards. If a key were put twice into d, the later value and
    // comment would be the ones kept.
    return java.util.Map.copyOf(d);
  }

  /**
   * Adds combat.armor.<material>.head, .chest, .legs and .feet, each a double stored in decimal
   * form.
   */
  private static void addArmorSlots(Map<String, Setting> d, String material,
      double head, double chest, double legs, double feet) {
    String prefix = "combat.armor." + material + ".";
    put(d, prefix + "head", head, "Armor value of this material's helmet alone.");
    put(d, prefix + "chest", chest, "Armor value of this material's chestplate alone.");
    put(d, prefix + "legs", legs, "Armor value of this material's leggings alone.");
    put(d, prefix + "feet", feet, "Armor value of this material's boots alone.");
  }
  /**
   * The weight parameter is a double, so a whole weight such as 35 is stored as "35.0" and must be
   * read with decimal(); integer() would fail on both the configured value and the default, and
   * return 0.
   */
  private static void addBiome(Map<String, Setting> d, String biome, String item, int count, double weight) {
    put(d, "gather.biome." + biome + "." + item + ".count", count, "Drop count or animal draw count.");
    put(d, "gather.biome." + biome + "." + item + ".weight", weight,
        "Relative loot weight; normalized automatically.");
  }
  /**
   * Uses the same two-key pattern for mining, gather.mining.<item>.count and .weight, with the
   * weight again stored in decimal form.
   */
  private static void addMining(Map<String, Setting> d, String item, int count, double weight){put(d,"gather.mining."+item+".count",count,"Mining draw quantity.");put(d,"gather.mining."+item+".weight",weight,"Relative mining weight.");}
  /**
   * Uses the same two-key pattern under gather.treasure.<item>, so a whole weight such as 25 is
   * stored as "25.0".
   */
  private static void addTreasure(Map<String, Setting> d, String item, int count, double weight){put(d,"gather.treasure."+item+".count",count,"Treasure quantity.");put(d,"gather.treasure."+item+".weight",weight,"Relative treasure weight.");}
  /**
   * Adds six keys per weapon under combat.weapon.<id>. melee, ranged and hunger_cost are doubles
   * stored as, for example, "2.0", while the ranges and durability stay integer text.
   */
  private static void addWeapon(Map<String, Setting> d, String id, int min, int max, double melee,
      double ranged, int durability, double cost) {
    String prefix = "combat.weapon." + id + ".";
    put(d, prefix + "min_range", min, "Minimum Manhattan chunk distance.");
    put(d, prefix + "max_range", max, "Maximum Manhattan chunk distance.");
    put(d, prefix + "melee_damage", melee, "Melee damage.");
    put(d, prefix + "ranged_damage", ranged, "Ranged damage.");
    put(d, prefix + "durability", durability, "Match durability.");
    put(d, prefix + "hunger_cost", cost, "Fixed weapon hunger cost.");
  }
  private static void put(Map<String, Setting> d, String key, Object value, String comment) {
    // Numbers become text through toString: 20 gives "20", 0.5d gives "0.5", and an int passed to
    // a double parameter, as the helpers' weights are, gives "35.0".
    d.put(key, new Setting(value.toString(), comment));
  }

  /**
   * Replaces the effective values with the built-in defaults overlaid by the file at path,
   * creating the parent directories and the file first if needed. values is assigned only after
   * the whole file has been read, so an IOException at any step leaves the defaults alone in
   * effect.
   */
  public static synchronized void load(Path path) {
    try {
      Files.createDirectories(path.getParent());
      // On first run the file is generated and then read back like any other. Every default key it
      // wrote therefore lands in explicitKeys, and isExplicitlySet reports true for each of them.
      if (Files.notExists(path)) writeDefaults(path);
      Properties fileOnly = new Properties();
      try (Reader r = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
        // The file is read into its own Properties so its keys can be told apart from the defaults
        // laid underneath it.
        fileOnly.load(r);
      }
      // Starts from a copy of the defaults and lays the file's entries on top. A key in both takes
      // the file's text, and file keys with no default are kept as well.
      Properties loaded = defaultsProperties();
      loaded.putAll(fileOnly);
      // Each field gets a fresh object instead of being changed in place, so a reader of the
      // volatile reference sees either the old table or the complete new one.
      values = loaded;
      // Holds only the names the file itself held, not the defaults that were laid underneath.
      explicitKeys = java.util.Set.copyOf(fileOnly.stringPropertyNames());
      LOGGER.info("Loaded game rules from " + path.toAbsolutePath());
    } catch (IOException e) {
      LOGGER.log(Level.SEVERE, "Could not read game config; using defaults", e);
      values = defaultsProperties();
      explicitKeys = java.util.Set.of();
    }
  }

  private static void writeDefaults(Path path) throws IOException {
    try (Writer w = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
      // The header lines start with '#', which Properties.load skips as comments when the file is
      // read back.
      w.write("# Tabletop Card Battle numerical rules. Edit values and restart.\n"
          + "# map.view_radius=4 and map.vision_radius=3 are protocol-fixed.\n");
      // Each default becomes a blank line, a '#' line with its description, and a key=value line.
      // The descriptions shown contain no line breaks, so each one stays on a single comment line.
      for (Map.Entry<String, Setting> e : DEFAULTS.entrySet()) w.write("\n# "
          + e.getValue().comment() + "\n" + e.getKey() + "=" + e.getValue().value() + "\n");
    }
  }

  private static Properties defaultsProperties() {
    Properties p = new Properties();
    // Each default value is already text, so the table can be built with setProperty without any
    // conversion.
    DEFAULTS.forEach((k, v) -> p.setProperty(k, v.value()));
    return p;
  }

  /**
   * The fallback text matters only for keys with no default, because values always starts from
   * every default; an unknown key reads "0" and returns 0 with no warning. Text that fails to
   * parse logs a warning and returns the default. For example, player.max_health= left empty gives
   * "", which fails to parse and returns 20.
   */
  public static int integer(String key) {
    try { return Integer.parseInt(values.getProperty(key, DEFAULTS.getOrDefault(key,
        new Setting("0","")).value()).trim()); }
    catch (NumberFormatException e) { LOGGER.warning("Invalid integer config " + key + "; using default"); return defaultInt(key); }
  }

  /**
   * Double.parseDouble accepts "NaN" and "Infinity". The isFinite check sends those, like
   * unparsable text, on to the warning and the default. An unknown key parses "0" and returns 0.0
   * without a warning.
   */
  public static double decimal(String key) {
    try { double v = Double.parseDouble(values.getProperty(key, DEFAULTS.getOrDefault(key,
        new Setting("0","")).value()).trim()); if (Double.isFinite(v)) return v; } catch (NumberFormatException ignored) {}
    LOGGER.warning("Invalid decimal config " + key + "; using default"); return defaultDouble(key);
  }

  /**
   * Unlike the numeric readers, this never falls back because of bad content: whatever the file
   * holds is returned trimmed, including an empty string. A key with no default and no file entry
   * gives "".
   */
  public static String text(String key) {
    String fallback = DEFAULTS.getOrDefault(key, new Setting("", "")).value();
    String configured = values.getProperty(key, fallback);
    return configured == null ? fallback : configured.trim();
  }

  /**
   * A default that is not integer text, such as "0.5" or a weight stored as "35.0", gives 0. So
   * does a key with no default, where get returns null and the resulting exception is caught here.
   */
  private static int defaultInt(String key) { try { return Integer.parseInt(DEFAULTS.get(key).value()); } catch (Exception ignored) { return 0; } }
  /**
   * Follows the same fallback rule as defaultInt, returning 0.0 when there is no usable default.
   */
  private static double defaultDouble(String key) { try { return Double.parseDouble(DEFAULTS.get(key).value()); } catch (Exception ignored) { return 0d; } }

  /**
   * Whether the loaded config file actually stored this key, as opposed to the key
   * simply holding the value a default would have given it.
   */
  public static boolean isExplicitlySet(String key) {
    // The set is empty after resetToDefaults or a failed load, so this returns false for every key
    // in those cases.
    return explicitKeys.contains(key);
  }

  /** The built-in default for {@code key}, as the text a config file would hold. */
  public static String defaultValue(String key) {
    // An unknown key gives an empty string rather than null.
    Setting setting = DEFAULTS.get(key);
    return setting == null ? "" : setting.value();
  }

  /** Every key with a built-in default. */
  public static java.util.Set<String> defaultKeys() {
    // The copy is unmodifiable, so callers cannot add or remove keys through it.
    return java.util.Set.copyOf(DEFAULTS.keySet());
  }

  /** Forget the loaded values and go back to built-in defaults; nothing on disk is touched. */
  public static synchronized void resetToDefaults() {
    // Synchronized with load, so a reset cannot interleave with a load that is swapping the same
    // two fields. The file stays as it is and is read again on the next load.
    values = defaultsProperties();
    explicitKeys = java.util.Set.of();
  }
}
