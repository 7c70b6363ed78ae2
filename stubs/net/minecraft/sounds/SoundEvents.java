// Stand-in for the host (Minecraft), not part of the mod: the vanilla sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    /** TOTEM_USE: the totem of undying going off. */
    public static final SoundEvent f_12513_ = new SoundEvent(new ResourceLocation("minecraft", "item.totem.use"));

    private SoundEvents() {
    }
}
