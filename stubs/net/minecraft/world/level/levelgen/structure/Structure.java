// Stand-in for the host (Minecraft), not part of the mod: a structure type; its id is its key in
// the structure registry.
package net.minecraft.world.level.levelgen.structure;

public class Structure {
}
