// Stand-in for the host (Forge), not part of the mod: a living entity turns into another kind.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;

public class LivingConversionEvent extends LivingEvent {
    public LivingConversionEvent(LivingEntity entity) {
        super(entity);
    }

    /** Posted before the conversion (a villager struck by lightning, for example). */
    public static class Pre extends LivingConversionEvent {
        public Pre(LivingEntity entity) {
            super(entity);
        }
    }
}
