// Stand-in for the host (Minecraft), not part of the mod: a named sound.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
    private final ResourceLocation location;

    SoundEvent(ResourceLocation location) {
        this.location = location;
    }

    /** Stand-in only: the sound's id, such as minecraft:item.totem.use. */
    public ResourceLocation getLocation() {
        return location;
    }
}
