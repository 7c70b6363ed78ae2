// Stand-in for the host (Minecraft), not part of the mod: a biome; its id is the key of its holder.
package net.minecraft.world.level.biome;

public class Biome {
}
