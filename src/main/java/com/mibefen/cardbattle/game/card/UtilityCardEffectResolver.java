/*
 * Applies the effect of a played utility card to a match. The card id is looked up in
 * UtilityCardEffects and passive effects are refused. Each playable effect changes match state
 * through MatchState and returns a message for the player. Config supplies chances and layer
 * counts at play time, and the random source is used only for the iron bucket.
 */
package com.mibefen.cardbattle.game.card;

import com.mibefen.cardbattle.config.GameConfig;
import com.mibefen.cardbattle.game.battle.MatchPlayerState;
import com.mibefen.cardbattle.game.battle.MatchState;
import com.mibefen.cardbattle.game.map.MapPosition;

import java.util.random.RandomGenerator;

/** Applies the effects of playable utility cards; passive ones are rejected. */
public final class UtilityCardEffectResolver {
    /**
     * Player-facing text describing what the play did.
     */
    public record Result(String message) {}

    private UtilityCardEffectResolver() {}

    /**
     * Throws IllegalArgumentException for an id with no mapped effect and IllegalStateException
     * for a passive effect; neither case changes the match.
     */
    public static Result apply(MatchState match, MatchPlayerState player, String cardId, RandomGenerator random) {
        UtilityCardEffects.Effect effect = UtilityCardEffects.get(cardId).orElseThrow(() ->
                new IllegalArgumentException("No confirmed effect for card " + cardId));
        switch (effect) {
            case BOAT_PASSIVE, LADDER_PASSIVE, WATER_BUCKET_PASSIVE ->
                    throw new IllegalStateException("This card is a passive hand effect and cannot be played");
            case IRON_BUCKET -> {
                // nextDouble lies in [0, 1). With a chance of 0.25, a draw of 0.1 gives water and
                // a draw of 0.6 gives lava. A chance of 0 never gives water and a chance of 1
                // always does.
                boolean water = random.nextDouble() < GameConfig.decimal("card.iron_bucket.water_chance");
                String replacementId = water ? "cardbattle:water_bucket" : "cardbattle:lava_bucket";
                // If the hand is full the new bucket card is dropped, and the message says so.
                boolean discarded = match.addCardToHand(player.playerId(), replacementId).discardedAny();
                return new Result(discarded
                        ? "Iron bucket produced " + replacementId + ", but the hand is full so it was discarded."
                        : "Iron bucket produced " + replacementId + ".");
            }
            case WOOD_WALL -> {
                // Walls are added at the player's current position. The wood and stone cases
                // differ only in the config key for the layer count.
                MapPosition position = match.positionOf(player.playerId());
                int layers = GameConfig.integer("card.wall.wood_layers");
                match.addWallLayers(position, layers);
                return new Result("Added " + layers + " wall layer(s) to this match chunk.");
            }
            case STONE_WALL -> {
                MapPosition position = match.positionOf(player.playerId());
                int layers = GameConfig.integer("card.wall.stone_layers");
                match.addWallLayers(position, layers);
                return new Result("Added " + layers + " wall layer(s) to this match chunk.");
            }
            case LAVA_BUCKET -> {
                MapPosition position = match.positionOf(player.playerId());
                // Lava is always one layer, and the iron bucket card comes back, so iron and lava
                // buckets can cycle into each other.
                match.addLavaLayers(position, 1);
                boolean discarded = match.addCardToHand(player.playerId(), "cardbattle:iron_bucket").discardedAny();
                return new Result(discarded
                        ? "Added one lava layer here; the returned iron bucket card was discarded (hand full)."
                        : "Added one lava layer here and returned an empty iron bucket card.");
            }
            case FURNACE -> { match.unlockFurnace(player.playerId()); return new Result("Match furnace unlocked."); }
            case CHEST -> { match.increaseChestLimit(player.playerId()); return new Result("Hand limit increased by 5, up to two chests."); }
        }
        // Every current constant returns or throws inside the switch, so this line is reached only
        // for an Effect value that has no case.
        throw new IllegalStateException("Unhandled utility effect " + effect);
    }
}
