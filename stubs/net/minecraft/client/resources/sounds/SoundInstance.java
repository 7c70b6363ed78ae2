// Stand-in for the host (Minecraft), not part of the mod: a sound about to be played.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public interface SoundInstance {
    /** Stand-in only: the id of the sound event. */
    ResourceLocation getLocation();
}
