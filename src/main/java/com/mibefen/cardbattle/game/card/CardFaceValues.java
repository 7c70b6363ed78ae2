package com.mibefen.cardbattle.game.card;

import com.mibefen.cardbattle.config.GameConfig;
import com.mibefen.cardbattle.game.battle.ArmorProfiles;
import com.mibefen.cardbattle.game.battle.HungerCostCalculator;
import com.mibefen.cardbattle.game.battle.MatchActionRules;
import com.mibefen.cardbattle.game.battle.MatchActionType;
import com.mibefen.cardbattle.game.battle.MatchState;
import com.mibefen.cardbattle.game.battle.WeaponProfile;
import com.mibefen.cardbattle.game.battle.WeaponProfiles;
import com.mibefen.cardbattle.game.map.ChunkSnapshot;

import java.util.Map;
import java.util.UUID;

/**
 * Source for the stats shown on a card face.
 *
 * <p>Units:
 * <ul>
 *   <li>{@link #costTenths} — hunger cost in tenths of a point</li>
 *   <li>{@link #statValueHundredths} — display value ×100 (so "1.25 armor points"
 *       arrives as 125 and "3 attack damage" as 300)</li>
 * </ul>
 */
public final class CardFaceValues {

    /** Cost reported for a card the viewer can never play (a passive utility). */
    public static final int COST_NOT_PLAYABLE = -1;
    /** No stat line applies to this card. */
    public static final int NO_STAT_VALUE = -1;

    /**
     * Config keys of the hunger added to a card's play on top of the base cost.
     * Only the medkit carries one.
     */
    private static final Map<String, String> EXTRA_PLAY_HUNGER = Map.of(
            "cardbattle:medkit", "card.medkit.extra_hunger");

    private CardFaceValues() {
    }

    /** The configured action base cost plus any card-specific surcharge. */
    public static double cardPlayBaseHunger(String cardId) {
        // For example, the medkit costs action.card_hunger plus card.medkit.extra_hunger.
        return GameConfig.decimal("action.card_hunger") + extraPlayHunger(cardId);
    }

    /** The surcharge above {@link #cardPlayBaseHunger}, 0 for every ordinary card. */
    public static double extraPlayHunger(String cardId) {
        String surcharge = EXTRA_PLAY_HUNGER.get(cardId);
        // Cards without a mapped config key pay no surcharge, so the config is never read for
        // them.
        return surcharge == null ? 0 : GameConfig.decimal(surcharge);
    }

    /** Displayed hunger cost in tenths of a point (0 = free), or {@link #COST_NOT_PLAYABLE}. */
    public static int costTenths(MatchState match, UUID viewer, String cardId) {
        CardKind kind = MatchCardCatalog.resolve(cardId).kind();
        // Passive utilities return before the match is read, so their cost never depends on the
        // viewer's position or turn state.
        if (kind == CardKind.UTILITY_PASSIVE) {
            return COST_NOT_PLAYABLE;
        }
        // Wall layers on the viewer's chunk adjust the hunger cost of every action there.
        int wallLayers = match.map().getChunk(match.positionOf(viewer)).map(ChunkSnapshot::wallLayers).orElse(0);
        double cost;
        switch (kind) {
            // Food is always free, whatever the wall layers.
            case FOOD -> cost = 0;
            case RESOURCE -> cost = MatchActionRules.adjustedHungerCost(
                    MatchActionType.DISCARD_RESOURCE, GameConfig.decimal("action.discard_resource_hunger"), wallLayers);
            case WEAPON -> {
                WeaponProfile profile = WeaponProfiles.find(cardId).orElse(null);
                // A weapon card with no profile is shown as unplayable rather than given a guessed
                // cost.
                if (profile == null) {
                    return COST_NOT_PLAYABLE;
                }
                // Weapon cost depends on how many ordinary melee attacks the viewer made this turn.
                cost = MatchActionRules.adjustedHungerCost(MatchActionType.ATTACK,
                        profile.hungerCost(match.playerState(viewer).ordinaryMeleeAttacksThisTurn()), wallLayers);
            }
            // Covers active utilities and armor: the base plus any surcharge, adjusted for wall
            // layers.
            default -> cost = HungerCostCalculator.cardPlayCost(CardFaceValues.cardPlayBaseHunger(cardId), wallLayers);
        }
        // Rounds half up to tenths, so a cost of 1.25 shows as 13.
        return (int) Math.round(cost * 10.0);
    }

    /** Displayed stat value ×100, or {@link #NO_STAT_VALUE} when no line applies. */
    public static int statValueHundredths(String cardId) {
        // Boxed so that null can mean that no stat line applies.
        Double value = switch (MatchCardCatalog.resolve(cardId).kind()) {
            case WEAPON -> WeaponProfiles.find(cardId)
                    .map(profile -> profile.isRanged() ? profile.rangedDamage() : profile.meleeDamage())
                    .orElse(null);
            // Armor with no single-piece value gets no stat line.
            case ARMOR -> ArmorProfiles.singlePieceArmor(cardId).isPresent()
                    ? ArmorProfiles.singlePieceArmor(cardId).getAsDouble() : null;
            // Food always gets a line, even when the configured restore is 0.
            case FOOD -> FoodValues.hungerRestore(cardId);
            default -> null;
        };
        // For example, 1.25 armor points becomes 125.
        return value == null ? NO_STAT_VALUE : (int) Math.round(value * 100.0);
    }
}
