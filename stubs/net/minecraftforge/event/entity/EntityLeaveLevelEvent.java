// Stand-in for the host (Forge), not part of the mod: an entity is removed from a level.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** Posted when the entity leaves the level (removed, unloaded or gone to another dimension). */
public class EntityLeaveLevelEvent extends EntityEvent {
    // The level it leaves; the mod only needs the entity.
    private final Level level;

    public EntityLeaveLevelEvent(Entity entity, Level level) {
        super(entity);
        this.level = level;
    }
}
