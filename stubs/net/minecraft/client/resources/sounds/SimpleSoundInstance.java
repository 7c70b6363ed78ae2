// Stand-in for the host (Minecraft), not part of the mod: a sound played once at a fixed volume
// and pitch.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class SimpleSoundInstance implements SoundInstance {
    /** Interface sounds play at a quarter of full volume. */
    private static final float UI_VOLUME = 0.25F;

    private final ResourceLocation location;
    private final float volume;
    private final float pitch;

    private SimpleSoundInstance(SoundEvent event, float volume, float pitch) {
        this.location = event.getLocation();
        this.volume = volume;
        this.pitch = pitch;
    }

    /** forUI: a menu sound, heard the same wherever the player stands. */
    public static SimpleSoundInstance m_119752_(SoundEvent event, float pitch) {
        return new SimpleSoundInstance(event, UI_VOLUME, pitch);
    }

    @Override
    public ResourceLocation getLocation() {
        return location;
    }

    @Override
    public String toString() {
        return location + " (volume " + volume + ", pitch " + pitch + ")";
    }
}
