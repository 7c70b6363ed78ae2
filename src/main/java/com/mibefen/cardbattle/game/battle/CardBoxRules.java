/*
 * Decides what using the Card Box on an entity does, based on whether the target is a villager or
 * a player and whether either side is busy.
 */
package com.mibefen.cardbattle.game.battle;

/** Pure target/access rules for the Card Box item. */
public final class CardBoxRules {
    public enum Action { START_VILLAGER_MATCH, INVITE_PLAYER, IGNORE }
    public enum Refusal { SELF_BUSY, TARGET_BUSY }

    public record Decision(Action action, Refusal refusal) {
        static Decision of(Action action) { return new Decision(action, null); }
        static Decision refuse(Refusal refusal) { return new Decision(Action.IGNORE, refusal); }

        /**
         * True only for decisions built by refuse(), which always carry IGNORE.
         */
        public boolean refused() { return refusal != null; }
    }

    private CardBoxRules() {}

    public static Decision decide(boolean targetIsVillager, boolean targetIsPlayer,
                                  boolean holderBusy, boolean targetBusy) {
        // The checks run in a fixed order: a target that is neither villager nor player is ignored
        // without a refusal, before any busy state is checked, and the holder's own busy state is
        // reported ahead of the target's.
        if (!targetIsVillager && !targetIsPlayer) return Decision.of(Action.IGNORE);
        if (holderBusy) return Decision.refuse(Refusal.SELF_BUSY);
        if (targetBusy) return Decision.refuse(Refusal.TARGET_BUSY);
        return Decision.of(targetIsVillager ? Action.START_VILLAGER_MATCH : Action.INVITE_PLAYER);
    }
}
