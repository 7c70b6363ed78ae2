/*
 * Turns card id strings into CardDefinitions: twelve special cardbattle cards are built once into
 * an immutable map, and any other id is parsed and becomes an item card whose kind is inferred
 * from weapon, armor and food lookups. ITEM_TO_CARD redirects eight item ids to special card ids,
 * and nameKey builds name keys for both kinds. Item cards are rebuilt on each resolve call rather
 * than stored, so find and all see only the special cards.
 */
package com.mibefen.cardbattle.game.card;

import com.mibefen.cardbattle.game.battle.ArmorProfiles;
import com.mibefen.cardbattle.game.battle.WeaponProfiles;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class MatchCardCatalog {
    public static final String NAMESPACE = "cardbattle";

    // Only special cards are registered here; ordinary item cards are built on
    // demand in resolve.
    private static final Map<String, CardDefinition> SPECIAL = createSpecial();
    /**
     * Item ids whose special card id differs from the item id, e.g. minecraft:bucket maps to
     * cardbattle:iron_bucket.
     */
    private static final Map<String, String> ITEM_TO_CARD = Map.ofEntries(
            Map.entry("minecraft:oak_boat", "cardbattle:boat"),
            Map.entry("minecraft:ladder", "cardbattle:ladder"),
            Map.entry("minecraft:bucket", "cardbattle:iron_bucket"),
            Map.entry("minecraft:water_bucket", "cardbattle:water_bucket"),
            Map.entry("minecraft:lava_bucket", "cardbattle:lava_bucket"),
            Map.entry("minecraft:furnace", "cardbattle:furnace"),
            Map.entry("minecraft:chest", "cardbattle:chest"),
            Map.entry("minecraft:shield", "cardbattle:shield")
    );

    private MatchCardCatalog() {
    }

    /**
     * Keys are full id strings such as "cardbattle:furnace"; a repeated path would silently
     * replace the earlier entry, and Map.copyOf makes the result unmodifiable.
     */
    private static Map<String, CardDefinition> createSpecial() {
        Map<String, CardDefinition> cards = new HashMap<>();
        special(cards, "boat", CardKind.UTILITY_PASSIVE, "minecraft:oak_boat");
        special(cards, "ladder", CardKind.UTILITY_PASSIVE, "minecraft:ladder");
        special(cards, "water_bucket", CardKind.UTILITY_PASSIVE, "minecraft:water_bucket");
        special(cards, "shield", CardKind.UTILITY_PASSIVE, "minecraft:shield");
        special(cards, "iron_bucket", CardKind.UTILITY_ACTIVE, "minecraft:bucket");
        special(cards, "lava_bucket", CardKind.UTILITY_ACTIVE, "minecraft:lava_bucket");
        special(cards, "furnace", CardKind.UTILITY_ACTIVE, "minecraft:furnace");
        special(cards, "chest", CardKind.UTILITY_ACTIVE, "minecraft:chest");
        // Walls and the medkit carry only an icon, with a null material.
        withoutMaterial(cards, "wood_wall", CardKind.UTILITY_ACTIVE, "minecraft:oak_planks");
        withoutMaterial(cards, "stone_wall", CardKind.UTILITY_ACTIVE, "minecraft:stone");
        withoutMaterial(cards, "medkit", CardKind.UTILITY_ACTIVE, "minecraft:paper");
        withoutMaterial(cards, "reinforced_wall", CardKind.UTILITY_ACTIVE, "minecraft:stone_bricks");
        return Map.copyOf(cards);
    }

    // Special card whose icon item also serves as its material.
    private static void special(Map<String, CardDefinition> cards, String path,
                                CardKind kind, String iconItem) {
        ResourceLocation id = new ResourceLocation(NAMESPACE, path);
        ResourceLocation icon = new ResourceLocation(iconItem);
        // The icon location is passed for both the icon and the material argument, and the name
        // component is built from nameKey(id).
        cards.put(id.toString(), new CardDefinition(id, Component.m_237115_(nameKey(id)), kind, icon, icon));
    }

    private static void withoutMaterial(Map<String, CardDefinition> cards, String path,
                                        CardKind kind, String iconItem) {
        ResourceLocation id = new ResourceLocation(NAMESPACE, path);
        cards.put(id.toString(), new CardDefinition(id, Component.m_237115_(nameKey(id)), kind, new ResourceLocation(iconItem), null));
    }

    /**
     * A cardbattle id gives "cardbattle.card.<path>", e.g. cardbattle:medkit gives
     * cardbattle.card.medkit; any other namespace gives "item.<namespace>.<path>", e.g.
     * minecraft:cod gives item.minecraft.cod.
     */
    public static String nameKey(ResourceLocation cardId) {
        return NAMESPACE.equals(cardId.m_135827_())
                ? "cardbattle.card." + cardId.m_135815_()
                : "item." + cardId.m_135827_() + "." + cardId.m_135815_();
    }

    public static String nameKey(String cardId) {
        ResourceLocation id = ResourceLocation.m_135820_(cardId);
        // A null parse result is turned into IllegalArgumentException rather than passed on.
        if (id == null) {
            throw new IllegalArgumentException("Invalid card ID: " + cardId);
        }
        return nameKey(id);
    }

    /**
     * Looks only in the special cards, so an ordinary item id gives empty even though resolve
     * accepts it.
     */
    public static Optional<CardDefinition> find(String cardId) {
        return Optional.ofNullable(SPECIAL.get(cardId));
    }

    /**
     * Returns the unmodifiable special map itself; item cards are never included.
     */
    public static Map<String, CardDefinition> all() {
        return SPECIAL;
    }

    /**
     * Special cards win; any other parsable id yields a fresh item card on each call, e.g.
     * "minecraft:cod" builds a new FOOD card every time.
     */
    public static CardDefinition resolve(String cardId) {
        CardDefinition special = SPECIAL.get(cardId);
        if (special != null) {
            return special;
        }
        ResourceLocation id = ResourceLocation.m_135820_(cardId);
        if (id == null) {
            throw new IllegalArgumentException("Invalid card ID: " + cardId);
        }
        return itemCard(id);
    }

    public static String cardIdForItem(String itemId) {
        // Unmapped ids pass through unchanged, so minecraft:cod stays as it is while
        // minecraft:chest becomes cardbattle:chest.
        return ITEM_TO_CARD.getOrDefault(itemId, itemId);
    }

    /**
     * Checks run weapon, then armor, then food, so an id matching several takes the first;
     * anything unmatched, including unknown ids, is RESOURCE.
     */
    public static CardKind kindOf(String itemId) {
        if (WeaponProfiles.find(itemId).isPresent()) {
            return CardKind.WEAPON;
        }
        if (ArmorProfiles.forItemId(itemId).isPresent()) {
            return CardKind.ARMOR;
        }
        if (FoodValues.isFood(itemId)) {
            return CardKind.FOOD;
        }
        return CardKind.RESOURCE;
    }

    private static CardDefinition itemCard(ResourceLocation id) {
        CardKind kind = kindOf(id.toString());
        // Only resource and food cards get a material, and it is the item id itself; weapon and
        // armor cards get null.
        boolean material = kind == CardKind.RESOURCE || kind == CardKind.FOOD;
        return new CardDefinition(id, Component.m_237113_(friendlyName(id.m_135815_())),
                kind, id, material ? id : null);
    }

    // Turns an underscore-separated path into title-cased words.
    static String friendlyName(String path) {
        // Empty words from leading, trailing or doubled underscores are skipped, e.g.
        // "cooked__cod_" gives "Cooked Cod"; an empty or all-underscore path comes back unchanged.
        StringBuilder name = new StringBuilder(path.length());
        for (String word : path.split("_")) {
            if (word.isEmpty()) {
                continue;
            }
            if (!name.isEmpty()) {
                name.append(' ');
            }
            // Locale.ROOT keeps the lowercasing independent of the default locale, e.g. "GOLDEN"
            // becomes "Golden".
            name.append(Character.toUpperCase(word.charAt(0)))
                    .append(word.substring(1).toLowerCase(Locale.ROOT));
        }
        return name.isEmpty() ? path : name.toString();
    }
}
