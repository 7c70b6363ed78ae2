// Stand-in for the host (Minecraft), not part of the mod: extra tooltip content below the lines
// (the mod never passes one).
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
