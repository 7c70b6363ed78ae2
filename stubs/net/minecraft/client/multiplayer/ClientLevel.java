// Stand-in for the host (Minecraft), not part of the mod: the level as the client sees it (its
// recipe manager serves the furnace preview).
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }
}
