// Stand-in for the host (Minecraft), not part of the mod: the sound engine. Nothing is heard here;
// each sound is logged instead.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    /** play: prints "[sound] <event id>". */
    public void m_120367_(SoundInstance sound) {
        System.out.println("[sound] " + sound.getLocation());
    }
}
