// Stand-in for the host (Minecraft), not part of the mod: a creative inventory tab, known by its key.
package net.minecraft.world.item;

public final class CreativeModeTab {
    private CreativeModeTab() {
    }
}
