package com.mibefen.cardbattle.game.battle;

import com.mibefen.cardbattle.game.map.MapPosition;

/**
 * The villager opponent's choice for its turn: one attack or one step, never both. The caller
 * carries the decision out and then ends the villager's turn.
 */
public final class VillagerBattleAi {
    /** One of Attack, Move or Wait. */
    public sealed interface Decision permits Attack, Move, Wait {
    }

    /** Attack the opponent with the weapon the choice was made for. */
    public record Attack() implements Decision {
    }

    /** Step to an orthogonally adjacent chunk. */
    public record Move(MapPosition destination) implements Decision {
    }

    /** Nothing useful to do this turn: no weapon in reach and no chunk to close in on. */
    public record Wait() implements Decision {
    }

    private VillagerBattleAi() {
    }

    /**
     * Attacks when the weapon's inclusive range band holds the Manhattan distance to the opponent.
     * Otherwise takes one chunk step toward the opponent, closing x before z, the way the probe
     * walk in the self-test does. Without a weapon the villager only walks.
     */
    public static Decision choose(MapPosition self, MapPosition opponent, WeaponProfile weaponOrNull) {
        int distance = self.manhattanDistanceTo(opponent);
        if (weaponOrNull != null
                && distance >= weaponOrNull.minimumRange()
                && distance <= weaponOrNull.maximumRange()) {
            return new Attack();
        }
        // On the opponent's own chunk there is no step that brings it closer, for example with a
        // bow, whose band starts at 1.
        if (distance == 0) {
            return new Wait();
        }
        // One axis per step, because a move reaches only adjacent chunks, never diagonal ones.
        int dx = Integer.signum(opponent.x() - self.x());
        int dz = dx != 0 ? 0 : Integer.signum(opponent.z() - self.z());
        return new Move(new MapPosition(self.x() + dx, self.z() + dz));
    }
}
