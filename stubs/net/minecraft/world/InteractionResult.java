// Stand-in for the host (Minecraft), not part of the mod: the outcome of an interaction.
package net.minecraft.world;

public enum InteractionResult {
    /** Nothing happened; the default result of an interaction event. */
    PASS,
    SUCCESS
}
