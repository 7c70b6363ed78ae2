// Stand-in for the host (Forge), not part of the mod: the physical side the game runs as.
package net.minecraftforge.api.distmarker;

public enum Dist {
    /** CLIENT: the game with a screen (single player runs its server inside it too). */
    CLIENT
}
