/*
 * Enumerates match actions, each tagged with a class: SPECIAL for gather, move and attack, ACTIVE
 * for playing cards and discarding resources, and FREE for craft, smelt and equip.
 */
package com.mibefen.cardbattle.game.battle;

public enum MatchActionType {
    GATHER(ActionClass.SPECIAL),
    MOVE(ActionClass.SPECIAL),
    ATTACK(ActionClass.SPECIAL),
    PLAY_CARD(ActionClass.ACTIVE),
    DISCARD_RESOURCE(ActionClass.ACTIVE),
    CRAFT(ActionClass.FREE),
    SMELT(ActionClass.FREE),
    EQUIP(ActionClass.FREE);

    private final ActionClass actionClass;

    MatchActionType(ActionClass actionClass) {
        this.actionClass = actionClass;
    }

    public ActionClass actionClass() {
        return actionClass;
    }

    public enum ActionClass {
        SPECIAL,
        ACTIVE,
        FREE
    }
}
