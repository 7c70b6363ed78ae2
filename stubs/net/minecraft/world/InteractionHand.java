// Stand-in for the host (Minecraft), not part of the mod: the hand a player uses.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND
}
