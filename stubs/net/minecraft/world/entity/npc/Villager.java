// Stand-in for the host (Minecraft), not part of the mod: a villager, its UUID fixed by its name.
package net.minecraft.world.entity.npc;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Villager extends LivingEntity {
    public Villager(Level level, String name) {
        super(level, UUID.nameUUIDFromBytes(("Villager:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }
}
