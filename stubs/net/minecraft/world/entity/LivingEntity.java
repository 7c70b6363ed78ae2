// Stand-in for the host (Minecraft), not part of the mod: an entity that lives (players, villagers).
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    protected LivingEntity(Level level, UUID uuid, String name) {
        super(level, uuid, name);
    }
}
